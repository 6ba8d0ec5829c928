/*
 * Describes one panic alert from a list reply, with each field bound by Gson to the JSON key in
 * its annotation and every getter passing its value through StringUtils.nonNull. Two status values
 * come through separately: "panic_status" fills panicStatus and "status" fills panicStatusId, and
 * each is read through its own getter.
 */
package com.it.securesystem.data.rest.panic.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.data.rest.location.models.UnreadCount;
import com.it.securesystem.utils.StringUtils;

public class PanicAlert extends UnreadCount {

    @SerializedName("panic_id")
    @Expose
    private String panicId;
    @SerializedName("guard_id")
    @Expose
    private String guardId;
    /**
     * The "panic_type" key fills panicName, which getPanicName returns as the panic title.
     */
    @SerializedName("panic_type")
    @Expose
    private String panicName;
    /**
     * Stored exactly as delivered under "panic_type_image", with no address built here.
     */
    @SerializedName("panic_type_image")
    @Expose
    private String panicImage;
    @SerializedName("panic_status")
    @Expose
    private String panicStatus;
    /**
     * Distinct from panicStatus above. Both are strings from different keys, so code that compares
     * against one of them must use the matching getter.
     */
    @SerializedName("status")
    @Expose
    private String panicStatusId;

    /**
     * Kept as the raw string from the server. This class does no date parsing, so any formatting
     * happens in the caller.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;

    /**
     * @return never-nullable panic ID.
     */
    public String getPanicId() {
        return StringUtils.nonNull(panicId);
    }

    public void setPanicId(String panicId) {
        this.panicId = panicId;
    }

    /**
     * @return never-nullable panic title.
     */
    public String getPanicName() {
        return StringUtils.nonNull(panicName);
    }

    public void setPanicName(String panicName) {
        this.panicName = panicName;
    }

    /**
     * @return never-nullable guard ID.
     */
    public String getGuardId() {
        return StringUtils.nonNull(guardId);
    }

    public void setGuardId(String guardId) {
        this.guardId = guardId;
    }

    /**
     * @return never-nullable panic creation date.
     */
    public String getCreatedAt() {
        return StringUtils.nonNull(createdAt);
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return never-nullable panic image endpoint.
     */
    public String getPanicImage() {
        return StringUtils.nonNull(panicImage);
    }

    public void setPanicImage(String panicImage) {
        this.panicImage = panicImage;
    }

    /**
     * @return never-nullable panic status.
     */
    public String getPanicStatus() {
        return StringUtils.nonNull(panicStatus);
    }

    public void setPanicStatus(String panicStatus) {
        this.panicStatus = panicStatus;
    }

    /**
     * @return never-nullable {@link #panicStatusId}.
     */
    public String getPanicStatusId() {
        return StringUtils.nonNull(panicStatusId);
    }

    public void setPanicStatusId(String panicStatusId) {
        this.panicStatusId = panicStatusId;
    }
}
