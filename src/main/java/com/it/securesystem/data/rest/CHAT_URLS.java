/*
 * Each method fills a map with company_id, one chat-specific id and client_id. It then passes the
 * map and the endpoint joined to BASE_URL to StringUtils.buildUrl, which returns the final URL
 * string.
 */
package com.it.securesystem.data.rest;

import com.it.securesystem.utils.StringUtils;

import java.util.HashMap;

/**
 * Builds full chat URLs by hand, outside Retrofit, on API_URLS.BASE_URL. The company id is
 * repeated here, so it must be kept in step with API_URLS.
 */
public interface CHAT_URLS {

    public static String panicChatUrl(String clientId, String panicId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEYS.COMPANY_ID, "5");
        params.put(KEYS.PANIC_ID, panicId);
        params.put(KEYS.CLIENT_ID, clientId);

        // Plain concat needs BASE_URL to end with a slash; a base ending in webservices without
        // one would yield webserviceschat/clientWithPanicChat.
        String panicChat = API_URLS.BASE_URL.concat("chat/clientWithPanicChat");
        return StringUtils.buildUrl(panicChat, params);
    }

    public static String guardChatUrl(String clientId, String guardId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEYS.COMPANY_ID, "5");
        params.put(KEYS.GUARD_ID, guardId);
        params.put(KEYS.CLIENT_ID, clientId);

        String guardChat = API_URLS.BASE_URL.concat("chat/clientWithGuardChat");
        return StringUtils.buildUrl(guardChat, params);
    }

    public static String controlRoomChatUrl(String clientId, String controlRoomId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEYS.COMPANY_ID, "5");
        // The control room id goes under KEYS.CONTROL_ROOM_USER_ID, whose value is user_id, not
        // under KEYS.CONTROL_ROOM_ID.
        params.put(KEYS.CONTROL_ROOM_USER_ID, controlRoomId);
        params.put(KEYS.CLIENT_ID, clientId);

        String controlRoomChat = API_URLS.BASE_URL.concat("chat/clientWithControlRoomChat");
        return StringUtils.buildUrl(controlRoomChat, params);
    }
}
