/*
 * Holds the details of an open panic as read from JSON by Gson, with each annotated field bound to
 * the key named in its @SerializedName. String getters pass the stored value through
 * StringUtils.nonNull, which is why the javadoc calls them never-nullable, so callers are covered
 * even when a key was absent. The guard's coordinates arrive as strings and are parsed into
 * doubles on every read, falling back to 0 when parsing fails. getGuardLatLng combines the two
 * parsed values into a LatLng and keeps it, so it reflects the coordinates as they stood at its
 * first call.
 */
package com.it.securesystem.data.rest.panic.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.it.securesystem.data.rest.location.models.UnreadCount;
import com.it.securesystem.support.Debug;
import com.it.securesystem.utils.StringUtils;

/**
 * A data class containing details about an open panic
 *
 * @see UnreadCount
 */
public class ActivePanicDetails extends UnreadCount {
    //<editor-fold desc="Constants">
    private static final String TAG = ActivePanicDetails.class.getSimpleName();
    //</editor-fold>

    @SerializedName("panic_id")
    @Expose
    private String panicId;
    @SerializedName("guard_id")
    @Expose
    private String guardId;
    @SerializedName("panic_type")
    @Expose
    private String panicOptionType;
    @SerializedName("status")
    @Expose
    private String panicStatus;
    /**
     * Coordinates are kept as raw strings and only the double getters convert them, so a malformed
     * value stays stored and only fails when it is read.
     */
    @SerializedName("guard_lat")
    @Expose
    private String guardLatitude;
    @SerializedName("guard_lng")
    @Expose
    private String guardLongitude;
    @SerializedName("guard_name")
    @Expose
    private String guardName;
    @SerializedName("guard_pic")
    @Expose
    private String guardAvatar;
    @SerializedName("guard_mobile")
    @Expose
    private String guardMobileNumber;

    private LatLng guardLatLng;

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
     * @return never-nullable panic type.
     */
    public String getPanicOptionType() {
        return StringUtils.nonNull(panicOptionType);
    }

    public void setPanicOptionType(String panicOptionType) {
        this.panicOptionType = panicOptionType;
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
     * @return never-nullable {@link #panicStatus}.
     */
    public String getPanicStatus() {
        return StringUtils.nonNull(panicStatus);
    }

    public void setPanicStatus(String panicStatus) {
        this.panicStatus = panicStatus;
    }

    /**
     * @return the guard's latitude location coordinate or <b>0</b> if it's not an accurate double.
     */
    public double getGuardLatitude() {
        try {
            // A value such as "-26.2" parses to -26.2, while text such as "abc" throws
            // NumberFormatException, which is caught, logged under TAG, and turns into the 0
            // returned below.
            return Double.parseDouble(StringUtils.nonNull(guardLatitude));
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }

        return 0d;
    }

    public void setGuardLatitude(String guardLatitude) {
        this.guardLatitude = guardLatitude;
    }

    /**
     * @return the guard's longitude location coordinate or <b>0</b> if it's not an accurate double.
     */
    public double getGuardLongitude() {
        try {
            return Double.parseDouble(StringUtils.nonNull(guardLongitude));
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }

        return 0d;
    }

    public void setGuardLongitude(String guardLongitude) {
        this.guardLongitude = guardLongitude;
    }

    /**
     * @return never-nullable guard name.
     */
    public String getGuardName() {
        return StringUtils.nonNull(guardName);
    }

    public void setGuardName(String guardName) {
        this.guardName = guardName;
    }

    /**
     * @return never-nullable guard avatar endpoint.
     */
    public String getGuardAvatar() {
        return StringUtils.nonNull(guardAvatar);
    }

    public void setGuardAvatar(String guardAvatar) {
        this.guardAvatar = guardAvatar;
    }

    /**
     * @return never-nullable guard phone number.
     */
    public String getGuardMobileNumber() {
        return StringUtils.nonNull(guardMobileNumber);
    }

    public void setGuardMobileNumber(String guardMobileNumber) {
        this.guardMobileNumber = guardMobileNumber;
    }

    /**
     * @return the guard's {@link LatLng}.
     */
    public LatLng getGuardLatLng() {
        // Built only while the cache is null. After that, setGuardLatitude and setGuardLongitude
        // change the strings but not this LatLng. Unparseable coordinates yield a LatLng of 0, 0,
        // and LatLng clamps latitude to -90..90, so a parsed 95 becomes 90.
        if (guardLatLng == null)
            guardLatLng = new LatLng(getGuardLatitude(), getGuardLongitude());

        return guardLatLng;
    }
}
