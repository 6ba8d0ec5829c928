/*
 * Builds full page URLs on BASE_URL the same way CHAT_URLS does, through StringUtils.buildUrl with
 * company_id set to 5. trackGuard also adds guard_id, while tncPage sends company_id alone.
 */
package com.it.securesystem.data.rest;

import com.it.securesystem.utils.StringUtils;

import java.util.HashMap;

public interface WEB_PAGE_URLS {

    /**
     * Static methods in an interface are implicitly public, so callers reach this one as
     * WEB_PAGE_URLS.trackGuard.
     */
    static String trackGuard(String guardId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEYS.COMPANY_ID, "5");
        params.put(KEYS.GUARD_ID, guardId);

        String trackGuardUrl = API_URLS.BASE_URL.concat("guards/trackGuard");
        return StringUtils.buildUrl(trackGuardUrl, params);
    }

    static String tncPage() {
        HashMap<String, String> params = new HashMap<>();
        params.put(KEYS.COMPANY_ID, "5");

        String termsPage = API_URLS.BASE_URL.concat("page/term");
        return StringUtils.buildUrl(termsPage, params);
    }
}
