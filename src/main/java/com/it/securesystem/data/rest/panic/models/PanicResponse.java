/*
 * Wraps a server reply about one panic. Gson maps "status" and "msg" to strings and the "data"
 * object into ActivePanicDetails.
 */
package com.it.securesystem.data.rest.panic.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

public class PanicResponse implements Serializable {

    /**
     * The "status" key, read with getSuccess.
     */
    @SerializedName("status")
    @Expose
    private String success;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("data")
    @Expose
    private ActivePanicDetails details;

    /**
     * @return never-nullable {@link ActivePanicDetails} details.
     */
    public ActivePanicDetails getDetails() {
        // With no "data" object, each call returns a new empty ActivePanicDetails that is not
        // stored. Values set on it are therefore lost, and two calls return different objects.
        if (details == null)
            return new ActivePanicDetails();

        return details;
    }

    public void setDetails(ActivePanicDetails details) {
        this.details = details;
    }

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

}
