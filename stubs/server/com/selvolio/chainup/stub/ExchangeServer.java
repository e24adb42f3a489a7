// Stand-in for the exchange's REST server: `POST /api/<method>` for every method of the app's ApiService, form fields
// in, `{"code":"0","msg":"ok","data":...}` out, the sign-in token in the header `exchange-token` (10002 = sign in
// again). Everything is computed from the requests and the in-memory state (Exchange); verification codes are printed
// to System.out and readable by tests through lastCode(account). Binds 127.0.0.1 only.
package com.selvolio.chainup.stub;

import static com.selvolio.chainup.stub.Exchange.s;
import static com.selvolio.chainup.stub.Exchange.time;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.selvolio.chainup.stub.Exchange.Finance;
import com.selvolio.chainup.stub.Exchange.Order;
import com.selvolio.chainup.stub.Exchange.Trade;
import com.selvolio.chainup.stub.Exchange.User;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Each POST call is looked up by name in the open or signed-in handler maps that routes() fills.
 * Under a lock on the shared Exchange state, serve attaches the session from the token header, but
 * only if the session is confirmed or the call is confirmLogin or a send call. It then runs the
 * handler and wraps its result, or a Fail's code and message, in the JSON reply; codes a handler
 * marked as used are removed only after it succeeds. Sign-in is two steps: login or loginByEmail
 * opens an unconfirmed session whose second-factor type comes from loginType, and confirmLogin
 * checks that Google, SMS or e-mail code before marking the session confirmed. Verification codes
 * live ten minutes in a map stored in the JVM's system properties under key(account), and start()
 * publishes reset there too, so the static lastCode and resetState reach the running instance. GET
 * requests serve uploaded images, generated PNGs and HTML pages built from the seed articles.
 */
public class ExchangeServer {
    /** account -> "code expiry"; kept in the JVM's properties so every Robolectric sandbox's copy of this class sees it. */
    @SuppressWarnings("unchecked")
    private static final Map<String, String> CODES = (Map<String, String>) System.getProperties()
            .computeIfAbsent("chainup.stub.codes", k -> new ConcurrentHashMap<String, String>());
    private static final String RESET = "chainup.stub.reset";
    private static final SecureRandom RND = new SecureRandom();
    private static final Gson GSON = new Gson();

    interface Handler { Object handle(Req r) throws Exception; }

    static class Fail extends RuntimeException {
        final String code;
        Fail(String code, String msg) { super(msg); this.code = code; }
    }

    static class Session { int uid, type; boolean confirmed; }

    class Req {
        Map<String, String> f = new HashMap<>();
        Session s;
        User u;
        String msg = "ok";
        final List<String> used = new ArrayList<>();
        String p(String k) { String v = f.get(k); return v == null ? "" : v.trim(); }
    }

    private final int port;
    private final Exchange st = new Exchange();
    private final HttpServer http;
    private final Map<String, Handler> open = new HashMap<>(), auth = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Integer> resetTokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();

