/*
 * Gson-mapped unread message counts for the control room, guard and panic channels, kept as the
 * raw JSON strings. The string getters go through StringUtils.nonNull, and the int accessors parse
 * those results with StringUtils.getIntValue, passing 0 as the second argument.
 */
package com.it.securesystem.data.rest.location.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class UnreadCount implements Serializable {
    private static final String TAG = UnreadCount.class.getSimpleName();

    @Expose
    @SerializedName("controlroom_unread_msg")
    private String controlRoomMsgCount;

    @Expose
    @SerializedName("guard_unread_msg")
    private String guardMsgCount;

    @Expose
    @SerializedName("panic_unread_msg")
    private String panicMsgCount;

    public UnreadCount() {
    }

    public String getControlRoomMsgCount() {
        return StringUtils.nonNull(controlRoomMsgCount);
    }

    public void setControlRoomMsgCount(String controlRoomMsgCount) {
        this.controlRoomMsgCount = controlRoomMsgCount;
    }

    public String getPanicMsgCount() {
        return StringUtils.nonNull(panicMsgCount);
    }

    public void setPanicMsgCount(String panicMsgCount) {
        this.panicMsgCount = panicMsgCount;
    }

    public String getGuardMsgCount() {
        return StringUtils.nonNull(guardMsgCount);
    }

    public void setGuardMsgCount(String guardMsgCount) {
        this.guardMsgCount = guardMsgCount;
    }

    /**
     * Parses guard_unread_msg through its string getter, so the int methods read the same fields
     * as the string getters and both views stay in step.
     */
    public int guardUnreadMsgCount() {
        return StringUtils.getIntValue(getGuardMsgCount(), 0);
    }

    /**
     * Reads panic_unread_msg, the same field that getPanicMsgCount returns.
     */
    public int guardPanicMsgCount() {
        return StringUtils.getIntValue(getPanicMsgCount(), 0);
    }

    public int controlRoomMsgCount() {
        return StringUtils.getIntValue(getControlRoomMsgCount(), 0);
    }
}
