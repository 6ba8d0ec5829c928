/*
 * Wraps a server reply listing the available panic types. Gson fills the status, the message and
 * the "panic_types" array as PanicOption objects, and the getters route each value through
 * StringUtils.nonNull or CollectionUtils.nonNull.
 */
package com.it.securesystem.data.rest.panic.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class PanicOptionsResponse implements Serializable {

    /**
     * Bound to "status" and read with getSuccess.
     */
    @SerializedName("status")
    @Expose
    private String success;
    @SerializedName("msg")
    @Expose
    private String msg;

    /**
     * Read from "panic_types" rather than "data", unlike the alerts reply, and getOptions passes
     * it through CollectionUtils.nonNull.
     */
    @SerializedName("panic_types")
    @Expose
    private List<PanicOption> options;

    /**
     * @return never-nullable {@link List<PanicOption>}.
     */
    public List<PanicOption> getOptions() {
        return CollectionUtils.nonNull(options);
    }

    public void setOptions(List<PanicOption> options) {
        this.options = options;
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