    public ExchangeServer(int port) throws IOException {
        this.port = port;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "exchange-rest"); t.setDaemon(true); return t; }));
        http.createContext("/", this::serve);
        routes();
    }

    public void start() {
        http.start();
        System.getProperties().put(RESET, (Runnable) this::reset);
        System.out.println("[exchange stub] REST on http://127.0.0.1:" + port + "/");
    }

    /** The state the market WebSocket stand-in reads. */
    public Exchange state() { return st; }

    /** The code last sent to a phone number or e-mail address and not used yet (null if none). For tests. */
    public static String lastCode(String account) {
        String v = CODES.get(key(account));
        return v == null ? null : v.split(" ")[0];
    }

    /** Back to the seed state: no accounts, sessions or codes, the seeded book and trades. For tests. */
    public static void resetState() {
        Runnable r = (Runnable) System.getProperties().get(RESET);
        if (r != null) r.run();
    }

    /** The current time-based one-time password of a base32 secret (what an authenticator app shows). For tests. */
    public static String totp(String secret) { return totp(secret, System.currentTimeMillis() / 30_000L); }

    private void reset() {
        synchronized (st) { st.reset(); sessions.clear(); resetTokens.clear(); uploads.clear(); CODES.clear(); }
    }

    // ---- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) { get(ex, path); return; }
            Req r = new Req();
            parse(ex, r);
            String name = path.replaceFirst("^/api/", "");
            Handler h = auth.containsKey(name) ? auth.get(name) : open.get(name);
            JsonObject reply = new JsonObject();
            try {
                if (h == null) throw new Fail("404", "No such call: " + name);
                synchronized (st) {
                    Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("exchange-token")));
                    if (s != null && (s.confirmed || name.equals("confirmLogin") || name.startsWith("send"))) {
                        r.s = s;
                        r.u = st.users.get(s.uid);
                    }
                    if (auth.containsKey(name) && (r.s == null || !r.s.confirmed)) throw new Fail("10002", "Please sign in again");
                    Object data = h.handle(r);
                    for (String k : r.used) CODES.remove(k);
                    reply.addProperty("code", "0");
                    reply.addProperty("msg", r.msg);
                    reply.add("data", GSON.toJsonTree(data));
                }
            } catch (Fail e) {
                reply.addProperty("code", e.code);
                reply.addProperty("msg", e.getMessage());
            } catch (Exception e) {   // e.g. a number field that is not a number
                reply.addProperty("code", "1");
                reply.addProperty("msg", "Invalid request: " + e);
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Uploaded images (/upload/<file>), placeholder advert art (/img/...), coin icons (/coin/<coin>.png) and text pages (/page/<id>). */
    private void get(HttpExchange ex, String path) throws IOException {
        byte[] b = null;
        String type = "image/png";
        synchronized (st) {
            if (path.startsWith("/upload/")) b = uploads.get(path.substring(8));
            else if (path.startsWith("/img/") || path.startsWith("/coin/")) b = png(solid(path.hashCode()));
            else if (path.startsWith("/page/")) {
                JsonObject p = article(path.substring(6));
                if (p != null) b = ("<html><body><h3>" + p.get("title").getAsString() + "</h3>" + p.get("content").getAsString()
                        + "</body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
        }
        if (b == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, type, b);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** The url-encoded form fields of a call (uploadImg sends its picture as a base64 field too). */
    private static void parse(HttpExchange ex, Req r) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        form(new String(buf.toByteArray(), StandardCharsets.UTF_8), r.f);
    }

    private static void form(String s, Map<String, String> into) throws IOException {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    // ---- helpers

    private String base() { return "http://127.0.0.1:" + port + "/"; }

    static Fail fail(String msg) { return new Fail("1", msg); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** Codes, tokens and accounts are keyed by the phone's digits (any country form) or the lower-case e-mail. */
    static String key(String account) {
        String a = account == null ? "" : account.trim().toLowerCase();
        return a.contains("@") ? a : a.replaceAll("\\D", "");
    }

    /** "86", "+86", "中国(+86)" and "156+86" all give "86". */
    static String country(String c) {
        String s = c == null ? "" : c.contains("+") ? c.substring(c.lastIndexOf('+')) : c;
        return s.replaceAll("\\D", "");
    }

    private static String random(String alphabet, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return b.toString();
    }

    /** A code goes to the signed-in user's own phone/e-mail when none is given, and a login code to the account of the login token. */
    private static boolean mine(Req r, String field) {
        return r.s != null && (r.s.confirmed ? r.p(field).isEmpty() : "16".equals(r.p("otype")));
    }

    private void issue(String account, String kind, String otype) {
        if (key(account).isEmpty()) throw fail("Enter a phone number or e-mail address");
        String code = random("0123456789", 6);
        CODES.put(key(account), code + " " + (System.currentTimeMillis() + 10 * 60_000L));
        System.out.println("[exchange stub] " + kind + " code for " + account + " (otype " + otype + "): " + code);
    }

    /** A code sent to the account, not used yet nor expired; it is used up when the call succeeds. */
    private void code(Req r, String account, String code) {
        String v = CODES.get(key(account));
        if (v == null || code.isEmpty() || !v.split(" ")[0].equals(code) || Long.parseLong(v.split(" ")[1]) < System.currentTimeMillis())
            throw new Fail("10003", "Wrong or expired verification code");
        r.used.add(key(account));
    }

    private static void google(User u, String code) { if (!totpOk(u.googleKey, code)) throw new Fail("10004", "Wrong Google code"); }

    private static void password(User u, String pwd) { if (!u.loginPwd.equals(pwd)) throw new Fail("10005", "Wrong password"); }

    /** The second factor of a protected action: each code given must match, and one is needed while an authenticator is on. */
    private void factors(Req r, String sms, String googleCode) {
        boolean given = false;
        if (!sms.isEmpty()) { code(r, r.u.mobile, sms); given = true; }
        if (!googleCode.isEmpty()) { google(r.u, googleCode); given = true; }
        if (!given && (r.u.googleStatus == 1 || r.u.mobileStatus == 1)) throw new Fail("10003", "Enter the verification code");
    }

    private User byAccount(String account) {
        String k = key(account);
        for (User u : st.users.values())
            if (!k.isEmpty() && u.uid != Exchange.HOUSE && (k.equals(key(u.mobile)) || k.equals(key(u.email)))) return u;
        return null;
    }

    private User known(String account) {
        User u = byAccount(account);
        if (u == null) throw new Fail("10006", "No such account");
        return u;
    }

    private void free(String account, User self) {
        User u = byAccount(account);
        if (u != null && u != self) throw new Fail("10007", "This account is already registered");
    }

    private static BigDecimal number(String v, String what) {
        try { return new BigDecimal(v); } catch (RuntimeException e) { throw fail("Invalid " + what); }
    }

    private JsonObject article(String id) {
        for (String list : new String[]{"notices", "help", "terms"})
            for (JsonElement e : st.seed.getAsJsonArray(list)) {
                JsonObject o = e.getAsJsonObject();
                if (id.equals(o.has("id") ? o.get("id").getAsString() : o.get("titleKey").getAsString())) return o;
            }
        return null;
    }

    // ---- accounts

    private User newUser(String countryCode, String mobile, String email, String pwd) {
        User u = new User();
        u.uid = 10000 + st.users.size();
        u.countrycode = country(countryCode); u.mobile = mobile; u.email = email; u.loginPwd = pwd;
        u.mobileStatus = mobile.isEmpty() ? 0 : 1;
        u.username = "user" + u.uid;
        u.inviteCode = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        st.users.put(u.uid, u);
        for (Map.Entry<String, JsonObject> c : st.coins.entrySet()) {   // a gift so that every job can be tried
            String gift = c.getValue().get("gift").getAsString();
            st.credit(u, c.getKey(), new BigDecimal(gift));
            st.finance(u, 0, c.getKey(), gift, 1).address = address(u, c.getKey());
            st.addresses.add(obj("id", ++st.nextId, "uid", u.uid, "symbol", c.getKey(), "address", random("0123456789abcdef", 40),
                    "label", "My wallet", "status", 1, "ctime", System.currentTimeMillis()));
        }
        return u;
    }

    private String address(User u, String coin) {
        return u.depositAddresses.computeIfAbsent(coin, k -> ("BTC".equals(k) || "LTC".equals(k) ? "1" : "0x") + random("0123456789abcdef", 38));
    }

    /** The second factor a sign-in asks for: 1 Google, 2 SMS, 3 e-mail. */
    private static int loginType(User u) {
        return u.googleStatus == 1 ? 1 : u.mobileStatus == 1 && !u.mobile.isEmpty() || u.email.isEmpty() ? 2 : 3;
    }

    private JsonObject signIn(User u, String pwd) {
        if (u == null) throw new Fail("10006", "No such account");
        password(u, pwd);
        Session s = new Session();
        s.uid = u.uid; s.type = loginType(u);
        String token = random("0123456789abcdef", 32);
        sessions.put(token, s);
        return obj("token", token, "expire", System.currentTimeMillis() + 7 * 86_400_000L, "type", s.type);
    }

    /** UserInfoData's fields, with the account as UserInfo reads it under "user" and "auth". */
    private JsonObject user(User u) {
        JsonObject account = obj("username", u.username, "invite_code", u.inviteCode, "countrycode", u.countrycode,
                "mobile", u.mobile, "email", u.email, "exchange_verify", u.exchangeVerify, "capital_status", u.assetPwd.isEmpty() ? 0 : 1,
                "google_authenticator_status", u.googleStatus, "mobile_authenticator_status", u.mobileStatus);
        return obj("googleStatus", u.googleStatus, "isOpenMobileCheck", u.mobileStatus, "email", u.email, "mobileNumber", u.mobile,
                "authLevel", u.authLevel, "inviteUrl", st.seed.get("inviteUrl").getAsString() + u.inviteCode,
                "user", account, "auth", obj("level", u.authLevel == 1 ? 1 : 0));
    }

    // ---- funds and orders

    private JsonObject fundCoin(User u, String coin) {
        JsonObject c = st.coins.get(coin);
        BigDecimal[] b = st.bal(u, coin);
        return obj("total_balance", s(b[0].add(b[1])), "normal_balance", s(b[0]), "present_coin_balance", "0",
                "btcValuatin", s(st.toBtc(coin, b[0].add(b[1])).setScale(8, java.math.RoundingMode.DOWN)), "coinName", coin,
                "lock_balance", s(b[1]), "depositOpen", 1, "withdrawOpen", 1, "withdraw_min", c.get("withdrawMin"),
                "defaultFee", c.get("fee"), "feeMin", c.get("fee"), "feeMax", c.get("feeMax"), "checked", "0",
                "withdrawAddressMap", addresses(u, coin));
    }

    /** The user's withdrawal addresses of a coin. */
    private JsonArray addresses(User u, String coin) {
        JsonArray a = new JsonArray();
        for (JsonObject o : st.addresses) if (o.get("uid").getAsInt() == u.uid && o.get("symbol").getAsString().equalsIgnoreCase(coin)) a.add(o);
        return a;
    }

    private JsonObject order(Order o) {
        BigDecimal avg = o.deal.signum() == 0 ? BigDecimal.ZERO : o.dealMoney.divide(o.deal, 8, java.math.RoundingMode.HALF_UP);
        boolean marketBuy = o.type == 2 && "BUY".equals(o.side);
        return obj("id", o.id, "side", o.side, "type", o.type, "status", o.status,
                "statusText", new String[]{"", "Open", "Filled", "Partly filled", "Cancelled"}[o.status],
                "createdAt", time(o.ctime), "timeLong", o.ctime, "baseCoin", st.base(o.symbol), "countCoin", st.quote(o.symbol),
                "symbol", o.symbol, "price", o.type == 2 ? "0" : s(o.price), "volume", s(o.volume),
                "dealVolume", s(o.deal), "remainVolume", s(o.status == 2 || o.status == 4 && marketBuy ? BigDecimal.ZERO : o.remain()),
                "totalPrice", s(marketBuy ? o.volume : o.type == 2 ? o.dealMoney : o.price.multiply(o.volume)),
                "avgPrice", s(avg));
    }

    private Order own(Req r, String id, String symbol) {
        Order o = st.orders.get(id);
        if (o == null || o.uid != r.u.uid || !symbol.isEmpty() && !o.symbol.equals(symbol.toLowerCase())) throw new Fail("10008", "No such order");
        return o;
    }

    private JsonObject orders(Req r, boolean openOnes) {
        List<Order> list = new ArrayList<>(st.orders.values());
        java.util.Collections.reverse(list);
        JsonArray a = new JsonArray();
        for (Order o : list)
            if (o.uid == r.u.uid && st.open(o) == openOnes && (r.p("symbol").isEmpty() || o.symbol.equals(r.p("symbol").toLowerCase()))) a.add(order(o));
        return obj("orderList", a);
    }

    private JsonObject finance(Finance f) {
        String text = f.type == 1 ? (f.status == 1 ? "Withdrawn" : "Processing") : f.type == 0 ? "Received" : "Done";
        return obj("id", f.id, "symbol", f.coin, "coinSymbol", f.coin, "amount", f.amount, "fee", f.fee, "status", f.status,
                "statusText", text, "createdAt", time(f.ctime), "createTime", time(f.ctime), "address", f.address, "label", f.label);
    }

    // ---- the calls

    private void on(String name, Handler h) { open.put(name, h); }

    private void authed(String name, Handler h) { auth.put(name, h); }

    private void routes() {
        on("sendMobileVerifyCode", r -> {
            String mobile = mine(r, "mobile") ? r.u.mobile : r.p("mobile");
            issue(mobile, "SMS", r.p("otype"));
            r.msg = "Code sent";
            return "sent";
        });
        on("sendEmailVerifyCode", r -> {
            String email = mine(r, "email") ? r.u.email : r.p("email");
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail("Invalid e-mail address");
            issue(email, "E-mail", r.p("otype"));
            r.msg = "Code sent";
            return "sent";
        });
        on("login", r -> signIn(byAccount(r.p("mobile")), r.p("loginPwd")));
        on("loginByEmail", r -> signIn(byAccount(r.p("email")), r.p("loginPwd")));
        on("confirmLogin", r -> {
            if (r.s == null) throw new Fail("10002", "Please sign in again");
            if (r.s.type == 1) google(r.u, r.p("authCode"));
            else code(r, r.s.type == 2 ? r.u.mobile : r.u.email, r.p("authCode"));
            r.s.confirmed = true;
            return "ok";
        });
        authed("userInfo", r -> user(r.u));
        authed("changeNickName", r -> {
            String name = r.p("nickName").isEmpty() ? r.p("nickname") : r.p("nickName");
            if (name.isEmpty() || name.length() > 20) throw fail("Enter a nickname of at most 20 characters");
            r.u.username = name;
            return "ok";
        });
        authed("checkLoginPass", r -> { password(r.u, r.p("loginPwd")); return "ok"; });
        on("regMobile", r -> {
            if (key(r.p("mobile")).isEmpty() || r.p("loginPwd").isEmpty()) throw fail("Enter the phone number and a password");
            free(r.p("mobile"), null);
            code(r, r.p("mobile"), r.p("verifyCode"));
            return newUser(r.p("countryCode"), r.p("mobile"), "", r.p("loginPwd")).uid;
        });
        on("regEmail", r -> {
            if (!r.p("email").contains("@") || r.p("loginPwd").isEmpty()) throw fail("Enter the e-mail address and a password");
            free(r.p("email"), null);
            code(r, r.p("email"), r.p("verifyCode"));
            return newUser("", "", r.p("email"), r.p("loginPwd")).uid;
        });
        on("commonTerms", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonArray("terms")) {
                String k = e.getAsJsonObject().get("titleKey").getAsString();
                a.add(obj("titleKey", k, "url", base() + "page/" + k));
            }
            return a;
        });
        Handler findPass = r -> {
            User u = known(r.p("mobile") + r.p("email"));
            code(r, r.p("mobile") + r.p("email"), r.p("verifyCode"));
            u.loginPwd = r.p("loginPwd");
            r.msg = "Password changed, please sign in";
            return "ok";
        };
        on("findPassByMobile", findPass);
        on("findPassByEmail", findPass);
        on("resetPwdStep1", r -> {
            User u = known(r.p("mobile").isEmpty() ? r.p("email") : r.p("mobile"));
            String token = random("0123456789abcdef", 32);
            resetTokens.put(token, u.uid);
            return obj("token", token, "isCertificateNumber", u.certNumber.isEmpty() ? "0" : "1", "isGoogleAuth", String.valueOf(u.googleStatus));
        });
        Handler step2 = r -> {
            Integer uid = resetTokens.get(r.p("token"));
            User u = uid == null ? null : st.users.get(uid);
            if (u == null || byAccount(r.p("mobile") + r.p("email")) != u) throw new Fail("10006", "Start the password recovery again");
            code(r, r.p("mobile") + r.p("email"), r.p("verifyCode"));
            if (!u.certNumber.isEmpty() && !u.certNumber.equalsIgnoreCase(r.p("certificateNumber"))) throw fail("Wrong ID number");
            if (u.googleStatus == 1) google(u, r.p("googleCode"));
            resetTokens.remove(r.p("token"));
            return "ok";
        };
        on("resetPwdStep2ByMobile", step2);
        on("resetPwdStep2ByEmail", step2);
        authed("openMobileCert", r -> {
            if (r.u.mobile.isEmpty()) throw fail("Bind a phone number first");
            r.u.mobileStatus = 1;
            return "ok";
        });
        authed("closeMobileCert", r -> {
            if (r.u.googleStatus != 1) throw fail("Turn on Google verification first");
            code(r, r.u.mobile, r.p("smsCode"));
            google(r.u, r.p("googleCode"));
            r.u.mobileStatus = 0;
            return "ok";
        });
        authed("getGoogleCodeInfo", r -> {
            r.u.newGoogleKey = random("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16);
            String account = r.u.mobile.isEmpty() ? r.u.email : r.u.mobile;
            String uri = "otpauth://totp/Exchange:" + account + "?secret=" + r.u.newGoogleKey + "&issuer=Exchange";
            return obj("googleKey", r.u.newGoogleKey, "googleImg", Base64.getEncoder().encodeToString(png(qr(uri))));
        });
        authed("bindGoogleCode", r -> {
            if (r.u.newGoogleKey.isEmpty() || !r.u.newGoogleKey.equals(r.p("googleKey"))) throw fail("Get a new Google key first");
            password(r.u, r.p("loginPwd"));
            if (!totpOk(r.p("googleKey"), r.p("googleCode"))) throw new Fail("10004", "Wrong Google code");
            r.u.googleKey = r.u.newGoogleKey;
            r.u.googleStatus = 1;
            return "ok";
        });
        authed("closeGoogleCode", r -> {
            if (r.u.mobileStatus != 1) throw fail("Turn on SMS verification first");
            password(r.u, r.p("loginPwd"));
            google(r.u, r.p("googleCode"));
            r.u.googleStatus = 0;
            r.u.googleKey = "";
            return "ok";
        });
        authed("changeAssetsPassTime", r -> {
            int type = Integer.parseInt(r.p("type"));
            if (type < 1 || type > 3) throw fail("Invalid choice");
            factors(r, r.p("smsCode"), r.p("googleCode"));
            r.u.exchangeVerify = type;
            return "ok";
        });
        Handler assetPass = r -> {
            if (r.p("capitalPwd").isEmpty()) throw fail("Enter the asset password");
            factors(r, r.p("smsCode"), r.p("googleCode"));
            r.u.assetPwd = r.p("capitalPwd");
            return "ok";
        };
        authed("setAssetsPass", assetPass);
        authed("changeAssetsPass", assetPass);
        authed("changeLoginPass", r -> {
            password(r.u, r.p("loginPwd"));
            if (r.p("newLoginPwd").isEmpty()) throw fail("Enter the new password");
            factors(r, r.p("smsCode"), r.p("googleCode"));
            r.u.loginPwd = r.p("newLoginPwd");
            return "ok";
        });
        authed("bindMobile", r -> {
            free(r.p("mobile"), r.u);
            code(r, r.p("mobile"), r.p("smsCode"));
            if (r.u.googleStatus == 1 && r.f.containsKey("googleCode")) google(r.u, r.p("googleCode"));
            r.u.countrycode = country(r.p("countryCode"));
            r.u.mobile = r.p("mobile");
            r.u.mobileStatus = 1;
            return "ok";
        });
        authed("rebindMobileOne", r -> { code(r, r.u.mobile, r.p("smsCode")); r.u.rebindMobileOk = true; return "ok"; });
        authed("rebindMobileTwo", r -> {
            if (!r.u.rebindMobileOk) throw fail("Verify the current phone number first");
            free(r.p("mobile"), r.u);
            code(r, r.p("mobile"), r.p("smsCode"));
            r.u.countrycode = country(r.p("countryCode"));
            r.u.mobile = r.p("mobile");
            r.u.rebindMobileOk = false;
            return "ok";
        });
        authed("bindEmail", r -> {
            free(r.p("email"), r.u);
            code(r, r.p("email"), r.p("emailCode"));
            if (r.u.mobileStatus == 1) code(r, r.u.mobile, r.p("smsCode"));
            if (r.u.googleStatus == 1 && r.f.containsKey("googleCode")) google(r.u, r.p("googleCode"));
            r.u.email = r.p("email");
            return "ok";
        });
        authed("rebindEmailOne", r -> { code(r, r.u.email, r.p("emailCode")); r.u.rebindEmailOk = true; return "ok"; });
        authed("rebindEmailTwo", r -> {
            if (!r.u.rebindEmailOk) throw fail("Verify the current e-mail address first");
            free(r.p("email"), r.u);
            code(r, r.p("email"), r.p("emailCode"));
            if (r.u.mobileStatus == 1) code(r, r.u.mobile, r.p("smsCode"));
            r.u.email = r.p("email");
            r.u.rebindEmailOk = false;
            return "ok";
        });
        authed("changeMobile", r -> {
            free(r.p("newMobile"), r.u);
            code(r, r.u.mobile, r.p("originalSmsCode"));
            code(r, r.p("newMobile"), r.p("newSmsCode"));
            if (r.u.googleStatus == 1) google(r.u, r.p("googleCode"));
            r.u.countrycode = country(r.p("countryCode"));
            r.u.mobile = r.p("newMobile");
            return "ok";
        });
        authed("changeEmail", r -> {
            free(r.p("newEmail"), r.u);
            code(r, r.u.email, r.p("originalEmailCode"));
            code(r, r.p("newEmail"), r.p("newEmailCode"));
            if (r.u.mobileStatus == 1) code(r, r.u.mobile, r.p("smsCode"));
            if (r.u.googleStatus == 1) google(r.u, r.p("googleCode"));
            r.u.email = r.p("newEmail");
            return "ok";
        });
        authed("uploadImg", r -> {
            String data = r.p("imageData");
            byte[] b;
            try { b = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1)); } catch (RuntimeException e) { b = new byte[0]; }
            if (b.length == 0) throw fail("No image");
            String name = r.u.uid + "-" + (++st.nextId) + (b[0] == (byte) 0x89 ? ".png" : ".jpg");
            uploads.put(name, b);
            return obj("base_image_url", base() + "upload/", "filename", name);
        });
        authed("authVerify", r -> {
            for (String k : new String[]{"firstPhoto", "secondPhoto", "thirdPhoto"})
                if (!uploads.containsKey(r.p(k)) || !r.p(k).startsWith(r.u.uid + "-")) throw fail("Upload the photos first");
            if (r.p("certificateNumber").isEmpty() || r.p("firstName").isEmpty() || r.p("lastName").isEmpty()) throw fail("Fill in every field");
            r.u.certNumber = r.p("certificateNumber");
            r.u.realName = r.p("firstName") + r.p("lastName");
            r.u.authLevel = 0;   // submitted, waiting for review
            return "ok";
        });
        on("appVersion", r -> st.seed.get("appVersion"));
        on("contactPhone", r -> st.seed.get("contact"));
        on("marketImgs", r -> {
            JsonArray ads = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonArray("adverts")) {
                JsonObject a = e.getAsJsonObject();
                ads.add(obj("title", a.get("title"), "imageUrl", base() + a.get("path").getAsString(), "httpUrl", a.get("httpUrl")));
            }
            return obj("cmsAdvertList", ads, "noticeInfo", notice(st.seed.getAsJsonArray("notices").get(0).getAsJsonObject()));
        });
        on("noticeList", r -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : st.seed.getAsJsonArray("notices")) a.add(notice(e.getAsJsonObject()));
            return a;
        });
        on("getHelpCenterItemDestail", r -> {
            JsonObject a = article(r.p("id"));
            if (a == null) throw fail("No such article");
            return obj("id", r.p("id"), "title", a.get("title"), "content", a.get("content"));
        });
        on("publicInfo", r -> publicInfo());
        authed("accountBalance", r -> {
            JsonObject all = new JsonObject();
            BigDecimal total = BigDecimal.ZERO;
            for (String coin : st.coins.keySet()) {
                all.add(coin, fundCoin(r.u, coin));
                BigDecimal[] b = st.bal(r.u, coin);
                total = total.add(st.toBtc(coin, b[0].add(b[1])));
            }
            return obj("totalBalance", s(total.setScale(8, java.math.RoundingMode.DOWN)), "totalBalanceSymbol", "BTC", "allCoinMap", all);
        });
        authed("getChargeAddress", r -> {
            String coin = r.p("coinSymbol").toUpperCase();
            if (!st.coins.containsKey(coin)) throw fail("No such coin");
            String address = address(r.u, coin);
            return obj("addressStr", address, "addressQRCode", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(qr(address))));
        });
        authed("addressList", r -> obj("addressList", addresses(r.u, r.p("coinSymbol"))));
        authed("withdraw", r -> {
            String coin = r.p("coinSymbol").toUpperCase();
            JsonObject c = st.coins.get(coin);
            if (c == null) throw fail("No such coin");
            JsonObject to = null;
            for (JsonObject o : st.addresses)
                if (o.get("id").getAsString().equals(r.p("addressId")) && o.get("uid").getAsInt() == r.u.uid && o.get("symbol").getAsString().equals(coin)) to = o;
            if (to == null) throw fail("Choose a withdrawal address");
            BigDecimal amount = number(r.p("amount"), "amount"), fee = number(r.p("fee"), "fee");
            if (amount.add(fee).compareTo(c.get("withdrawMin").getAsBigDecimal()) < 0) throw fail("The amount is below the minimum of " + c.get("withdrawMin"));
            if (fee.compareTo(c.get("fee").getAsBigDecimal()) < 0 || fee.compareTo(c.get("feeMax").getAsBigDecimal()) > 0) throw fail("Invalid fee");
            if (st.bal(r.u, coin)[0].compareTo(amount.add(fee)) < 0) throw new Fail("10009", "Insufficient balance");
            factors(r, r.p("smsCode"), r.p("googleCode"));
            if (!r.p("emailCode").isEmpty()) code(r, r.u.email, r.p("emailCode"));
            if (!r.p("capitalPwd").isEmpty() && !r.p("capitalPwd").equals(r.u.assetPwd)) throw new Fail("10005", "Wrong asset password");
            st.credit(r.u, coin, amount.add(fee).negate());
            Finance f = st.finance(r.u, 1, coin, s(amount), 1);
            f.fee = s(fee); f.address = to.get("address").getAsString(); f.label = to.get("label").getAsString();
            r.msg = "Withdrawal submitted";
            return f.id;
        });
        authed("cashFlow", r -> {
            JsonArray a = new JsonArray();
            for (Finance f : st.finances)
                if (f.uid == r.u.uid && String.valueOf(f.type).equals(r.p("type")) && (r.p("coinSymbol").isEmpty() || f.coin.equalsIgnoreCase(r.p("coinSymbol")))) a.add(finance(f));
            return obj("financeList", a);
        });
        authed("createOrder", r -> {
            String sym = r.p("symbol").toLowerCase(), side = r.p("side").toUpperCase();
            int type = Integer.parseInt(r.p("type"));
            if (!st.pairs.containsKey(sym) || !side.matches("BUY|SELL") || type != 1 && type != 2) throw fail("Invalid order");
            BigDecimal price = type == 1 ? st.scale(sym, number(r.p("price"), "price"), true) : BigDecimal.ZERO;
            BigDecimal volume = number(r.p("volume"), "amount");
            volume = type == 2 && "BUY".equals(side) ? volume.setScale(8, java.math.RoundingMode.DOWN) : st.scale(sym, volume, false);
            if (volume.signum() <= 0 || type == 1 && price.signum() <= 0) throw fail("Enter a price and an amount");
            Order o = st.place(r.u, sym, side, type, price, volume);
            if (o == null) throw new Fail("10009", "Insufficient balance");
            r.msg = "Order placed";
            return obj("order_id", o.id);
        });
        authed("cancelOrder", r -> {
            Order o = own(r, r.p("orderId"), r.p("symbol"));
            if (!st.open(o)) throw fail("The order is already closed");
            st.finish(o);
            o.status = 4;
            r.msg = "Order cancelled";
            return "ok";
        });
        authed("getNewEntrust", r -> orders(r, true));
        authed("getHistoryEntrust", r -> orders(r, false));
        authed("getDealByOrderId", r -> {
            Order o = own(r, r.p("orderId"), r.p("symbol"));
            JsonArray a = new JsonArray();
            for (Trade t : o.trades)
                a.add(obj("ctime", time(t.ts), "price", s(t.price), "volume", s(t.vol),
                        "dealPrice", s(t.price.multiply(t.vol)), "fee", s("BUY".equals(o.side) ? t.buyFee : t.sellFee)));
            return obj("order", order(o), "tradeList", a);
        });
    }

    private JsonObject notice(JsonObject n) {
        return obj("id", n.get("id"), "title", n.get("title"), "content", n.get("content"), "url", base() + "page/" + n.get("id").getAsString());
    }

    /** Markets (quote -> pairs), coins with their fiat rates and precisions. */
    private JsonObject publicInfo() {
        JsonObject market = new JsonObject(), rate = new JsonObject(), coins = new JsonObject();
        for (JsonObject p : st.pairs.values()) {
            String q = p.get("quote").getAsString(), b = p.get("base").getAsString();
            if (!market.has(q)) market.add(q, new JsonObject());
            market.getAsJsonObject(q).add(p.get("symbol").getAsString(), obj("symbol", p.get("symbol"), "name", b + "/" + q,
                    "baseCoin", b, "countCoin", q, "pricePrecision", p.get("pricePrecision"), "volumePrecision", p.get("volumePrecision")));
        }
        for (Map.Entry<String, JsonObject> c : st.coins.entrySet()) {
            rate.add(c.getKey(), c.getValue().get("rate"));
            coins.add(c.getKey(), obj("name", c.getKey(), "showPrecision", c.getValue().get("showPrecision")));
        }
        return obj("market", market, "rate", rate, "rateSymbol", st.seed.get("rateSymbol"), "coinList", coins,
                "coinPrecision", "2", "coinLogo", st.seed.get("coinLogo"), "feeRate", st.feeRate.toPlainString());
    }

    // ---- one-time passwords and pictures

    static boolean totpOk(String secret, String code) {
        long step = System.currentTimeMillis() / 30_000L;
        for (long s = step - 1; s <= step + 1; s++) if (!secret.isEmpty() && totp(secret, s).equals(code)) return true;
        return false;
    }

    /** RFC 6238: HMAC-SHA1 of the 30 s step under the base32 secret, dynamically truncated to 6 digits. */
    static String totp(String secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32(secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] base32(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : s.toUpperCase().replaceAll("[^A-Z2-7]", "").toCharArray()) {
            buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) { out.write(buffer >> (bits - 8) & 0xff); bits -= 8; }
        }
        return out.toByteArray();
    }

    private static BufferedImage qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        return img;
    }

    private static BufferedImage solid(int hash) {
        BufferedImage img = new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 24; y++) img.setRGB(x, y, 0x204060 + (hash & 0x3f3f3f));
        return img;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
