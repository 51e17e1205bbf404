package com.brivalio.vn.stub;

/*
 * The stream providers' side of the stub server (a stand-in for the providers' real servers, added to
 * ApiStubServer by its routes()). From "media" and "providers" in api-data.json it serves:
 *   /media/NAME         the media files that the stand-in players open ("media", or a file in media/ beside this
 *                       file); any other name is missing (404);
 *   /mylink/1..4        the link list entries (myLinkList): 1 the link, 2 a page and its pattern, 3 a page for the
 *                       resolver, 4 a request description for HttpSender;
 *   /page/NAME          a page whose src attribute is the link of NAME;
 *   /resolver           the link resolver (changeContentUrl): a posted page's link, encrypted; vmt= lookups (a
 *                       session token that later lookups carry); vtvplay= login and its basic-auth fetch;
 *   /talktv/ID, /fpt/*, /hplus/*, /sctv and the hidden vhtv1=, tv101=, hplusid= and vtv= addresses.
 *                       A test may put "hplusIdAnswer" in data() for the hplusid= address to answer instead.
 * Accounts (fpt, hplus, vtvplay) are the config's; a wrong one is refused (404).
 */

import com.brivalio.vn.application.AppController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderRoutes {

    // The media files served since the server started, in order: what the players have opened.
    public static final List<String> opened = Collections.synchronizedList(new ArrayList<String>());

    private final ApiStubServer server;
    private String vmtToken;

    private ProviderRoutes(ApiStubServer server) {
        this.server = server;
    }

    static void add(ApiStubServer server) {
        opened.clear();
        ProviderRoutes p = new ProviderRoutes(server);
        server.path("/media/", p::media);
        server.path("/mylink/", p::myLink);
        server.path("/page/", p::page);
        server.path("/resolver", p::resolver);
        server.path("/talktv/", call -> new JSONObject().put("video", new JSONObject().put("streamPath", p.link(p.last(call)))));
        server.path("/fpt/token", p::fptToken);
        server.path("/fpt/vod", p::fptVod);
        server.path("/hplus/link", call -> server.encrypt(new JSONObject().put("url", p.url("/hplus/page/" + call.param("channel")))
                .put("pattern", "file: \"([^\"]+)\"").put("user_agent", "StubAgent").toString()));
        server.path("/hplus/login", p::hplusLogin);
        server.path("/hplus/page/", p::hplusPage);
        server.path("/sctv", p::sctv);
        final String vhtv1 = "oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc";
        server.text(vhtv1, call -> "<html><iframe src='" + p.link(p.after(call, vhtv1)) + "'></iframe></html>");
        final String tv101 = "==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR";
        server.text(tv101, call -> p.link(p.after(call, tv101)));
        server.text("=gGd0BXJzEUJyYUJyYUYwlmLoBHb1NnLj9WbuYnblIjRkVGdhlGb", call -> server.data().has("hplusIdAnswer")
                ? server.data().getString("hplusIdAnswer") : new JSONObject().put("content", new JSONObject().put("link", p.link(call.param("id")))));
        final String vtv = "==Aa0RHclMTQlIjRlIjRwxWY55ycvhWY0ZnL25WJyYUJzYkdlMDR";
        server.text(vtv, call -> {
            String id = new String(Base64.getMimeDecoder().decode(p.after(call, vtv)), StandardCharsets.UTF_8);
            return "player=1&live=" + URLEncoder.encode(p.link(id).replaceFirst("^http:", ""), "UTF-8") + "&autoplay=1";
        });
    }

    private Object media(ApiStubServer.Call call) throws Exception {
        String name = last(call);
        JSONObject media = server.data().getJSONObject("media");
        InputStream file = ApiStubServer.class.getResourceAsStream("media/" + name);
        if (!media.has(name) && file == null) {
            return null;
        }
        opened.add(name);
        return media.has(name) ? ((String) server.answer(media.getString(name))).getBytes(StandardCharsets.UTF_8) : ApiStubServer.read(file);
    }

    // A link list entry: type 1 answers the link, 2 a page and its pattern, 3 a page for the resolver, 4 a request.
    private Object myLink(ApiStubServer.Call call) throws Exception {
        String name = call.param("channel");
        switch (last(call)) {
            case "1":
                return server.encrypt(link(name));
            case "2":
                return new JSONObject().put("url", url("/page/" + name)).put("pattern", "src=\"([^\"]+)\"")
                        .put("request_method", "GET").toString();
            case "3":
                return new JSONObject().put("url", url("/page/" + name)).put("site_type", "page").put("request_method", "GET").toString();
            default:
                return new JSONObject().put("url", url("/page/")).put("isPostMethod", true).put("siteType", "page").put("channel", name)
                        .put("paramList", new JSONArray().put(new JSONObject().put("key", "name").put("value", name)))
                        .put("headerList", new JSONArray().put(new JSONObject().put("key", "Referer").put("value", url("/")))).toString();
        }
    }

    private Object page(ApiStubServer.Call call) throws Exception {
        String name = call.param("name") != null ? call.param("name") : last(call);
        return "<html><body><video src=\"" + link(name) + "\"></video></body></html>";
    }

    private Object resolver(ApiStubServer.Call call) throws Exception {
        String siteType = call.param("siteType");
        if ("vmt".equals(siteType)) {
            if (call.param("token") == null || !call.param("token").equals(vmtToken)) {
                vmtToken = "session-" + System.nanoTime();
            }
            return new JSONObject().put("data", new JSONObject().put("url", link(call.param("channel")) + "?" + vmtToken));
        }
        if ("vtvplay".equals(siteType)) {
            JSONObject user = server.data().getJSONObject("config").getJSONObject("vtvPlayUser");
            String basic = "Basic " + Base64.getEncoder().encodeToString((user.getString("baseEmail") + ":" + user.getString("password"))
                    .getBytes(StandardCharsets.UTF_8));
            boolean allowed = call.param("channel") == null
                    ? user.getString("baseEmail").equals(call.param("email")) && user.getString("password").equals(call.param("password"))
                    : basic.equals(call.exchange.getRequestHeaders().getFirst("Authorization"));
            return allowed ? (call.param("channel") == null ? "ok" : link(call.param("channel"))) : null;
        }
        Matcher matcher = Pattern.compile("src=\"([^\"]+)\"").matcher(String.valueOf(call.param("content")));
        return matcher.find() ? server.encrypt(matcher.group(1)) : null;
    }

    private Object fptToken(ApiStubServer.Call call) throws Exception {
        JSONObject user = server.data().getJSONObject("config").getJSONObject("fptUser");
        if (!user.getString("userName").equals(call.param("userName")) || !user.getString("password").equals("url:" + call.param("password"))) {
            return null;
        }
        return new JSONObject().put("data", new JSONObject().put("access_token", "fpt-token").put("access_token_type", "Bearer"));
    }

    // The key is the config's keySecure; a request that carries an Authorization must carry the login's token.
    private Object fptVod(ApiStubServer.Call call) throws Exception {
        String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
        String key = server.data().getJSONObject("config").getJSONObject("fptUser").getString("keySecure");
        if (!key.equals(call.exchange.getRequestHeaders().getFirst("X-Key")) || (auth != null && !auth.equals("Bearer fpt-token"))) {
            return null;
        }
        return new JSONObject().put("data", new JSONObject().put("url", link(call.param("id"))));
    }

    private Object hplusLogin(ApiStubServer.Call call) throws Exception {
        JSONObject user = server.data().getJSONObject("config").getJSONObject("hplusUser");
        if (!user.getString("userName").equals(call.param("username")) || !user.getString("password").equals(call.param("password"))) {
            return null;
        }
        call.exchange.getResponseHeaders().add("Set-Cookie", "hplus=signed-in; Path=/");
        return "ok";
    }

    // A vip_ page shows its link only to a signed-in session; posting the link back (url, type) answers the stream.
    private Object hplusPage(ApiStubServer.Call call) throws Exception {
        String name = last(call);
        if (call.param("url") != null) {
            return link(name.replaceFirst("^vip_", ""));
        }
        String cookie = String.valueOf(call.exchange.getRequestHeaders().getFirst("Cookie"));
        return name.startsWith("vip_") && !cookie.contains("hplus=signed-in") ? "<html>sign in</html>"
                : "<html><script>player({file: \"" + url("/hplus/stream/" + name) + "\"});</script></html>";
    }

    private Object sctv(ApiStubServer.Call call) throws Exception {
        JSONObject sctv = server.data().getJSONObject("config").getJSONObject("sctv");
        if (!sctv.getString("authen").equals(call.exchange.getRequestHeaders().getFirst("Authorization"))) {
            return null;
        }
        return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("RESULT_URL", link(call.param("channel_id")))));
    }

    // The stream link of a name: the media file named so.
    private String link(String name) {
        return url("/media/" + name);
    }

    private String url(String path) {
        return server.url() + path;
    }

    // What the app appended to the hidden address it decoded.
    private String after(ApiStubServer.Call call, String encoded) {
        String uri = call.exchange.getRequestURI().toString();
        return uri.substring(AppController.getInstance().decodeText(encoded).length() - url("").length());
    }

    private static String last(ApiStubServer.Call call) {
        String path = call.exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
