package com.brivalio.vn.stub;

/*
 * Stub of the app's API server (a stand-in for the real service): an in-process HTTP server on a free
 * loopback port, started by the tests and by the start command with ApiStubServer.start(). It sets the
 * one setting (AppController.STUB_SERVER_SETTING) so that the app's buildApiUrl/decodeText send their
 * decoded URLs here, and answers from its data file api-data.json (beside this file), which it loads
 * afresh at each start; a change a route or a test makes to data() lasts for the run.
 *
 * How to add a route:
 *   1. In routes(), add  api("<encoded constant the app passes to buildApiUrl>", this::myRoute);
 *      or text("<encoded constant the app passes to decodeText>", this::myRoute) for a provider URL;
 *      or path("/own/", this::myRoute) for a URL this server hands out itself ("{stub}/own/..." in data).
 *      The path is worked out at run time by the app's own decoders: never write a hidden path in plain.
 *      A request goes to the route whose path (and query) is the longest prefix of its own.
 *   2. Write  Object myRoute(Call call)  returning the body (a String, a JSON value or a byte[]; null is 404):
 *      call.param("x") reads a query or form value, data() is the data file, answer(value) copies data
 *      with "{stub}" turned into this server's URL and "aes:..." strings encrypted as the app decrypts.
 *   3. Put the route's data under a new key in api-data.json (privateKey holds the AES keys in plain: the
 *      config route serves them in the app's encoding). Other files (media) go beside it as resources.
 * A test: server = ApiStubServer.start() in @Before, server.stop() in @After; it may change server.data()
 * (e.g. add what only a test may add). A decodeText URL arrives with its host as the first path segment.
 * Billing (top-up card, gift code) answers unpaid: only a card or code a test added (addCard, addGiftCode) passes, once.
 */

