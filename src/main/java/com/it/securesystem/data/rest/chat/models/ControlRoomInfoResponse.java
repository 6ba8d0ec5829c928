package com.it.securesystem.data.rest.chat.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.base.rest.JustResponse;
import com.it.securesystem.data.rest.KEYS;
import com.it.securesystem.data.rest.location.models.ControlRoomInfo;

/**
 * Reply of the control room info request: status and msg, plus the info under
 * "control_room_info".
 */
public class ControlRoomInfoResponse extends JustResponse {
    @Expose
    @SerializedName(KEYS.CONTROL_ROOM_INFO)
    private ControlRoomInfo info;

    /**
     * @return never-nullable {@link ControlRoomInfo}; a fresh empty one when the key is missing.
     */
    public ControlRoomInfo getInfo() {
        return info == null ? new ControlRoomInfo() : info;
    }
}
