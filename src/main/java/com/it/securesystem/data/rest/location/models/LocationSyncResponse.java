/*
 * Gson-mapped reply to a location sync call, holding a status string and message, a panic-active
 * flag, unread counts read from the panic_data key, and control room details. String getters go
 * through StringUtils.nonNull, and the nested getters substitute an empty instance when the JSON
 * left them out.
 */
package com.it.securesystem.data.rest.location.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class LocationSyncResponse implements Serializable {
    @Expose
    @SerializedName("status")
    private String success;

    @SerializedName("is_active_panic")
    private Boolean isPanicActive;

    @Expose
    @SerializedName("msg")
    private String msg;

    @Expose
    @SerializedName("panic_data")
    private UnreadCount unreadCount;

    @Expose
    @SerializedName("control_room_info")
    private ControlRoomInfo controlRoomInfo;

    public LocationSyncResponse() {
    }

    public String getSuccess() {
        return StringUtils.nonNull(success);
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getMsg() {
        return StringUtils.nonNull(msg);
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public UnreadCount getUnreadCount() {
        // Returns a fresh UnreadCount on every call when panic_data was absent, so changes made to
        // that returned object are not kept.
        return unreadCount == null ? new UnreadCount() : unreadCount;
    }

    public void setUnreadCount(UnreadCount unreadCount) {
        this.unreadCount = unreadCount;
    }

    public ControlRoomInfo getControlRoomInfo() {
        return controlRoomInfo == null ? new ControlRoomInfo() : controlRoomInfo;
    }

    public void setControlRoomInfo(ControlRoomInfo controlRoomInfo) {
        this.controlRoomInfo = controlRoomInfo;
    }

    public boolean isPanicActive() {
        return isPanicActive != null && isPanicActive;
    }

    public void setPanicActive(Boolean activePanic) {
        isPanicActive = activePanic;
    }
}
