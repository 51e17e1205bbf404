/*
 * The API request is posted with no parameters. On success, each entry of data.playlist becomes a
 * ChannelGroup of name and link, and the whole list replaces AppController's playlist in one
 * setPlaylist call. A failed request, a reply without the array or a parse error leaves the
 * earlier playlist as it was.
 */
package com.brivalio.vn.service;

import android.app.Activity;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.util.JsonParser;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the playlist of the API's start-up request ("playlist": name and link of each stream) into
 * AppController's playlist, where the players look a channel up by its name (vhtv2=/htv2= links).
 */
public class PlaylistLoader {

    public void loadPlaylists(Activity activity) {
        String apiUrl = AppController.getInstance().buildApiUrl("==QYuRmcvlGZi9Ge");
        new AuthHttpService(activity).post(apiUrl, null, new AuthHttpService.ResponseCallback() {
            // Failures are dropped, with no retry and no message.
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    JSONArray playlist = JsonParser.getArray(JsonParser.getObject(root, "data"), "playlist");
                    // When no playlist array comes back, the stored list is left unchanged.
                    if (playlist == null) return;
                    ArrayList<ChannelGroup> items = new ArrayList<>();
                    for (int i = 0; i < playlist.length(); i++) {
                        JSONObject item = playlist.getJSONObject(i);
                        // A missing name or link field is passed as null, and the entry is still
                        // kept rather than skipped.
                        items.add(new ChannelGroup(JsonParser.getStringOrNull(item, "name"), JsonParser.getStringOrNull(item, "link")));
                    }
                    // The list is stored only after every entry has parsed, because any JSON error
                    // jumps to the catch first, so a half-built list is never set.
                    AppController.getInstance().setPlaylist(items);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
