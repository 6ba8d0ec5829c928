/*
 * App-wide constants: notification channel and ID values, attachment size and quality limits, plan
 * type and payment mode strings, and accepted payment brands.
 */
package com.it.securesystem.support;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public interface CommonConstants {

    String LOCATION_SERVICE_NOTIFICATION_CHANNEL_ID = "s-s";

    int LOCATION_SERVICE_NOTIFICATION_ID = 11;

    int MAX_ATTACHMENT_QUALITY = 70;

    int MAX_ATTACHMENT_WIDTH = 1080;

    int MAX_ATTACHMENT_HEIGHT = 1920;

    CharSequence PLAN_TYPE_PAID = "paid";

    CharSequence PLAN_TYPE_FREE = "free";

    String TEST_PAYMENT_MODE = "test";

    String LIVE_PAYMENT_MODE = "live";

    String NOTIFICATION_CHANNEL_ID = "ss";

    /**
     * Keeps insertion order: VISA, MASTER, DINERS.
     */
    Set<String> PAYMENT_BRANDS = new LinkedHashSet<>(Arrays.asList("VISA", "MASTER", "DINERS"));
}
