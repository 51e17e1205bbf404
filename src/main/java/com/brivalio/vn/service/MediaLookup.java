package com.brivalio.vn.service;

import android.content.Context;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.ResultCallback;
import com.brivalio.vn.util.JsonParser;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * The vmt= client: asks the link resolver (the config's changeContentUrl) for a vmt key's link,
 * which the reply carries as data.url. The first lookup opens a session; the stream token of the
 * link it gives is kept, and a later lookup sends it instead. A failure ends in onFailure.
 */
public class MediaLookup {

    private AuthHttpService service;

    public MediaLookup(Context context) {
        service = new AuthHttpService(context);
    }

    public void requestLink(String key, ResultCallback callback) {
        lookup(key, null, callback);
    }

    public void refreshLink(String key, ResultCallback callback) {
        lookup(key, AppController.getInstance().getSettingsStore().getStreamToken(), callback);
    }

    private void lookup(String key, String token, final ResultCallback callback) {
        RequestParams params = new RequestParams();
        params.put("siteType", "vmt");
        params.put("channel", key);
        if (token != null) {
            params.put("token", token);
        }
        service.post(AppController.getInstance().getSettingsStore().getServerUrl(), params,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        String link = JsonParser.parseStreamUrl(responseString);
                        if (link != null) {
                            JsonParser.saveStreamToken(link);
                        }
                        callback.onResult(link != null, link);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        callback.onFailure();
                    }
                });
    }
}
