package com.brivalio.vn.service;

import android.content.Context;
import android.os.Handler;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.HttpCallback;
import com.brivalio.vn.util.JsonParser;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

/**
 * The fptplay= client: asks the provider's stream API (the config's paramGetFptVod address, for
 * a channel id and a type: 1 live, 2 video) for the link, which the reply carries as data.url.
 * The callback runs on the main thread.
 */
public class ApiClient {

    private OkHttpClient client = new OkHttpClient();
    private Handler handler;
    private Call call;

    public ApiClient(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void requestData(int type, String id, HttpCallback callback) {
        send(type, id, null, callback);
    }

    protected void send(int type, String id, String authorization, final HttpCallback callback) {
        String format = AppController.getInstance().getSettingsStore().getFptVodParam();
        if (format == null || format.isEmpty()) {
            callback.onResult(false, null);
            return;
        }
        Request.Builder builder = new Request.Builder()
                .url(String.format(Locale.ENGLISH, format, id, type))
                .header("X-Key", AppController.getApiKey());
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        final Request request = builder.build();
        call = client.newCall(request);
        call.enqueue(new Callback() {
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
                final String link = JsonParser.parseStreamUrl(response.body().string());
                handler.post(new Runnable() {
                    public void run() {
                        callback.onResult(success && link != null, link);
                    }
                });
            }
        });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
