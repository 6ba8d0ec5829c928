/*
 * Endpoint paths that Retrofit resolves against BASE_URL, so none starts with a slash, and every
 * path fixes company_id=5 in its query string. BASE_URL must end with a slash, as the default
 * does. Retrofit rejects a base URL without one, and CHAT_URLS and WEB_PAGE_URLS join paths to it
 * by plain concatenation.
 */
package com.it.securesystem.data.rest;

/**
 * BASE_URL calls System.getProperty, so unlike the literal paths it is not a compile-time
 * constant. It is read once, when this interface is first initialized, and setting the property
 * after that has no effect.
 */
public interface API_URLS {
    // Server base URL, overridable with the securesystem.base_url system property.
    String BASE_URL = System.getProperty("securesystem.base_url", "https://panicapp.example/webservices/");

    String LOGIN = "userlogin/?login=Login&company_id=5";

    String SIGN_UP = "clients/add?submit=1&company_id=5";

    String SYNC_LOCATION = "clients/addClientLatLng?submit=1&company_id=5";

    String PANIC_ALERTS_LIST = "panicalerts/getClientPanicAlerts?sortorder=desc&company_id=5";

    String PANIC_OPTIONS_LIST = "common/getpanictype?company_id=5";

    String CREATE_PANIC = "panicalerts/add?submit=1&company_id=5";

    String ACTIVE_PANIC_DATA = "panicalerts/getOneClientPanicAlerts?company_id=5";

    String GUARD_PROFILE = "guards/viewGuardProfile?company_id=5";

    String CANCEL_PANIC = "panicalerts/cancel_panic?company_id=5";

    String CREDIT_CARDS_LIST = "payment/get_cards?company_id=5";

    String PAYMENT_HISTORY = "payment/payment_tranaction_history?company_id=5";

    String CONTROL_ROOM_INFO = "common/get_controlroom_info?company_id=5";

    String GET_USER_DETAILS = "clients/viewClientProfile?company_id=5";

    String ADD_CARD_CHECKOUT_ID = "payment/create_checkout_id_for_savecard?company_id=5";

    String DELETE_CARD = "payment/delete_card?company_id=5";

    /**
     * Uses the same clients/add path and submit=1 as SIGN_UP; the two URLs differ only by
     * reg_type=verify.
     */
    String AVAILABILITY_CHECK = "clients/add?submit=1&reg_type=verify&company_id=5";

    String ADD_CARD_STATUS = "payment/savecard_payment_request?type=registration&company_id=5";

    String PAYMENT_CHECKOUT_ID = "payment/create_checkout_id_for_payment?company_id=5";

    /**
     * Uses the same path as ADD_CARD_STATUS; type=payment instead of type=registration is the only
     * difference.
     */
    String PAYMENT_STATUS = "payment/savecard_payment_request?type=payment&company_id=5";

    String LOGOUT = "clients/logout?company_id=5";

    String MEDICAL_HISTORY = "clientmedical/viewMedicalHistory?company_id=5";

    String SUBSCRIPTION_DETAILS = "payment/subscription_detail?company_id=5";

    String UPDATE_PROFILE = "clients/edit?submit=1&company_id=5";

    String FEEDS = "common/view_notifications?user_type=clients&company_id=5";

    String CHANGE_PASSWORD = "userlogin/changepassword?company_id=5";

    String UPDATE_MEDICAL_HISTORY = "clientmedical/edit?submit=1&company_id=5";

    String REQUEST_ACCOUNT_AVAILABILITY = "userlogin/checkforgot_exist?company_id=5";

    String UPDATE_DEFAULT_CARD = "payment/change_default_card?company_id=5";

    String UPDATE_SUBSCRIPTION = "payment/subscribe_unsubscribe_plan?company_id=5";

    String UPLOAD_CHAT_ATTACHMENT = "chat/send_attachment?company_id=5";
}
