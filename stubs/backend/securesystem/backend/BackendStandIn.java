/*
 * Stand-in for the app's server (the .../webservices/ API, its chat, tracking and terms pages) and
 * for Google's directions and geocoding web services. JDK only, state in memory. Not part of the
 * app, which reaches it only over HTTP. Run: java stubs/backend/securesystem/backend/BackendStandIn.java [port]
 */
package securesystem.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class BackendStandIn {

    /**
     * Checkout ids that tests mark paid. Billing is not here, so nothing in this server adds to it.
     */
    public static final Set<String> PAID_CHECKOUTS = ConcurrentHashMap.newKeySet();
    /**
     * Plan ids that tests list as not activated ("isactivated" "0").
     */
    public static final Set<String> DISABLED_PLANS = ConcurrentHashMap.newKeySet();

    private static final int PAGE_SIZE = 10;
    private static final int GUARD_STEPS = 3;
    private static final long DAY = 24L * 3600 * 1000;
    private static final String CONTROL_ROOM_ID = "1";
    private static final String[] PANIC_STATUS_TEXT = {"", "Open", "Request sent", "Guard on the way", "Closed", "Cancelled", "Completed"};
    private static final String[][] PANIC_TYPES = {{"1", "Medical"}, {"2", "Fire"}, {"3", "Armed response"}, {"4", "Roadside assistance"}};
    private static final Plan[] PLANS = {new Plan("1", "Basic", "free", "1,2", 0f),
            new Plan("2", "Standard", "paid", "1,2,3", 99f), new Plan("3", "Premium", "paid", "1,2,3,4", 199f)};
    private static final Guard[] GUARDS = {
            new Guard("11", "Thabo Nkosi", "Male", "+27821110011", "Rosebank, Johannesburg", -26.1467, 28.0436),
            new Guard("12", "Anele Dlamini", "Female", "+27821110012", "Hatfield, Pretoria", -25.7487, 28.2380),
            new Guard("13", "Pieter van Wyk", "Male", "+27821110013", "Gardens, Cape Town", -33.9380, 18.4107)};
    private static final Object[][] CITIES = {
            {"Johannesburg", "Gauteng", "GP", "2001", -26.2041, 28.0473}, {"Pretoria", "Gauteng", "GP", "0002", -25.7479, 28.2293},
            {"Cape Town", "Western Cape", "WC", "8001", -33.9249, 18.4241}, {"Durban", "KwaZulu-Natal", "KZN", "4001", -29.8587, 31.0218},
            {"Gqeberha", "Eastern Cape", "EC", "6001", -33.9608, 25.6022}, {"Bloemfontein", "Free State", "FS", "9301", -29.0852, 26.1596}};
    private static final String[] STREETS = {"Church Street", "Main Road", "Oxford Road", "Jan Smuts Avenue", "Long Street", "Market Street", "Beach Road", "Hill Street"};
    private static final String[] SUBURBS = {"Parkview", "Hillside", "Riverside", "Greenacres", "Westdene", "Oakdale"};
    private static final String[][] FEED_TOPICS = {
            {"Safety tip", "Keep your gate locked and your outside lights on after dark."},
            {"Service update", "Our control room now answers chats around the clock."},
            {"Community notice", "Neighbourhood patrols run every evening this week."},
            {"Reminder", "Check that your medical history is up to date in the app."}};

    private final HttpServer mServer;
    private final Map<String, Client> mClients = new LinkedHashMap<>();
    private final Map<String, Panic> mPanics = new LinkedHashMap<>();
    private final Map<String, List<Msg>> mChats = new HashMap<>();
    private final Map<String, Checkout> mCheckouts = new HashMap<>();
    private final Map<String, Object[]> mFiles = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private final List<Map<String, Object>> mFeeds = new ArrayList<>();
    private int mNextId = 100;
    private String mLastCheckoutId;
    private String mOkKey;

    private BackendStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
        Client demo = new Client("1");
        map("fname", "Demo Client", "email", "demo@example.com", "password", "demo1234",
                "mobile", "821234567", "mobile_code", "+27", "country", "South Africa").forEach((k, v) -> demo.f.put(k, (String) v));
        startPlan(demo, PLANS[0]);
        mClients.put(demo.id, demo);
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 12; i++) {
            String[] t = FEED_TOPICS[i % FEED_TOPICS.length];
            mFeeds.add(0, map("msg_id", String.valueOf(i), "subject", t[0] + " " + i, "message", t[1],
                    "image", "/img/feed" + i + ".png", "created_at", date(now - (13 - i) * DAY)));
        }
    }

    public static BackendStandIn start(int port) throws IOException {
        BackendStandIn s = new BackendStandIn(port);
        s.mServer.start();
        return s;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The id of the last checkout handed out, for tests that mark it paid.
     */
    public synchronized String lastCheckoutId() {
        return mLastCheckoutId;
    }

    /**
     * Whether the server holds this FCM token for the client, for tests of log in and out.
     */
    public synchronized boolean hasFcmToken(String clientId, String token) {
        Client c = mClients.get(clientId);
        return c != null && c.tokens.contains(token);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Backend stand-in on http://localhost:" + port + "/webservices/ (demo@example.com / demo1234)");
    }

    // ---- model ----

    private static final class Plan {
        final String id, name, type, types;
        final float price;

        Plan(String id, String name, String type, String types, float price) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.types = types;
            this.price = price;
        }
    }

    private static final class Guard {
        final String id, name, gender, mobile, address;
        final double lat, lng;

        Guard(String id, String name, String gender, String mobile, String address, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.gender = gender;
            this.mobile = mobile;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private static final class Client {
        final String id;
        final Map<String, String> f = new HashMap<>();
        final Map<String, String> med = new HashMap<>();
        final Set<String> tokens = ConcurrentHashMap.newKeySet();
        final List<Map<String, Object>> cards = new ArrayList<>();
        final List<Map<String, Object>> txns = new ArrayList<>();
        double lat, lng;
        String activePlan = "", nextPlan = "";
        boolean recurring;
        long start, end;

        Client(String id) {
            this.id = id;
        }

        String get(String key) {
            return f.getOrDefault(key, "");
        }
    }

    private static final class Panic {
        String id, client, type, address, guard = "", createdAt;
        int status = 1, step;
        double lat, lng, glat, glng;
    }

    private static final class Msg {
        final boolean mine;
        final String sender, text, file, at;
        boolean read;

        Msg(boolean mine, String sender, String text, String file) {
            this.mine = mine;
            this.sender = sender;
            this.text = text;
            this.file = file;
            this.at = date(System.currentTimeMillis());
            this.read = mine;
        }
    }

    private static final class Checkout {
        String id, client, plan, kind;
        Map<String, Object> result;
    }

    private static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, Object[]> files = new HashMap<>();
        String base;

        String get(String key) {
            return p.getOrDefault(key, "").trim();
        }
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host != null ? host : "localhost:" + mServer.getAddress().getPort());
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(body, StandardCharsets.UTF_8), r.p);
            else if (ct.startsWith("multipart/form-data"))
                parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
            route(ex, ex.getRequestURI().getPath(), r);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Req r) throws IOException {
        if (path.startsWith("/files/") && mFiles.containsKey(path.substring(7))) {
            Object[] file = mFiles.get(path.substring(7));
            send(ex, 200, (String) file[0], (byte[]) file[1]);
            return;
        }
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", image(path.substring(5)));
            return;
        }
        Object out;
        if (path.equals("/maps/api/directions/json")) out = directions(r);
        else if (path.equals("/maps/api/geocode/json")) out = geocode(r);
        else if (path.startsWith("/webservices/")) out = api(path.substring(13).replaceAll("/+$", ""), r);
        else out = null;
        if (out == null)
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else if (out instanceof String)
            send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, "application/json; charset=utf-8", json(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = headerParam(head, "name"), filename = headerParam(head, "filename");
            if (name != null) {
                if (filename != null) r.files.put(name, new Object[]{filename, data});
                else r.p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- JSON and helpers ----

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object v : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(json(v));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == '<') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "").replaceFirst("^0+", "");
    }

    private static String coord(double v) {
        return String.format(java.util.Locale.US, "%.6f", v);
    }

    private static <T> List<T> page(List<T> all, String page) {
        int p = num(page) >= 1 ? (int) num(page) : 1;
        int from = Math.min(all.size(), (p - 1) * PAGE_SIZE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    private static String url(Req r, String path) {
        return path == null || path.isEmpty() ? "" : r.base + path;
    }

    private Map<String, Object> ok(String msg, Object... kv) {
        Map<String, Object> m = map(mOkKey, "1", "msg", msg);
        m.putAll(map(kv));
        return m;
    }

    private Map<String, Object> fail(String msg, Object... kv) {
        Map<String, Object> m = map(mOkKey, "0", "msg", msg);
        m.putAll(map(kv));
        return m;
    }

    private String store(Object[] upload) {
        byte[] d = (byte[]) upload[1];
        String name = ((String) upload[0]).toLowerCase();
        String ext = d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 ? "jpg"
                : d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' ? "png"
                : d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' ? "gif"
                : d.length > 11 && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' ? "webp"
                : name.matches(".*\\.(jpe?g|png|gif|webp)$") ? name.substring(name.lastIndexOf('.') + 1).replace("jpeg", "jpg") : "bin";
        String id = (mNextId++) + "." + ext;
        mFiles.put(id, new Object[]{ext.equals("bin") ? "application/octet-stream" : "image/" + ext.replace("jpg", "jpeg"), d});
        return "/files/" + id;
    }

    private byte[] image(String name) throws IOException {
        byte[] cached = mImages.get(name);
        if (cached != null) return cached;
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.7f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        mImages.put(name, out.toByteArray());
        return out.toByteArray();
    }

    // ---- lookups ----

    private Client client(Req r) {
        return mClients.get(r.get("client_id"));
    }

    private Client byEmail(String email) {
        for (Client c : mClients.values()) if (c.get("email").equalsIgnoreCase(email.trim())) return c;
        return null;
    }

    private Client byMobile(String code, String mobile) {
        for (Client c : mClients.values())
            if (!digits(mobile).isEmpty() && digits(c.get("mobile")).equals(digits(mobile)) && digits(c.get("mobile_code")).equals(digits(code)))
                return c;
        return null;
    }

    private static Plan plan(String id) {
        for (Plan p : PLANS) if (p.id.equals(id)) return p;
        return null;
    }

    private static Guard guard(String id) {
        for (Guard g : GUARDS) if (g.id.equals(id)) return g;
        return null;
    }

    private static String typeName(String id) {
        for (String[] t : PANIC_TYPES) if (t[0].equals(id)) return t[1];
        return null;
    }

    private List<Panic> panicsOf(Client c) {
        List<Panic> list = new ArrayList<>();
        for (Panic p : mPanics.values()) if (p.client.equals(c.id)) list.add(0, p);
        return list;
    }

    private Panic activePanic(Client c) {
        for (Panic p : panicsOf(c)) if (p.status <= 3) return p;
        return null;
    }

    private int unread(String chat) {
        int n = 0;
        for (Msg m : mChats.getOrDefault(chat, Collections.emptyList())) if (!m.read) n++;
        return n;
    }

    private Map<String, Object> unreadCounts(Client c, String guardId, String panicId) {
        return map("controlroom_unread_msg", String.valueOf(unread("cr:" + c.id)),
                "guard_unread_msg", String.valueOf(guardId.isEmpty() ? 0 : unread("g:" + c.id + ":" + guardId)),
                "panic_unread_msg", String.valueOf(panicId.isEmpty() ? 0 : unread("p:" + panicId)));
    }

    private static Map<String, Object> controlRoom(Req r) {
        return map("control_room_id", CONTROL_ROOM_ID, "mobile", "+27110001000", "cov_picture", url(r, "/img/controlroom.png"));
    }

    private static void startPlan(Client c, Plan p) {
        c.activePlan = p.id;
        c.nextPlan = p.id;
        c.recurring = true;
        c.start = System.currentTimeMillis();
        c.end = c.start + 30 * DAY;
    }

    private static boolean subscriptionActive(Client c) {
        return !c.activePlan.isEmpty() && System.currentTimeMillis() < c.end;
    }

    // ---- the control room: dispatch on each poll ----

    private void dispatch(Client c) {
        Panic p = activePanic(c);
        if (p == null) return;
        if (p.status == 1) {
            Guard best = null;
            for (Guard g : GUARDS) {
                if (best == null || dist(g.lat, g.lng, p.lat, p.lng) < dist(best.lat, best.lng, p.lat, p.lng)) best = g;
            }
            p.guard = best.id;
            p.status = 2;
        } else if (p.status == 2) {
            Guard g = guard(p.guard);
            p.glat = g.lat;
            p.glng = g.lng;
            p.status = 3;
        } else {
            Guard g = guard(p.guard);
            p.step++;
            p.glat = g.lat + (p.lat - g.lat) * p.step / GUARD_STEPS;
            p.glng = g.lng + (p.lng - g.lng) * p.step / GUARD_STEPS;
            if (p.step >= GUARD_STEPS) p.status = 6;
        }
    }

    private static double dist(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    // ---- the app's API ----

    private Object api(String op, Req r) {
        mOkKey = op.startsWith("payment/") || op.equals("userlogin/checkforgot_exist")
                || op.equals("userlogin/changepassword") || op.equals("clients/logout") ? "success" : "status";
        if (!"5".equals(r.get("company_id"))) return fail("Unknown company");
        switch (op) {
            case "userlogin": return login(r);
            case "clients/add": return signUp(r);
            case "userlogin/checkforgot_exist": return accountCheck(r);
            case "userlogin/changepassword": return changePassword(r);
            case "clients/logout": return logout(r);
            case "clients/viewClientProfile": return profile(r);
            case "clients/edit": return editProfile(r);
            case "clientmedical/viewMedicalHistory": return medical(r);
            case "clientmedical/edit": return editMedical(r);
            case "clients/addClientLatLng": return syncLocation(r);
            case "common/getpanictype": return panicTypes(r);
            case "panicalerts/add": return createPanic(r);
            case "panicalerts/getOneClientPanicAlerts": return activePanic(r);
            case "panicalerts/cancel_panic": return cancelPanic(r);
            case "panicalerts/getClientPanicAlerts": return panicHistory(r);
            case "guards/viewGuardProfile": return guardProfile(r);
            case "common/get_controlroom_info": return ok("", "control_room_info", controlRoom(r));
            case "chat/send_attachment": return sendAttachment(r);
            case "chat/clientWithControlRoomChat": return chatPage(r, "cr:" + r.get("client_id"), "Control room");
            case "chat/clientWithGuardChat": return chatPage(r, "g:" + r.get("client_id") + ":" + r.get("guard_id"), "Guard chat");
            case "chat/clientWithPanicChat": return chatPage(r, "p:" + r.get("panic_id"), "Panic chat");
            case "guards/trackGuard": return trackGuard(r);
            case "page/term": return page("Terms and conditions", "<p>This service sends your panic alerts, position and chat pictures to "
                    + "the control room and its guards so they can help you.</p><p>Paid plans renew monthly until you unsubscribe.</p>");
            case "payment/subscription_detail": return subscriptionDetails(r);
            case "payment/subscribe_unsubscribe_plan": return updateSubscription(r);
            case "payment/create_checkout_id_for_payment": return checkout(r, "payment");
            case "payment/create_checkout_id_for_savecard": return checkout(r, "registration");
            case "payment/savecard_payment_request": return checkoutStatus(r);
            case "payment/get_cards": return cards(r);
            case "payment/change_default_card": return changeCard(r, false);
            case "payment/delete_card": return changeCard(r, true);
            case "payment/payment_tranaction_history": return paymentHistory(r);
            case "common/view_notifications": return feeds(r);
            default: return null;
        }
    }

    private Map<String, Object> user(Client c, Req r, Map<String, Object> m) {
        m.putAll(map("client_id", c.id, "fname", c.get("fname"), "cov_picture", url(r, c.get("cov_picture")), "email", c.get("email"),
                "mobile", c.get("mobile"), "mobile_code", c.get("mobile_code"), "google_api_key", "stand-in-key"));
        return m;
    }

    private Object login(Req r) {
        Client c = byEmail(r.get("email"));
        if (c == null || !c.get("password").equals(r.p.getOrDefault("password", "")))
            return fail("Invalid email or password");
        if (!r.get("fcm_token").isEmpty()) c.tokens.add(r.get("fcm_token"));
        return user(c, r, ok("Logged in successfully"));
    }

    private Object signUp(Req r) {
        if (r.get("fname").isEmpty() || r.get("email").isEmpty() || r.get("password").isEmpty() || r.get("mobile").isEmpty())
            return fail("Name, email, password and mobile are required");
        if (byEmail(r.get("email")) != null) return fail("This email is already registered");
        if (byMobile(r.get("mobile_code"), r.get("mobile")) != null) return fail("This mobile number is already registered");
        if ("verify".equals(r.get("reg_type"))) return ok("Email and mobile are available");
        Client c = new Client(String.valueOf(mNextId++));
        for (String k : new String[]{"fname", "email", "mobile", "mobile_code", "country"}) c.f.put(k, r.get(k));
        c.f.put("password", r.p.get("password"));
        if (!r.get("fcm_token").isEmpty()) c.tokens.add(r.get("fcm_token"));
        startPlan(c, PLANS[0]);
        mClients.put(c.id, c);
        return user(c, r, ok("Registered successfully"));
    }

    private Object accountCheck(Req r) {
        Client c = byMobile(r.get("mobile_code"), r.get("mobile"));
        return c == null ? fail("No account with this mobile number") : ok("Account found", "data", c.id);
    }

    private Object changePassword(Req r) {
        Client c = byMobile(r.get("mobile_code"), r.get("mobile"));
        if (c == null) return fail("No account with this mobile number");
        if (r.get("password").isEmpty()) return fail("Password is required");
        c.f.put("password", r.p.get("password"));
        return ok("Password changed successfully");
    }

    private Object logout(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        c.tokens.remove(r.get("fcm_token"));
        return ok("Logged out successfully");
    }

    private Object profile(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        Map<String, Object> m = user(c, r, ok(""));
        m.putAll(map("gender", c.get("gender"), "country", c.get("country"), "address", c.get("address"), "id_number", c.get("id_number")));
        return m;
    }

    private Object editProfile(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        if (r.p.containsKey("fname") && r.get("fname").isEmpty()) return fail("Name is required");
        Client other = byMobile(r.p.getOrDefault("mobile_code", c.get("mobile_code")), r.p.getOrDefault("mobile", c.get("mobile")));
        if (other != null && other != c) return fail("This mobile number is already registered");
        for (String k : new String[]{"id_number", "fname", "gender", "mobile_code", "mobile", "address", "country"})
            if (r.p.containsKey(k)) c.f.put(k, r.get(k));
        if (r.files.containsKey("cov_picture")) c.f.put("cov_picture", store(r.files.get("cov_picture")));
        return ok("Profile updated successfully");
    }

    private static final String[] MEDICAL = {"blood_type", "allergens", "doctor_name", "doctor_number", "medical_aid", "medical_plan_name", "medical_aid_number"};

    private Object medical(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        Map<String, Object> m = ok("");
        for (String k : MEDICAL) m.put(k, c.med.getOrDefault(k, ""));
        m.put("medical_aid_card_front", url(r, c.med.get("medical_aid_card_front")));
        return m;
    }

    private Object editMedical(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        for (String k : MEDICAL) if (r.p.containsKey(k)) c.med.put(k, r.get(k));
        if (r.files.containsKey("medical_aid_card_front")) c.med.put("medical_aid_card_front", store(r.files.get("medical_aid_card_front")));
        return ok("Medical history updated successfully");
    }

    private Object syncLocation(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        double lat = num(r.get("client_lat")), lng = num(r.get("client_lng"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) return fail("Invalid position");
        c.lat = lat;
        c.lng = lng;
        c.f.put("location_address", r.get("client_address"));
        dispatch(c);
        Panic p = activePanic(c);
        return ok("Location updated", "is_active_panic", p != null,
                "panic_data", unreadCounts(c, p == null ? "" : p.guard, p == null ? "" : p.id), "control_room_info", controlRoom(r));
    }

    private Object panicTypes(Req r) {
        List<Object> list = new ArrayList<>();
        for (String[] t : PANIC_TYPES) list.add(map("panic_type_id", t[0], "type_name", t[1], "image", url(r, "/img/panic" + t[0] + ".png")));
        return ok("", "panic_types", list);
    }

    private Object createPanic(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        String type = r.get("panic_type");
        if (typeName(type) == null) return fail("Unknown panic type");
        Plan plan = plan(c.activePlan);
        if (plan == null || !subscriptionActive(c) || !Arrays.asList(plan.types.split(",")).contains(type))
            return fail("Your plan does not cover this panic type");
        if (activePanic(c) != null) return fail("You already have an active panic");
        double lat = num(r.get("client_lat")), lng = num(r.get("client_lng"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) return fail("Invalid position");
        Panic p = new Panic();
        p.id = String.valueOf(mNextId++);
        p.client = c.id;
        p.type = type;
        p.lat = lat;
        p.lng = lng;
        p.address = r.get("panic_address");
        p.createdAt = date(System.currentTimeMillis());
        mPanics.put(p.id, p);
        return ok("Your panic alert has been sent to the control room");
    }

    private Object activePanic(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        dispatch(c);
        List<Panic> all = panicsOf(c);
        if (all.isEmpty()) return ok("No active panic");
        Panic p = all.get(0);
        Guard g = guard(p.guard);
        Map<String, Object> d = map("panic_id", p.id, "guard_id", p.guard, "panic_type", typeName(p.type), "status", String.valueOf(p.status),
                "guard_lat", p.status == 3 || p.status == 6 ? coord(p.glat) : "", "guard_lng", p.status == 3 || p.status == 6 ? coord(p.glng) : "",
                "guard_name", g == null ? "" : g.name, "guard_pic", g == null ? "" : url(r, "/img/guard" + g.id + ".png"),
                "guard_mobile", g == null ? "" : g.mobile);
        d.putAll(unreadCounts(c, p.guard, p.id));
        return ok("", "data", d);
    }

    private Object cancelPanic(Req r) {
        Client c = client(r);
        Panic p = mPanics.get(r.get("panic_id"));
        if (c == null || p == null || !p.client.equals(c.id)) return fail("Panic not found");
        if (p.status > 3) return fail("This panic is already " + PANIC_STATUS_TEXT[p.status].toLowerCase());
        p.status = 5;
        return ok("Your panic has been cancelled");
    }

    private Object panicHistory(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        List<Object> list = new ArrayList<>();
        for (Panic p : page(panicsOf(c), r.get("page"))) {
            Map<String, Object> m = map("panic_id", p.id, "guard_id", p.guard, "panic_type", typeName(p.type),
                    "panic_type_image", url(r, "/img/panic" + p.type + ".png"), "panic_status", PANIC_STATUS_TEXT[p.status],
                    "status", String.valueOf(p.status), "created_at", p.createdAt);
            m.putAll(unreadCounts(c, p.guard, p.id));
            list.add(m);
        }
        return ok("", "data", list);
    }

    private Object guardProfile(Req r) {
        Client c = client(r);
        Guard g = guard(r.get("guard_id"));
        if (c == null) return fail("Client not found");
        if (g == null) return fail("Guard not found");
        Map<String, Object> counts = unreadCounts(c, g.id, r.get("panic_id"));
        return ok("", "guard_id", g.id, "fname", g.name, "gender", g.gender, "address", g.address, "mobile", g.mobile,
                "cov_picture", url(r, "/img/guard" + g.id + ".png"), "guard_unread_msg", counts.get("guard_unread_msg"),
                "panic_unread_msg", counts.get("panic_unread_msg"));
    }

    private Object sendAttachment(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        if (!r.files.containsKey("attachment")) return fail("No attachment");
        String chat, replier;
        if (r.p.containsKey("control_room_user_id")) {
            if (!CONTROL_ROOM_ID.equals(r.get("control_room_user_id"))) return fail("Control room not found");
            chat = "cr:" + c.id;
            replier = "Control room";
        } else if (r.p.containsKey("guard_id")) {
            Guard g = guard(r.get("guard_id"));
            if (g == null) return fail("Guard not found");
            chat = "g:" + c.id + ":" + g.id;
            replier = g.name;
        } else {
            Panic p = mPanics.get(r.get("panic_id"));
            if (p == null || !p.client.equals(c.id)) return fail("Panic not found");
            chat = "p:" + p.id;
            replier = "Control room";
        }
        List<Msg> msgs = mChats.computeIfAbsent(chat, k -> new ArrayList<>());
        msgs.add(new Msg(true, c.get("fname"), "", store(r.files.get("attachment"))));
        msgs.add(new Msg(false, replier, "Thank you, we received your picture.", null));
        return ok("Attachment sent");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title><style>body{font-family:sans-serif}.me{text-align:right}.msg{margin:8px;padding:6px;"
                + "background:#eef}</style></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    private Object chatPage(Req r, String chat, String title) {
        StringBuilder sb = new StringBuilder();
        List<Msg> msgs = mChats.getOrDefault(chat, Collections.emptyList());
        if (msgs.isEmpty()) sb.append("<p id=\"empty\">No messages yet.</p>");
        for (Msg m : msgs) {
            m.read = true;
            sb.append("<div class=\"msg ").append(m.mine ? "me" : "them").append("\"><b>").append(esc(m.sender)).append("</b> <small>")
                    .append(m.at).append("</small>");
            if (!m.text.isEmpty()) sb.append("<p>").append(esc(m.text)).append("</p>");
            if (m.file != null) {
                String u = esc(url(r, m.file));
                sb.append("<img src=\"").append(u).append("\" width=\"160\" onclick=\"Android.handleimageClick('").append(u).append("')\">");
            }
            sb.append("</div>");
        }
        sb.append("<button id=\"attach\" onclick=\"Android.handleClick('attachment')\">Attach picture</button>");
        return page(title, sb.toString());
    }

    private Object trackGuard(Req r) {
        Guard g = guard(r.get("guard_id"));
        if (g == null) return page("Track guard", "<p>Guard not found.</p>");
        double lat = g.lat, lng = g.lng;
        String state = "At post";
        for (Panic p : mPanics.values())
            if (p.guard.equals(g.id) && p.status == 3) {
                lat = p.glat;
                lng = p.glng;
                state = "On the way to " + esc(p.address);
            }
        return page("Track guard", "<meta http-equiv=\"refresh\" content=\"5\"><p><b>" + esc(g.name) + "</b></p><p id=\"state\">" + state
                + "</p><p id=\"position\">" + coord(lat) + ", " + coord(lng) + "</p><p>" + esc(address(lat, lng).get("formatted_address").toString()) + "</p>");
    }

    // ---- payments ----

    private Object subscriptionDetails(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        List<Object> plans = new ArrayList<>();
        for (Plan p : PLANS) {
            StringBuilder names = new StringBuilder();
            for (String t : p.types.split(",")) names.append(names.length() > 0 ? "," : "").append(typeName(t));
            plans.add(map("plan_id", p.id, "plan_type", p.type, "panic_type", p.types, "panic_types", names.toString(),
                    "plan_name", p.name, "isactivated", DISABLED_PLANS.contains(p.id) ? "0" : "1", "plan_price", p.price));
        }
        return ok("", "payment_mode", "test", "number_of_cards", c.cards.size(), "is_subscription_on", c.recurring ? "1" : "0",
                "is_subscription_active", subscriptionActive(c) ? "1" : "0", "subscription_start", c.start == 0 ? "" : date(c.start),
                "subscription_end", c.end == 0 ? "" : date(c.end), "active_plan", c.activePlan, "next_month_plan", c.nextPlan, "plan_detail", plans);
    }

    private Object updateSubscription(Req r) {
        Client c = client(r);
        Plan p = plan(r.get("plan_id"));
        if (c == null) return fail("Client not found");
        if (p == null) return fail("Plan not found");
        if ("unsubscribe".equals(r.get("type"))) {
            if (!p.id.equals(c.nextPlan)) return fail("You are not subscribed to " + p.name);
            c.recurring = false;
            c.nextPlan = "";
            return ok("Unsubscribed from " + p.name);
        }
        if (!"subscribe".equals(r.get("type"))) return fail("Unknown type");
        if (p.price > 0) {
            Map<String, Object> card = null;
            for (Map<String, Object> k : c.cards) if ("1".equals(k.get("is_default"))) card = k;
            if (card == null) return fail("Add a card to subscribe to " + p.name);
            addTxn(c, "T" + (mNextId++), (String) card.get("last_four"), true, p.price, "subscription");
        }
        startPlan(c, p);
        return ok("Subscribed to " + p.name);
    }

    private Object checkout(Req r, String kind) {
        Client c = client(r);
        Plan p = plan(r.get("plan_id"));
        if (c == null) return fail("Client not found");
        if (kind.equals("payment") && (p == null || p.price <= 0)) return fail("This plan needs no payment");
        Checkout co = new Checkout();
        co.id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        co.client = c.id;
        co.plan = p == null ? "" : p.id;
        co.kind = kind;
        mCheckouts.put(co.id, co);
        mLastCheckoutId = co.id;
        return map("success", "1", "msg", map("id", co.id));
    }

    private Object checkoutStatus(Req r) {
        Client c = client(r);
        Checkout co = mCheckouts.get(r.get("checkout_id"));
        boolean reg = "registration".equals(r.get("type"));
        Object[] noCard = reg ? new Object[]{"card_id", ""} : new Object[0];
        if (c == null || co == null || !co.client.equals(c.id) || !co.kind.equals(r.get("type"))
                || !reg && !co.plan.equals(r.get("plan_id")))
            return fail("Checkout not found", noCard);
        if (co.result != null) return co.result;
        Plan p = plan(co.plan);
        float amount = reg ? 0f : p.price;
        if (!PAID_CHECKOUTS.contains(co.id)) {
            addTxn(c, co.id, "", false, amount, co.kind);
            return fail(reg ? "Card registration was not completed" : "Payment was not completed", noCard);
        }
        Map<String, Object> card = null;
        for (Map<String, Object> k : c.cards) if (co.id.equals(k.get("checkout"))) card = k;
        if (card == null) {
            int h = co.id.hashCode();
            card = map("id", String.valueOf(mNextId++), "is_default", c.cards.isEmpty() ? "1" : "0",
                    "last_four", String.format("%04d", Math.floorMod(h, 10000)), "payment_brand", new String[]{"VISA", "MASTER", "DINERS"}[Math.floorMod(h, 3)],
                    "expiry_month", String.format("%02d", 1 + Math.floorMod(h, 12)), "expiry_year", String.valueOf(java.time.Year.now().getValue() + 3),
                    "card_holder_name", c.get("fname"), "checkout", co.id);
            c.cards.add(card);
        }
        addTxn(c, co.id, (String) card.get("last_four"), true, amount, co.kind);
        if (!reg) startPlan(c, p);
        co.result = reg ? ok("Card added successfully", "card_id", card.get("id")) : ok("Payment successful, subscribed to " + p.name);
        return co.result;
    }

    private static void addTxn(Client c, String id, String lastFour, boolean paid, float amount, String type) {
        c.txns.add(0, map("last_four", lastFour, "transaction_id", id, "created_at", date(System.currentTimeMillis()),
                "payment_status", paid ? "Successful" : "Unpaid", "transaction_amt", String.format(java.util.Locale.US, "%.2f", amount),
                "transaction_type", type));
    }

    private Object cards(Req r) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> k : c.cards) {
            Map<String, Object> m = new LinkedHashMap<>(k);
            m.remove("checkout");
            list.add(m);
        }
        return ok("", "card_list", list);
    }

    private Object changeCard(Req r, boolean delete) {
        Client c = client(r);
        if (c == null) return fail("Client not found");
        Map<String, Object> card = null;
        for (Map<String, Object> k : c.cards) if (k.get("id").equals(r.get("card_id"))) card = k;
        if (card == null) return fail("Card not found");
        if (delete) {
            c.cards.remove(card);
            if ("1".equals(card.get("is_default")) && !c.cards.isEmpty()) c.cards.get(0).put("is_default", "1");
            return ok("Card deleted successfully");
        }
        for (Map<String, Object> k : c.cards) k.put("is_default", k == card ? "1" : "0");
        return ok("Default card updated");
    }

    private Object paymentHistory(Req r) {
        Client c = client(r);
        return c == null ? fail("Client not found") : ok("", "data", page(c.txns, r.get("page")));
    }

    private Object feeds(Req r) {
        if (client(r) == null) return fail("Client not found");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> f : page(mFeeds, r.get("page"))) {
            Map<String, Object> m = new LinkedHashMap<>(f);
            m.put("image", url(r, (String) f.get("image")));
            list.add(m);
        }
        return ok("", "data", list);
    }

    // ---- Google's web services ----

    private static double[] latLng(String s) {
        String[] parts = s.split(",");
        if (parts.length != 2) return null;
        double lat = num(parts[0].trim()), lng = num(parts[1].trim());
        return Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180 ? null : new double[]{lat, lng};
    }

    /**
     * Makes up an address rather than looking one up. It takes the nearest of the six CITIES by
     * great-circle distance and derives the number, street and suburb from the coordinates in
     * ten-thousandths of a degree. The same point therefore always gives the same address, and any
     * point, even at sea or in another country, gets a South African one. Google's geocoder gives
     * the real address or ZERO_RESULTS.
     */
    private static Map<String, Object> address(double lat, double lng) {
        Object[] city = CITIES[0];
        for (Object[] k : CITIES)
            if (dist(lat, lng, (double) k[4], (double) k[5]) < dist(lat, lng, (double) city[4], (double) city[5])) city = k;
        long a = (long) Math.floor(lat * 1e4), b = (long) Math.floor(lng * 1e4);
        String number = String.valueOf(1 + Math.floorMod(a * 31 + b, 199));
        String street = STREETS[(int) Math.floorMod(a / 10 + b / 10, (long) STREETS.length)];
        String suburb = SUBURBS[(int) Math.floorMod(a / 100 * 7 + b / 100, (long) SUBURBS.length)];
        List<Object> parts = new ArrayList<>();
        // Only these seven components come back, each with a single type. Google's components also
        // carry types such as political, and its results hold geometry and a place_id, none of
        // which callers get here.
        Object[][] comps = {{number, number, "street_number"}, {street, street, "route"}, {suburb, suburb, "sublocality"},
                {city[0], city[0], "locality"}, {city[1], city[2], "administrative_area_level_1"}, {"South Africa", "ZA", "country"},
                {city[3], city[3], "postal_code"}};
        for (Object[] k : comps) parts.add(map("long_name", k[0], "short_name", k[1], "types", List.of(k[2])));
        return map("formatted_address", number + " " + street + ", " + suburb + ", " + city[0] + ", " + city[3] + ", South Africa",
                "address_components", parts);
    }

    /**
     * Handles reverse geocoding only. Without a valid latlng, as when an address is sent instead,
     * the answer is INVALID_REQUEST. No key is checked, where Google answers REQUEST_DENIED
     * without one, and exactly one result comes back.
     */
    private Object geocode(Req r) {
        double[] p = latLng(r.get("latlng"));
        return p == null ? map("results", List.of(), "status", "INVALID_REQUEST") : map("results", List.of(address(p[0], p[1])), "status", "OK");
    }

    /**
     * Accepts origin and destination only as "lat,lng". Place names or addresses, which Google
     * resolves, give INVALID_REQUEST here, and no key, mode or waypoints are read.
     */
    private Object directions(Req r) {
        double[] o = latLng(r.get("origin")), d = latLng(r.get("destination"));
        if (o == null || d == null) return map("routes", List.of(), "status", "INVALID_REQUEST");
        // The route ignores roads. It runs straight north or south along the origin's longitude to
        // the destination's latitude, then straight east or west. For example, (-26.0, 28.0) to
        // (-25.9, 28.2) turns at (-25.9, 28.0).
        double[] corner = {d[0], o[1]};
        List<Object> steps = List.of(step(o, corner), step(corner, d));
        // The leg has no distance or duration, and the route has no overview_polyline or bounds,
        // all of which Google's responses include.
        Map<String, Object> leg = map("start_address", address(o[0], o[1]).get("formatted_address"),
                "end_address", address(d[0], d[1]).get("formatted_address"), "steps", steps);
        return map("routes", List.of(map("legs", List.of(leg))), "status", "OK");
    }

    private static double[] lerp(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
    }

    private static Map<String, Object> step(double[] a, double[] b) {
        List<double[]> pts = new ArrayList<>();
        // Each step is five evenly spaced points on a straight segment, ends included. It has no
        // distance, duration, html_instructions or travel_mode, which Google's steps carry.
        for (int i = 0; i <= 4; i++) pts.add(lerp(a, b, i / 4.0));
        return map("start_location", map("lat", a[0], "lng", a[1]), "end_location", map("lat", b[0], "lng", b[1]),
                "polyline", map("points", encode(pts)));
    }

    private static String encode(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
