/*
 * Gson-mapped model of the control room block in a location sync reply, holding its id, mobile
 * number and picture under their JSON keys; each getter passes its field through
 * StringUtils.nonNull instead of returning it raw.
 */
package com.it.securesystem.data.rest.location.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class ControlRoomInfo implements Serializable {
    @Expose
    @SerializedName("control_room_id")
    private String controlRoomId;

    @Expose
    @SerializedName("mobile")
    private String mobileNumber;

    /**
     * The field name differs from its JSON key cov_picture, so renaming the field is harmless but
     * changing the key breaks the mapping.
     */
    @Expose
    @SerializedName("cov_picture")
    private String avatar;

    public ControlRoomInfo() {
    }

    public String getControlRoomId() {
        return StringUtils.nonNull(controlRoomId);
    }

    public void setControlRoomId(String controlRoomId) {
        this.controlRoomId = controlRoomId;
    }

    public String getMobileNumber() {
        return StringUtils.nonNull(mobileNumber);
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getAvatar() {
        return StringUtils.nonNull(avatar);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
