/*
 * Carries a guard's profile as returned by the server, mapped by Gson from the JSON key named on
 * each field, and Serializable so it can be passed between components. Every getter routes its
 * field through StringUtils.nonNull rather than returning it directly. The panic status is the one
 * field with no JSON binding, and it is set from code through setPanicStatus.
 */
package com.it.securesystem.data.rest.panic.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.data.rest.location.models.UnreadCount;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class GuardProfileResponse extends UnreadCount implements Serializable {

    /**
     * The server's "status" key lands in a field named success, so the request outcome is read
     * with getSuccess, not with a status getter.
     */
    @SerializedName("status")
    @Expose
    private String success;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("guard_id")
    @Expose
    private String guardId;
    @SerializedName("fname")
    @Expose
    private String fullName;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("mobile")
    @Expose
    private String mobileNumber;
    /**
     * Filled from the "cov_picture" key and read back through getAvatar.
     */
    @SerializedName("cov_picture")
    @Expose
    private String avatar;
    @SerializedName("gender")
    @Expose
    private String gender;

    private String panicStatus;

    /**
     * @return never-nullable request success status.
     */
    public String getSuccess() {
        return StringUtils.nonNull(success);
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    /**
     * @return never-nullable response message.
     */
    public String getMsg() {
        return StringUtils.nonNull(msg);
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * @return never-nullable guard ID.
     */
    public String getGuardId() {
        return StringUtils.nonNull(guardId);
    }

    public void setGuardId(String guardId) {
        this.guardId = guardId;
    }

    /**
     * @return never-nullable guard full name.
     */
    public String getFullName() {
        return StringUtils.nonNull(fullName);
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * @return never-nullable guard address.
     */
    public String getAddress() {
        return StringUtils.nonNull(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return never-nullable guard mobile number.
     */
    public String getMobileNumber() {
        return StringUtils.nonNull(mobileNumber);
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * @return never-nullable guard avatar endpoint.
     */
    public String getAvatar() {
        return StringUtils.nonNull(avatar);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * @return never-nullable guard gender.
     */
    public String getGender() {
        return StringUtils.nonNull(gender);
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @return never-nullable {@link #panicStatus}.
     */
    public String getPanicStatus() {
        return StringUtils.nonNull(panicStatus);
    }

    public void setPanicStatus(String panicStatus) {
        this.panicStatus = panicStatus;
    }

}
