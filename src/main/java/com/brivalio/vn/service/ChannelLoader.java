package com.brivalio.vn.service;

import android.app.Activity;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.util.JsonParser;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Loads the categories and channels again from the API's start-up request, so the TV screens get
 * the list the server gives now (the 18+ ones too once they are shown).
 */
public class ChannelLoader {

    public void loadChannels(Activity activity) {
        String apiUrl = AppController.getInstance().buildApiUrl("==QYuRmcvlGZi9Ge");
        new AuthHttpService(activity).post(apiUrl, null, new AuthHttpService.ResponseCallback() {
            @Override
            public void onFailure2(int statusCode, Header[] headers, String response, Throwable throwable) {
            }

            @Override
            public void onSuccess2(int statusCode, Header[] headers, String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    if (JsonParser.getIntOrZero(root, "code") == 1) {
                        JSONObject dataObj = JsonParser.getObject(root, "data");
                        JsonParser.parseCategories(dataObj);
                        JsonParser.parseChannels(dataObj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
