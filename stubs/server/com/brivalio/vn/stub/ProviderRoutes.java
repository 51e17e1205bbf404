package com.brivalio.vn.stub;

/*
 * The stream providers' side of the stub server (a stand-in for the providers' real servers, added to
 * ApiStubServer by its routes()): /media/NAME serves the media files of "media" in api-data.json, which the
 * stand-in players open; a name that "media" lacks is missing (404), which a player meets as a failing server.
 */

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProviderRoutes {

    // The media files served since the server started, in order: what the players have opened.
    public static final List<String> opened = Collections.synchronizedList(new ArrayList<String>());

    private final ApiStubServer server;

    private ProviderRoutes(ApiStubServer server) {
        this.server = server;
    }

    static void add(ApiStubServer server) {
        opened.clear();
        ProviderRoutes p = new ProviderRoutes(server);
        server.path("/media/", p::media);
    }

    private Object media(ApiStubServer.Call call) throws Exception {
        String name = last(call);
        JSONObject media = server.data().getJSONObject("media");
        if (!media.has(name)) {
            return null;
        }
        opened.add(name);
        return ((String) server.answer(media.getString(name))).getBytes(StandardCharsets.UTF_8);
    }

    private static String last(ApiStubServer.Call call) {
        String path = call.exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