import com.brivalio.vn.application.AppController;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiStubServer {

    public interface Route {
        Object answer(Call call) throws Exception;
    }

    public static class Call {
        public final HttpExchange exchange;
        public final Map<String, String> params = new HashMap<String, String>();

        Call(HttpExchange exchange) {
            this.exchange = exchange;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    private final HttpServer server;
    private final String base;
    private final JSONObject data;
    private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    private final Set<String> cards = new HashSet<String>(), giftCodes = new HashSet<String>();

    public static ApiStubServer start() throws Exception {
        return new ApiStubServer();
    }

    private ApiStubServer() throws Exception {
        data = new JSONObject(new String(read(ApiStubServer.class.getResourceAsStream("api-data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(AppController.STUB_SERVER_SETTING, base);
        routes();
        server.createContext("/", this::handle);
        server.start();
    }

    private void routes() {
        api("==QYuRmcvlGZi9Ge", this::config);
        api("=w2bnlmb", this::login);
        ProviderRoutes.add(this);
        // TV, live, category screens and replays
        api("==AbpZXZ", call -> new JSONObject().put("code", 1).put("data", answer(data.get("live"))));
        api("i9GeUZ3co92dDFGdld2bylHTpNHd", call -> vodCategories("tvShows"));
        api("==gYvhHV2NHavdHTpNHd", call -> vodPage("tvShows", call));
        api("i9GeG92b0JWYsxmVpRWZvNUY0V2ZvJXe", call -> vodCategories("football"));
        api("=I2b4Z0bvRnYhxGbWlGZl9GTpNHd", call -> vodPage("football", call));
        api("==gYvh3QhJHdv9mbDFGdld2bylHTpNHd", call -> vodCategories("cartoons"));
        api("=I2b4NUYyR3bv5GTpNHd", call -> vodPage("cartoons", call));
        api("yVGcsFWeDFGdld2bylHTpNHd", call -> new JSONObject().put("code", 1).put("data", answer(data.getJSONObject("replay").get("categories"))));
        api("yVGcsFWeBxGb", call -> replays(call.param("replay_category_id"), null).put("replay_date", answer(data.getJSONObject("replay").get("dates"))));
        api("yVGcsFWeClHRhRXZ", call -> replays(call.param("replay_category_id"), call.param("replay_date_id")));
        api("==QdwRWY0VGUy9mZpxWZ", this::updateProfile);
        api("0VGbj9GTpNHd", this::telcos);
        api("09Gc1B3QhJHZ", this::topup);
        api("=cWamR3YvRWZ", this::giftCode);
        api("=Y2YtJ0b4ViMGJXZnl2c0Vmc", this::registerToken);
        path("/topup-info", call -> data.getString("topupInfo"));
        // BaseActivity's ad-block report: counted under "adsReports"
        path("/ads-report", call -> data.put("adsReports", data.optInt("adsReports") + 1).get("adsReports"));
        api("=I2b4ZUas1WQsxGTpNHd", this::filmHome);
        api("mlGbtxUazRnQ5NUY0V2ZvJXe", this::filmPage);
        api("==gZpxWbGFmdvJXa0VGTpNHd", this::filmFavorites);
        api("=YWas1GTpNHdTVWYyNGa", this::filmSearch);
        api("=I2b4ZUas1mUlxWY0VGZ", this::filmRelated);
        api("=YWas1WQkRmVpV2d", this::filmView);
        api("=IXYkl2b", this::radios);
        path("/site/", this::site);
        // every image the data names ({stub}/image/...) is the one placeholder picture
        path("/image/", call -> read(ApiStubServer.class.getResourceAsStream("media/image.png")));
    }

    public void stop() {
        server.stop(0);
        if (base.equals(System.getProperty(AppController.STUB_SERVER_SETTING))) {
            System.clearProperty(AppController.STUB_SERVER_SETTING);
        }
    }

    public String url() {
        return base;
    }

    public JSONObject data() {
        return data;
    }

    protected void api(String encoded, Route route) {
        routes.put(AppController.getInstance().buildApiUrl(encoded).substring(base.length()), route);
    }

    protected void text(String encoded, Route route) {
        routes.put(AppController.getInstance().decodeText(encoded).substring(base.length()), route);
    }

    protected void path(String path, Route route) {
        routes.put(path, route);
    }

    // The start-up config: version, keys, categories, channels, the playlist (PlaylistLoader), the tv101 list (ChannelLoader) and the config; keys and config go as reversed Base64.
    private Object config(Call call) throws Exception {
        if (data.has("configRefusal")) { // only a test sets it: the server refuses the start with this message
            return new JSONObject().put("code", 0).put("message", data.getString("configRefusal"));
        }
        JSONObject answer = new JSONObject(), keys = data.getJSONObject("privateKey");
        for (String key : new String[] {"appVersion", "category", "channel", "playlist", "listTv101"}) {
            answer.put(key, answer(data.get(key)));
        }
        answer.put("privateKey", new JSONObject().put("ivKey", reversedBase64(keys.getString("ivKey")))
                .put("secretKey", reversedBase64(keys.getString("secretKey"))));
        return new JSONObject().put("code", 1).put("data", answer.put("config", reversedBase64(answer(data.get("config")).toString())));
    }

    private static String reversedBase64(String text) {
        return new StringBuilder(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))).reverse().toString();
    }

    // Login: "email" and the Base64 of "password" against the stored accounts.
    private Object login(Call call) throws Exception {
        if (data.has("loginReply")) { // only a test sets it: the server answers the login with this text
            return data.getString("loginReply");
        }
        String password = new String(Base64.getMimeDecoder().decode(call.param("password")), StandardCharsets.UTF_8);
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("email").equalsIgnoreCase(call.param("email")) && account.getString("password").equals(password)) {
                JSONObject answer = (JSONObject) answer(account);
                answer.remove("password");
                return answer.put("code", 1).put("message", data.getJSONObject("messages").getString("loggedIn"));
            }
        }
        return new JSONObject().put("code", 0).put("message", data.getJSONObject("messages").getString("loginRefused"));
    }

    // A category screen's categories, with the first page of its first category under "data".
    private Object vodCategories(String screen) throws Exception {
        JSONArray categories = data.getJSONObject("vod").getJSONObject(screen).getJSONArray("categories");
        return new JSONObject().put("code", 1).put("category_data", answer(categories))
                .put("data", vodItems(screen, categories.getJSONObject(0).getInt("id"), 0));
    }

    // One page ("start", the data file's pageSize) of a category screen's replays in "category_id".
    private Object vodPage(String screen, Call call) throws Exception {
        return new JSONObject().put("code", 1).put("data", vodItems(screen, Integer.parseInt(call.param("category_id")),
                Integer.parseInt(call.param("start"))));
    }

    private JSONArray vodItems(String screen, int categoryId, int start) throws Exception {
        JSONArray replays = data.getJSONObject("vod").getJSONObject(screen).getJSONArray("replays"), page = new JSONArray();
        for (int i = 0, found = 0; i < replays.length() && page.length() < data.getJSONObject("vod").getInt("pageSize"); i++) {
            if (replays.getJSONObject(i).getInt("categoryId") == categoryId && found++ >= start) {
                page.put(answer(replays.get(i)));
            }
        }
        return page;
    }

    // Replays of a replay category on a date (the first date when none is given), under "replay_data".
    private JSONObject replays(String categoryId, String dateId) throws Exception {
        JSONObject replay = data.getJSONObject("replay");
        String date = dateId != null ? dateId : String.valueOf(replay.getJSONArray("dates").getJSONObject(0).getInt("id"));
        JSONArray replays = replay.getJSONArray("replays"), found = new JSONArray();
        for (int i = 0; i < replays.length(); i++) {
            JSONObject item = replays.getJSONObject(i);
            if (String.valueOf(item.getInt("categoryId")).equals(categoryId) && String.valueOf(item.getInt("dateId")).equals(date)) {
                found.put(answer(item));
            }
        }
        return new JSONObject().put("code", 1).put("replay_data", found);
    }

    // Profile update: "id", "full_name", "phone" and, when changed, the Base64 of "password"; kept for the run.
    private Object updateProfile(Call call) throws Exception {
        JSONObject account = account("id", call.param("id"));
        if (account == null) {
            return new JSONObject().put("code", 0).put("message", message("profileRefused"));
        }
        account.put("full_name", call.param("full_name")).put("phone", call.param("phone"));
        if (call.param("password") != null) {
            account.put("password", new String(Base64.getMimeDecoder().decode(call.param("password")), StandardCharsets.UTF_8));
        }
        return new JSONObject().put("code", 1).put("message", message("profileUpdated"));
    }

    // The top-up networks ("data") and the promotion ("info").
    private Object telcos(Call call) throws Exception {
        return new JSONObject().put("code", 1).put("data", answer(data.get("telcos"))).put("info", answer(data.get("topupPromotion")));
    }

    // Billing answers unpaid: a card is accepted only when a test added it (addCard), and only once.
    private Object topup(Call call) throws Exception {
        String card = call.param("telco_id") + "/" + call.param("card_number") + "/" + call.param("card_seri");
        return redeem(cards.remove(card), call.param("email"), "2".equals(call.param("recharge_type")), "cardAccepted", "cardRefused");
    }

    // A gift code is accepted only when a test added it (addGiftCode), and only once.
    private Object giftCode(Call call) throws Exception {
        return redeem(giftCodes.remove(call.param("code")), call.param("email"), true, "giftAccepted", "giftRefused");
    }

    private Object redeem(boolean accepted, String email, boolean vip, String acceptedMessage, String refusedMessage) throws Exception {
        JSONObject account = account("email", email);
        if (!accepted || account == null) {
            return new JSONObject().put("code", 0).put("message", message(refusedMessage));
        }
        if (vip) {
            account.put("is_vip_user", true).put("end_vip_date", java.time.LocalDate.now().plusDays(30).toString());
        }
        return new JSONObject().put("code", 1).put("message", message(acceptedMessage));
    }

    // Push token registration: the token stored per device id; "1" once stored.
    private Object registerToken(Call call) throws Exception {
        data.getJSONObject("tokens").put(call.param("appUniqueDeviceId"), call.param("fcmToken"));
        return "1";
    }

    public void addCard(String telcoId, String number, String seri) {
        cards.add(telcoId + "/" + number + "/" + seri);
    }

    public void addGiftCode(String code) {
        giftCodes.add(code);
    }

    private JSONObject account(String key, String value) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (String.valueOf(accounts.getJSONObject(i).get(key)).equalsIgnoreCase(value)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private String message(String key) throws Exception {
        return data.getJSONObject("messages").getString(key);
    }

    // Films: the categories and the first category's first page ("film_category" and "film_list_data" are JSON text).
    private Object filmHome(Call call) throws Exception {
        JSONArray categories = data.getJSONArray("filmCategories");
        int first = categories.getJSONObject(0).getInt("id");
        return filmList(f -> f.optInt("film_category_id") == first, 0).put("film_category", answer(categories).toString());
    }

    // A page of a category, from "start" on.
    private Object filmPage(Call call) throws Exception {
        int category = Integer.parseInt(call.param("category_id"));
        return filmList(f -> f.optInt("film_category_id") == category, Integer.parseInt(call.param("start")));
    }

    // The films whose ids are in "film_id_list" (comma-separated, as FavoriteStore keeps them).
    private Object filmFavorites(Call call) throws Exception {
        List<String> ids = Arrays.asList(call.param("film_id_list").split(","));
        return filmList(f -> ids.contains(String.valueOf(f.optInt("id"))), 0);
    }

    // The films whose title holds "keyword", in any case.
    private Object filmSearch(Call call) throws Exception {
        String keyword = call.param("keyword").toLowerCase(Locale.ROOT);
        return filmList(f -> f.optString("title").toLowerCase(Locale.ROOT).contains(keyword), 0);
    }

    // The films of "category_id" (related films).
    private Object filmRelated(Call call) throws Exception {
        int category = Integer.parseInt(call.param("category_id"));
        return filmList(f -> f.optInt("film_category_id") == category, 0);
    }

    // The view report: counts a view of "film_id" in data's filmViews.
    private Object filmView(Call call) throws Exception {
        JSONObject views = data.getJSONObject("filmViews");
        String id = call.param("film_id");
        views.put(id, views.optInt(id) + 1);
        return new JSONObject().put("code", 1);
    }

    // Up to filmPageSize films that pass the test, from the start-th on.
    private JSONObject filmList(Predicate<JSONObject> test, int start) throws Exception {
        JSONArray films = data.getJSONArray("films"), list = new JSONArray();
        for (int i = 0, found = 0; i < films.length() && list.length() < data.getInt("filmPageSize"); i++) {
            if (test.test(films.getJSONObject(i)) && found++ >= start) {
                list.put(films.get(i));
            }
        }
        return new JSONObject().put("code", 1).put("film_list_data", answer(list).toString());
    }

    // The radio stations, links encrypted.
    private Object radios(Call call) throws Exception {
        return new JSONObject().put("code", 1).put("data", answer(data.get("radios")));
    }

    // A site of the config's siteList: a small page that shows the headers it received.
    private Object site(Call call) {
        StringBuilder page = new StringBuilder("<html><body><h1>" + call.exchange.getRequestURI().getPath() + "</h1><ul>");
        for (Map.Entry<String, List<String>> header : call.exchange.getRequestHeaders().entrySet()) {
            page.append("<li>").append(header.getKey()).append(": ").append(header.getValue()).append("</li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    // A copy of data as the service would send it: "{stub}" is this server's URL, "aes:text" is text encrypted.
    public Object answer(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value, copy = new JSONObject();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, answer(object.get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value, copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                copy.put(answer(array.get(i)));
            }
            return copy;
        }
        if (value instanceof String) {
            String text = ((String) value).replace("{stub}", base);
            return text.startsWith("aes:") ? encrypt(text.substring(4)) : text.startsWith("url:") ? encodeUrl(text.substring(4)) : text;
        }
        return value;
    }

    // "url:text": URL-encoded, reversed, Base64, reversed: what CryptoUtils.decodeUrl reads (an fptUser password).
    private static String encodeUrl(String text) throws Exception {
        String reversed = new StringBuilder(java.net.URLEncoder.encode(text, "UTF-8")).reverse().toString();
        return new StringBuilder(Base64.getEncoder().encodeToString(reversed.getBytes(StandardCharsets.UTF_8))).reverse().toString();
    }

    // AES/CBC under the served privateKey, zero-padded to the block size, Base64: what CryptoUtils.decryptField reads.
    public String encrypt(String text) throws Exception {
        JSONObject keys = data.getJSONObject("privateKey");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.getString("secretKey").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(keys.getString("ivKey").getBytes(StandardCharsets.UTF_8)));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(cipher.doFinal(Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16)));
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            URI uri = exchange.getRequestURI();
            String key = uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
            String match = null;
            for (String route : routes.keySet()) {
                if (key.startsWith(route) && (match == null || route.length() > match.length())) {
                    match = route;
                }
            }
            Call call = new Call(exchange);
            parse(uri.getRawQuery(), call.params);
            parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), call.params);
            Object body = match == null ? null : routes.get(match).answer(call);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
                exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream"
                        : body instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void parse(String form, Map<String, String> params) throws Exception {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                params.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
