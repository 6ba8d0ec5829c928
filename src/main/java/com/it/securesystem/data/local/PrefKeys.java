/*
 * Shared-preference key names, visible only within this package. A changed value would leave
 * entries already saved under the old name unreachable.
 */
package com.it.securesystem.data.local;

interface PrefKeys {
    String FCM_TOKEN = "fcm_token";
    String USER_ID = "user_id";
    String FULL_NAME = "full_name";
    String KEY = "key";
    String AVATAR = "avatar";
    String EMAIL_ADDRESS = "email_address";
    String MOBILE_NUMBER = "mobile_number";
    String DIAL_CODE = "dial_code";
    String CURRENT_POS_LAT = "current_pos_lat";
    String CURRENT_POS_LNG = "current_pos_lng";
    String CURRENT_COUNTRY = "current_country";
    String CURRENT_ADDRESS = "current_address";
    String PANIC_ACTIVE = "panic_active";
    String LOCATION_SYNC_RESPONSE = "location_sync_response";
    String IS_SATELLITE_MODE = "satellite_mode";
}
