/*
 * String names for fields and parameters exchanged with the server, plus a few fixed values such
 * as chat and notification types. CHAT_URLS and WEB_PAGE_URLS use COMPANY_ID, CLIENT_ID, PANIC_ID,
 * GUARD_ID and CONTROL_ROOM_USER_ID as query keys. Several constants share one string value, so a
 * lookup through either constant reads the same field. Editing one of them leaves its twin
 * unchanged.
 */
package com.it.securesystem.data.rest;

public interface KEYS {
    String ACTIVATION_CODE = "activationcode";
    String TRANSACTION_TYPE = "transaction_type";
    String PANIC_ID = "panic_id";
    String DATA = "data";
    String MSG = "msg";
    String IS_DEFAULT_CARD = "is_default";
    String CARD_ID = "card_id";
    String CHECKOUT_ID = "checkout_id";
    /**
     * Has the same value as STATUS, so both name the one status field.
     */
    String PANIC_STATUS = "status";
    String PAGE_NO = "page";
    String PAYMENT_STATUS = "payment_status";
    String SUCCESS = "success";
    String PANIC_ALERTS = "alerts";
    String UNREAD_COUNT = "panic_data";
    String PANIC_UNREAD_MSG_COUNT = "panic_unread_msg";
    String GUARD_NAME = "guard_name";
    String GUARD_AVATAR = "guard_pic";
    String PANIC_ALERT_AVATAR = "panic_type_image";
    String PANIC_ALERT_STATUS = "panic_status";
    String CREATED_AT = "created_at";
    String CLIENT_ID = "client_id";
    String GUARD_MOBILE_NUMBER = "guard_mobile";
    String GUARD_LAT = "guard_lat";
    String GUARD_LNG = "guard_lng";
    String GENDER = "gender";
    String BLOOD_GROUP = "blood_type";
    String ALLERGENS = "allergens";
    String EMAIL_ADDRESS = "email";
    String FULL_NAME = "fname";
    String TRANSACTION_AMOUNT = "transaction_amt";
    String TRANSACTION_ID = "transaction_id";
    /**
     * Holds user_id, the key CHAT_URLS.controlRoomChatUrl sends. CONTROL_ROOM_ID (control_room_id)
     * and CONTROL_ROOM_USER_ATTACHMENT_ID (control_room_user_id) are different keys.
     */
    String CONTROL_ROOM_USER_ID = "user_id";
    String CONTROL_ROOM_INFO = "control_room_info";
    String CONTROL_ROOM_UNREAD_MSG_COUNT = "controlroom_unread_msg";
    String PAYMENT_BRANDS = "payment_brand";
    String PAYMENT_MODE = "payment_mode";
    String PANIC_OPTIONS = "panic_types";
    /**
     * image is also the value of FEED_ATTACHMENT.
     */
    String PANIC_OPTION_IMAGE = "image";
    String PANIC_OPTION_NAME = "type_name";
    String PANIC_OPTION_ID = "panic_type_id";
    /**
     * panic_type is also the value of PLAN_PANIC_IDS.
     */
    String PANIC_OPTION_TYPE = "panic_type";
    String IS_RECURRING = "is_subscription_on";
    String IS_ENABLED = "isactivated";
    String STATUS = "status";
    /**
     * type is shared with SUBSCRIPTION_PLAN_UPDATE_TYPE.
     */
    String NOTIFICATION_TYPE = "type";
    String CREATE_PANIC_ADDRESS = "panic_address";
    /**
     * CHAT_URLS and WEB_PAGE_URLS send this key with the value 5, the same company_id that every
     * API_URLS path carries.
     */
    String COMPANY_ID = "company_id";
    String CONTROL_ROOM_ID = "control_room_id";
    String MOBILE_NUMBER = "mobile";
    String FEED_SUBJECT = "subject";
    String FEED_ATTACHMENT = "image";
    String FEED_BODY = "message";
    /**
     * Has the same created_at value as CREATED_AT.
     */
    String FEED_CREATED_AT = "created_at";
    String PLAN_ID = "plan_id";
    String IS_SUBSCRIPTION_ACTIVE = "is_subscription_active";
    String MOBILE_NUMBER_ALT_KEY = "phone";
    String COUNTRY_NAME = "country";
    String DIAL_CODE = "mobile_code";
    /**
     * address is also the value of GUARD_ADDRESS; the synced and panic addresses use
     * client_address and panic_address instead.
     */
    String CLIENT_ADDRESS = "address";
    String PASSWORD = "password";
    String LOCALE_DATA_NAME = "name";
    /**
     * The hyphen is part of the name, so a lookup with phone_code would miss it.
     */
    String LOCALE_DATA_DIAL_CODE = "phone-code";
    String LOCALE_DATA_COUNTRY_CODE = "alpha-2";
    String PAYMENT_URL_SCHEME = "shopper_url";
    String CARD_HOLDER_NAME = "card_holder_name";
    String CARD_LAST_FOUR_DIGITS = "last_four";
    String CARD_EXPIRY_MONTH = "expiry_month";
    String CARD_EXPIRY_YEAR = "expiry_year";
    String ACTIVE_PLAN_ID = "active_plan";
    String NEXT_MONTH_PLAN_ID = "next_month_plan";
    String PLAN_NAME = "plan_name";
    String PLAN_PRICE = "plan_price";
    String PLAN_UPDATE_TYPE_SUBSCRIBE = "subscribe";
    String PLAN_UPDATE_TYPE_UNSUBSCRIBE = "unsubscribe";
    String SUBSCRIBED_ON_DATE = "subscription_start";
    String SUBSCRIPTION_END_DATE = "subscription_end";
    String PLAN_DETAILS = "plan_detail";
    String NOTIFICATION_SENDER_ID = "sender_id";
    /**
     * This key and the three after it repeat the values of FULL_NAME, MOBILE_NUMBER, DIAL_CODE and
     * AVATAR (fname, mobile, mobile_code, cov_picture), so sender details use the same names as
     * the profile keys.
     */
    String NOTIFICATION_SENDER_FULL_NAME = "fname";
    String NOTIFICATION_SENDER_MOBILE_NUMBER = "mobile";
    String NOTIFICATION_SENDER_DIAL_CODE = "mobile_code";
    String NOTIFICATION_SENDER_AVATAR = "cov_picture";
    String PLAN_TYPE = "plan_type";
    String PLAN_PANIC_IDS = "panic_type";
    String CLIENT_LAT = "client_lat";
    String CLIENT_LNG = "client_lng";
    String MEDICAL_AID = "medical_aid";
    String MEDICAL_PLAN = "medical_plan_name";
    String MEDICAL_AID_NUMBER = "medical_aid_number";
    String MEDICAL_AID_CARD = "medical_aid_card_front";
    String DOCTOR_NAME = "doctor_name";
    String DOCTOR_MOBILE_NUMBER = "doctor_number";
    String NOTIFICATION_SENDER_DETAIL = "sender_detail";
    String FCM_TOKEN = "fcm_token";
    String AVATAR = "cov_picture";
    String CONTROL_ROOM_USER_ATTACHMENT_ID = "control_room_user_id";
    String FEED_ID = "msg_id";
    String CHAT_ATTACHMENT = "attachment";
    String CHAT_TYPE = "chat_type";
    String SUBSCRIPTION_PLAN_UPDATE_TYPE = "type";
    String CHAT_TYPE_GUARD = "guard";
    String CHAT_TYPE_PANIC = "panic";
    String CHAT_TYPE_CONTROL_ROOM = "controlroom";
    String NOTIFICATION_TYPE_GENERAL = "general";
    String NOTIFICATION_TYPE_CHAT = "chat";
    String GOOGLE_API_KEY = "google_api_key";
    String IS_PANIC_ACTIVE = "is_active_panic";

    String IS_FIRST_TIME_SUBSCRIBED = "is_first_time_subscribed";

    String ID_NUMBER = "id_number";

    String SYNCED_ADDRESS = "client_address";

    /**
     * This is the query key under which CHAT_URLS.guardChatUrl and WEB_PAGE_URLS.trackGuard send
     * the guard id.
     */
    String GUARD_ID = "guard_id";

    String GUARD_ADDRESS = "address";

    String GUARD_UNREAD_MSG_COUNT = "guard_unread_msg";
}
