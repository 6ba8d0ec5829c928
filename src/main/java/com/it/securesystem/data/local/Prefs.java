package com.it.securesystem.data.local;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.it.securesystem.App;
import com.it.securesystem.data.rest.accounts.models.UserResponse;
import com.it.securesystem.data.rest.location.models.ControlRoomInfo;
import com.it.securesystem.data.rest.location.models.LocationSyncResponse;
import com.it.securesystem.data.rest.location.models.UnreadCount;
import com.it.securesystem.support.Debug;
import com.it.securesystem.utils.CryptoUtils;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;

public class Prefs {

    private static final String TAG = Prefs.class.getSimpleName();

    private final SharedPreferences mAsyncPrefs;
    private final SharedPreferences mSyncPrefs;
    private final Context mAppContext;

    private final Gson mGson = new Gson();

    public Prefs(Application application) {
        mAppContext = application;
        // Two separate files: user data goes in the one named after App, and the token, location
        // and sync data in the one named after Prefs.
        mAsyncPrefs = mAppContext.getSharedPreferences(App.class.getSimpleName(), Context.MODE_PRIVATE);
        mSyncPrefs = mAppContext.getSharedPreferences(Prefs.class.getCanonicalName(), Context.MODE_PRIVATE);
    }

    public String getFcmToken() {
        return StringUtils.nonNull(mSyncPrefs.getString(PrefKeys.FCM_TOKEN, ""));
    }

    public void setFcmToken(String token) {
        // Written with commit, so the token is on disk before this returns.
        mSyncPrefs.edit().putString(PrefKeys.FCM_TOKEN, StringUtils.nonNull(token)).commit();
    }

