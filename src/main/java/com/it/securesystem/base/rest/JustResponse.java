/*
 * Gson model for a reply that carries only a status and a message. Both getters pass their field
 * through StringUtils.nonNull.
 */
package com.it.securesystem.base.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class JustResponse implements Serializable {
    @Expose
    @SerializedName("status")
    private String success;
    @Expose
    @SerializedName("msg")
    private String msg;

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
}
