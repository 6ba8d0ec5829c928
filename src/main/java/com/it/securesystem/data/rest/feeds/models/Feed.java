/*
 * Carries one feed item that Gson fills from the msg_id, subject, message, image and created_at
 * keys, and that Android can pass between components as a Parcelable. Getters return each field
 * through StringUtils.nonNull. The Parcel constructor and writeToParcel copy the raw fields in one
 * fixed order.
 */
package com.it.securesystem.data.rest.feeds.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.utils.StringUtils;

import java.io.Serializable;

/**
 * @purpose This class holds a single feed item
 */

public class Feed implements Serializable, Parcelable {

    @SerializedName("msg_id")
    @Expose
    private String feedId;

    @SerializedName("subject")
    @Expose
    private String subject;

    @SerializedName("message")
    @Expose
    private String body;

    @SerializedName("image")
    @Expose
    private String attachment;

    @SerializedName("created_at")
    @Expose
    private String createdAt;

    public Feed() {}

    /**
     * Reads the fields in the same order writeToParcel writes them. Adding or reordering a field
     * on only one side shifts every later value.
     */
    protected Feed(Parcel in) {
        this.feedId = in.readString();
        this.subject = in.readString();
        this.body = in.readString();
        this.attachment = in.readString();
        this.createdAt = in.readString();
    }

    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    public String getFeedId() {
        return StringUtils.nonNull(feedId);
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getSubject() {
        return StringUtils.nonNull(subject);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return StringUtils.nonNull(body);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAttachment() {
        return StringUtils.nonNull(attachment);
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getCreatedAt() {
        return StringUtils.nonNull(createdAt);
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }


    /**
     * Uses the raw body, so a null body or one shorter than 120 characters throws, and the catch
     * returns getBody instead. A 200-character body gives its first 120 characters plus two dots,
     * 122 in all. A body of exactly 120 characters also gets the dots.
     */
    public String getShortBody() {
        try {
            return body.substring(0,120).concat("..");
        } catch (Exception e) {
            return getBody();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(feedId);
        dest.writeString(subject);
        dest.writeString(body);
        dest.writeString(attachment);
        dest.writeString(createdAt);
    }
}
