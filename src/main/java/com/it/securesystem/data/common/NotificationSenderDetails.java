/*
 * Gson-mapped details of a notification sender: id, name, picture and phone. Each getter passes
 * its field through StringUtils.nonNull without trimming, unlike LocaleData, so surrounding spaces
 * from the payload are kept.
 */
package com.it.securesystem.data.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

/**
 * Class to hold details about the sender of a notification.
 */
public class NotificationSenderDetails implements Serializable {

    @SerializedName("sender_id")
    @Expose
    private String id;

    @SerializedName("fname")
    @Expose
    private String fullName;

    /**
     * Filled from the JSON key cov_picture and exposed as the avatar.
     */
    @SerializedName("cov_picture")
    @Expose
    private String avatar;

    /**
     * The dial code and the local number arrive under separate keys, mobile_code and mobile, and
     * are stored separately here.
     */
    @SerializedName("mobile_code")
    @Expose
    private String dialCode;

    @SerializedName("mobile")
    @Expose
    private String mobileNumber;

    public String getId() {
        return StringUtils.nonNull(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return StringUtils.nonNull(fullName);
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAvatar() {
        return StringUtils.nonNull(avatar);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDialCode() {
        return StringUtils.nonNull(dialCode);
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public String getMobileNumber() {
        return StringUtils.nonNull(mobileNumber);
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
}
