/*
 * Models the account reply that identifies a user, with Gson filling each field from the JSON key
 * in its SerializedName. Getters route fields through nonNull and, for message, ID, name, avatar,
 * email and mobile, also trim surrounding whitespace; success, dial code and key come back
 * untrimmed. update copies one record's identity fields into another.
 */
package com.it.securesystem.data.rest.accounts.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import static com.it.securesystem.utils.StringUtils.nonNull;

public class UserResponse implements Serializable {

    /**
     * Read from the JSON key "status"; setSuccess and setStatus both write this one field.
     */
    @Expose
    @SerializedName("status")
    private String success;

    @Expose
    @SerializedName("msg")
    private String msg;

    @Expose
    @SerializedName("client_id")
    private String userId;

    @Expose
    @SerializedName("fname")
    private String fullName;

    @Expose
    @SerializedName("cov_picture")
    private String avatar;

    @Expose
    @SerializedName("email")
    private String emailAddress;

    @Expose
    @SerializedName("mobile")
    private String mobileNumber;

    @Expose
    @SerializedName("mobile_code")
    private String dialCode;

    /**
     * The field named key holds the value sent under "google_api_key".
     */
    @Expose
    @SerializedName("google_api_key")
    private String key;

    public String getSuccess() {
        return nonNull(success);
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public void setStatus(String success) {
        this.success = success;
    }

    public String getMsg() {
        // Trimming happens on read, so the stored value keeps any whitespace the server sent.
        return nonNull(msg).trim();
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUserId() {
        return nonNull(userId).trim();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFullName() {
        return nonNull(fullName).trim();
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAvatar() {
        return nonNull(avatar).trim();
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmailAddress() {
        return nonNull(emailAddress).trim();
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getMobileNumber() {
        return nonNull(mobileNumber).trim();
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getDialCode() {
        return nonNull(dialCode);
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public String getKey() {
        return nonNull(key);
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Copies ID, name, avatar, email, mobile, dial code and key but not success or msg, so the
     * target keeps its own status and message. Values come through the getters, so the trimmed
     * ones are stored already trimmed.
     */
    public void update(UserResponse user) {
        setUserId(user.getUserId());
        setFullName(user.getFullName());
        setAvatar(user.getAvatar());
        setEmailAddress(user.getEmailAddress());
        setMobileNumber(user.getMobileNumber());
        setDialCode(user.getDialCode());
        setKey(user.getKey());
    }
}