    public String getUserId() {
        return StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.USER_ID, ""));
    }

    public String getAvatar() {
        return StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.AVATAR, ""));
    }


    public boolean isLoggedIn() {
        return !getUserId().isEmpty();
    }

    /**
     * Rebuilds the user from stored fields. The key is read raw, without the decryption done in
     * getKey.
     */
    public UserResponse getUserData() {
        UserResponse userResponse = new UserResponse();
        userResponse.setUserId(mAsyncPrefs.getString(PrefKeys.USER_ID, ""));
        userResponse.setFullName(mAsyncPrefs.getString(PrefKeys.FULL_NAME, ""));
        userResponse.setAvatar(mAsyncPrefs.getString(PrefKeys.AVATAR, ""));
        userResponse.setEmailAddress(mAsyncPrefs.getString(PrefKeys.EMAIL_ADDRESS, ""));
        userResponse.setMobileNumber(mAsyncPrefs.getString(PrefKeys.MOBILE_NUMBER, ""));
        userResponse.setDialCode(mAsyncPrefs.getString(PrefKeys.DIAL_CODE, ""));
        userResponse.setKey(mAsyncPrefs.getString(PrefKeys.KEY, ""));

        return userResponse;
    }

    public void setUser(UserResponse userResponse) {
        SharedPreferences.Editor editor = mAsyncPrefs.edit();
        // The key is not written here; it is stored only through setKey.
        editor.putString(PrefKeys.USER_ID, userResponse.getUserId());
        editor.putString(PrefKeys.FULL_NAME, userResponse.getFullName());
        editor.putString(PrefKeys.AVATAR, userResponse.getAvatar());
        editor.putString(PrefKeys.EMAIL_ADDRESS, userResponse.getEmailAddress());
        // The number is stored after StringUtils.extractPhoneNumber, not as received.
        editor.putString(PrefKeys.MOBILE_NUMBER, StringUtils.extractPhoneNumber(userResponse.getMobileNumber()));
        editor.putString(PrefKeys.DIAL_CODE, userResponse.getDialCode());
        editor.apply();
    }

    public void setKey(String key) {
        mAsyncPrefs.edit().putString(PrefKeys.KEY, key).apply();
    }

    public String getKey() {
        String rawKey = StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.KEY, ""));

        try {
            // Decrypts with the signing certificate SHA-1 fingerprint. If decryption throws, the
            // stored value is returned unchanged.
            return CryptoUtils.decrypt(rawKey, SystemUtils.getCertificateSHA1Fingerprint(mAppContext));
        } catch (Exception e) {
            return rawKey;
        }

    }

    public double getCurrentPosLng() {
        // Doubles are kept as their raw long bits because SharedPreferences has no double type, so
        // full precision survives. The 0L default reads back as 0.0.
        return Double.longBitsToDouble(mSyncPrefs.getLong(PrefKeys.CURRENT_POS_LNG, 0L));
    }

    public double getCurrentPosLat() {
        return Double.longBitsToDouble(mSyncPrefs.getLong(PrefKeys.CURRENT_POS_LAT, 0L));
    }

    public LatLng getCurrentLatLng() {
        return new LatLng(getCurrentPosLat(), getCurrentPosLng());
    }

    public void setCurrentLocationSync(double latitude, double longitude, String country, String address) {

        // All four values go in one committed edit, so readers never see a new latitude paired
        // with an old longitude.
        mSyncPrefs.edit()
                .putLong(PrefKeys.CURRENT_POS_LAT, Double.doubleToLongBits(latitude))
                .putLong(PrefKeys.CURRENT_POS_LNG, Double.doubleToLongBits(longitude))
                .putString(PrefKeys.CURRENT_COUNTRY, StringUtils.nonNull(country))
                .putString(PrefKeys.CURRENT_ADDRESS, StringUtils.nonNull(address))
                .commit();
    }

    public String getCurrentAddress() {
        return StringUtils.nonNull(mSyncPrefs.getString(PrefKeys.CURRENT_ADDRESS, ""));
    }

    public String getCurrentCountry() {
        return StringUtils.nonNull(mSyncPrefs.getString(PrefKeys.CURRENT_COUNTRY, ""));
    }

    /**
     * Reads the stored sync response. If it is absent or does not parse, the default response
     * answers.
     */
    public boolean isPanicActive() {
        return getLocationSyncResponse().isPanicActive();
    }

    public ControlRoomInfo getControlRoomInfo() {
        return getLocationSyncResponse().getControlRoomInfo();
    }

    /**
     * Sets the ControlRoomInfo object inside the Location Sync Response preferences.
     *
     * @param controlRoomInfo The control room information to store.
     */
    public void setControlRoomInfo(ControlRoomInfo controlRoomInfo) {

        // Read-modify-write of the whole stored response: only the control room info changes and
        // the other fields are written back.
        SystemUtils.tryCatch(TAG, () -> {
            final LocationSyncResponse locationSyncResponse = getLocationSyncResponse();
            locationSyncResponse.setControlRoomInfo(controlRoomInfo);

            updateLocationSyncResponse(mGson.toJson(locationSyncResponse));
        });
    }

    public UnreadCount getUnreadCount() {
        return getLocationSyncResponse().getUnreadCount();
    }

    private LocationSyncResponse getLocationSyncResponse() {
        return getLocationSyncResponse(mSyncPrefs.getString(PrefKeys.LOCATION_SYNC_RESPONSE, ""));
    }

    /**
     * Parses a string into a {@link LocationSyncResponse} object.
     * This object will either be the result of the parsing, or a default one, so it will never
     * be {@code null}.
     *
     * @param responseString A String, supposedly in JSON format.
     * @return A parsed {@link LocationSyncResponse}, or a default one in case of any error.
     */
    public LocationSyncResponse getLocationSyncResponse(String responseString) {
        LocationSyncResponse locationSyncResponse;

        try {
            // Gson returns null for empty input, as when nothing is stored yet. The null check
            // below covers that case as well as parse failures.
            locationSyncResponse = mGson.fromJson(responseString, LocationSyncResponse.class);
        } catch (Exception e) {
            Debug.LogE(TAG, "getControlRoomInfo", e);
            locationSyncResponse = null;
        }

        return locationSyncResponse == null
                ? new LocationSyncResponse()
                : locationSyncResponse;
    }

    /**
     * Removes all {@link SharedPreferences} entries, except for the FCM token.
     */
    public void nuke() {
        // The token is read before clearing and written back after, so it is the only value that
        // survives.
        String fcmToken = getFcmToken();

        // Both files are cleared with commit, so the wipe is on disk before the token is restored.
        mAsyncPrefs.edit().clear().commit();
        mSyncPrefs.edit().clear().commit();

        setFcmToken(fcmToken);
    }

    /**
     * Stores the location sync response string on the {@link SharedPreferences} file.
     *
     * @param locationSyncResponse A {@link String} representation of the json object.
     */
    public void updateLocationSyncResponse(String locationSyncResponse) {
        mSyncPrefs.edit().putString(PrefKeys.LOCATION_SYNC_RESPONSE, locationSyncResponse).apply();
    }

    /**
     * Retrieves from the {@link SharedPreferences} file the phone number information.
     *
     * @return A String containing the phone number.
     */
    public String getMobileNumber() {
        return StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.MOBILE_NUMBER, ""));
    }

    /**
     * Retrieves from the {@link SharedPreferences} file the dial code for the phone number.
     *
     * @return A String containing the dial code.
     */
    public String getDialCode() {
        return StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.DIAL_CODE, ""));
    }

    /**
     * Retrieves from the {@link SharedPreferences} file the full name of the user.
     *
     * @return A String containing the full name.
     */
    public String getFullName() {
        return StringUtils.nonNull(mAsyncPrefs.getString(PrefKeys.FULL_NAME, ""));
    }

    /**
     * Retrieves from the {@link SharedPreferences} file whether the user is using Satellite
     * Mode or not.
     *
     * @return {@code true} if the user is using satellite mode, {@code false} otherwise.
     */
    public boolean isSatelliteMode() {
        return mAsyncPrefs.getBoolean(PrefKeys.IS_SATELLITE_MODE, false);
    }

    /**
     * Updates the satellite mode preference.
     *
     * @param isSatelliteMode {@code true} if satellite mode is on, {@code false} otherwise.
     */
    public void setSatelliteMode(boolean isSatelliteMode) {
        mAsyncPrefs.edit().putBoolean(PrefKeys.IS_SATELLITE_MODE, isSatelliteMode).apply();
    }
}
