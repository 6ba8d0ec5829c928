package com.it.securesystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.gson.Gson;
import com.it.securesystem.data.rest.accounts.models.UserResponse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import securesystem.backend.BackendStandIn;

/**
 * Test helpers: the backend stand-in started once on the port the build points the app at, waiting
 * on the main looper for replies, and accounts made at the stand-in as sign-up makes them.
 */
public final class TestSupport {

    public static final String BASE_URL = System.getProperty("securesystem.base_url");
    public static final BackendStandIn BACKEND = startBackend();
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private TestSupport() {
    }

    private static BackendStandIn startBackend() {
        try {
            return BackendStandIn.start(new URL(BASE_URL).getPort());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after 15 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void grantLocation() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * A 9-digit mobile number no other test uses.
     */
    public static String uniqueMobile() {
        return String.valueOf(700000000 + (System.nanoTime() / 1000 % 90000000) + COUNTER.incrementAndGet());
    }

    /**
     * POSTs a form to the stand-in and returns the reply's body.
     */
    public static String post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Creates an account at the stand-in, returning the server's user reply.
     */
    public static UserResponse signUp(String email, String password, String mobile) throws Exception {
        String json = post("clients/add?submit=1&company_id=5", "fname", "Test User", "email", email,
                "password", password, "mobile", mobile, "mobile_code", "+27", "country", "South Africa",
                "fcm_token", "");
        return new Gson().fromJson(json, UserResponse.class);
    }

    /**
     * Signs a new user up and stores it in Prefs as a login does.
     */
    public static UserResponse loggedInUser() throws Exception {
        String mobile = uniqueMobile();
        UserResponse user = signUp("user" + mobile + "@example.com", "secret12", mobile);
        App.getInstance().getPrefs().setUser(user);
        return user;
    }
}
