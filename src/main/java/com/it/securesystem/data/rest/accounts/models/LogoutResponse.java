/*
 * Holds the body of a logout reply as Gson reads it. The JSON keys "success" and "msg" fill two
 * strings, and each getter passes its field through nonNull before returning it.
 */
package com.it.securesystem.data.rest.accounts.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import static com.it.securesystem.utils.StringUtils.nonNull;

public class LogoutResponse implements Serializable {

    @Expose
    @SerializedName("success")
    private String success;

    @Expose
    @SerializedName("msg")
    private String msg;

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

}
