/*
 * Holds a feeds reply: a status string, a message and the list of feeds read from the data key.
 * The getters pass the fields through StringUtils.nonNull and CollectionUtils.nonNull instead of
 * returning them raw.
 */
package com.it.securesystem.data.rest.feeds.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * @purpose This class holds the server response for a feeds request
 */

public class FeedsResponse implements Serializable {

    /**
     * Named success but mapped from the JSON status key.
     */
    @SerializedName("status")
    @Expose
    private String success;

    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("data")
    @Expose
    private List<Feed> feeds;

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

    public List<Feed> getFeeds() {
        return CollectionUtils.nonNull(feeds);
    }

    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
    }
}
