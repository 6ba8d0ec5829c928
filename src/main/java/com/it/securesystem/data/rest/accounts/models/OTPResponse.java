/*
 * Holds a one-time-password reply that Gson parses from the keys "success", "msg" and "data", each
 * kept as a plain string. Getters pass every field through nonNull, while setters store values as
 * given.
 */
package com.it.securesystem.data.rest.accounts.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import static com.it.securesystem.utils.StringUtils.nonNull;

public final class OTPResponse implements Serializable {

    @Expose
    @SerializedName("success")
    private String success;

    @Expose
    @SerializedName("msg")
    private String msg;

    /**
     * The payload is typed as a single String, so a JSON object under "data" would not parse into
     * it.
     */
    @Expose
    @SerializedName("data")
    private String data;

    public String getSuccess() {
        return nonNull(success);
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getMsg() {
        return nonNull(msg);
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return nonNull(data);
    }

    public void setData(String data) {
        this.data = data;
    }
}
