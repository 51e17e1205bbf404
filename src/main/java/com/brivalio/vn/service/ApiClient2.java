package com.brivalio.vn.service;

import android.content.Context;
import android.os.Handler;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.HttpCallback;
import com.brivalio.vn.model.ReplayInfo;
import com.brivalio.vn.util.JsonParser;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * The fptplay2= client: logs the config's fptUser in at the paramGetFptToken address, which keeps
 * the access token in fptUser, then asks for links as ApiClient does, carrying that token.
 */
public class ApiClient2 extends ApiClient {

    public static boolean authorized = false;
    private static String authorization;
    private Handler handler;

    public ApiClient2(Context context) {
        super(context);
        handler = new Handler(context.getMainLooper());
    }

    public void login(final HttpCallback callback) {
        final ReplayInfo user = AppController.getInstance().getSettingsStore().getFptPlayConfig();
        String url = AppController.getInstance().getSettingsStore().getFptTokenParam();
        if (user == null || url == null || url.isEmpty()) {
            callback.onResult(false, null);
            return;
        }
        Request request = new Request.Builder().url(url).post(new FormEncodingBuilder()
                .add("userName", "" + user.getTitle())
                .add("password", "" + user.getSummary())
                .add("clientId", "" + user.getAuthor()).build()).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                handler.post(new Runnable() {
                    public void run() {
                        callback.onRequestFailed(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final boolean success = response.isSuccessful();
                final String body = response.body().string();
                if (success) {
                    JsonParser.saveVtvToken(body);
                    authorization = user.getUrl() + " " + user.getThumbnail();
                    authorized = true;
                }
                handler.post(new Runnable() {
                    public void run() {
                        callback.onResult(success, body);
                    }
                });
            }
        });
    }

    public void sendRequest(int type, String id, HttpCallback callback) {
        send(type, id, authorization, callback);
    }
}
