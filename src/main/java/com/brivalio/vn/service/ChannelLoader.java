package com.brivalio.vn.service;

import android.app.Activity;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Channel2;
import com.brivalio.vn.util.JsonParser;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the tv101 list of the API's start-up request ("listTv101": name and server links of each
 * channel) into the settings store, where the players look a tv101= name up.
 */
public class ChannelLoader {

    public void loadChannels(Activity activity) {
        String apiUrl = AppController.getInstance().buildApiUrl("==QYuRmcvlGZi9Ge");
        new AuthHttpService(activity).post(apiUrl, null, new AuthHttpService.ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    JSONArray list = JsonParser.getArray(JsonParser.getObject(new JSONObject(response), "data"), "listTv101");
                    if (list == null) return;
                    ArrayList<Channel2> channels = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        channels.add(new Channel2(JsonParser.getStringOrNull(item, "name"), JsonParser.getStringOrNull(item, "link")));
                    }
                    AppController.getInstance().getSettingsStore().setTv101Channels(channels);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
