/*
 * Wraps a server reply that lists panic alerts. Gson fills the status, the message and the "data"
 * array of PanicAlert entries, and the getters route each value through StringUtils.nonNull or
 * CollectionUtils.nonNull.
 */
package com.it.securesystem.data.rest.panic.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class PanicAlertsResponse implements Serializable {

    /**
     * The "status" key is read back through getSuccess.
     */
    @SerializedName("status")
    @Expose
    private String success;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("data")
    @Expose
    private List<PanicAlert> alerts;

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
     * @return never-nullable {@link List<PanicAlert>} panic alerts.
     */
    public List<PanicAlert> getAlerts() {
        // Goes through CollectionUtils.nonNull, which the javadoc names never-nullable, so a reply
        // without "data" can still be iterated by callers.
        return CollectionUtils.nonNull(alerts);
    }

    public void setAlerts(List<PanicAlert> alerts) {
        this.alerts = alerts;
    }
}
