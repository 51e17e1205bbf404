/*
 * Sends GET and POST requests through one shared AsyncHttpClient and turns each reply into a
 * StatusCallback call: every failure becomes onFailure() and every success becomes onResult(true,
 * body). The constructor gives the client a User-Agent taken from the "http.agent" system
 * property. clientWithUserAgent and clientWithDefaultAgent instead clear every header on that same
 * client and set their own agent. Whichever of these ran last therefore decides the agent that
 * later post and get calls send.
 */
package com.brivalio.vn.service;

import android.content.Context;

import com.brivalio.vn.callback.StatusCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class AsyncHttpService {

    private Context context;
    private AsyncHttpClient client;

    public AsyncHttpService(Context context) {
        this.context = context;

        client = createClient();
    }

    public void post(final String url, final RequestParams requestParams, final StatusCallback callback) {
        // Each call rewrites the shared client's settings: 15 * 1000 = 15000 ms for connecting and
        // for the socket, plus one retry with a 15000 ms pause between attempts.
        client.setConnectTimeout(15 * 1000);
        client.setTimeout(15 * 1000);
        client.setMaxRetriesAndTimeout(1, 15 * 1000);
        client.post(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Status code, body and error are all dropped, so the callback learns only that
                // the request failed.
                callback.onFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The flag passed to onResult is always true, since failures go through onFailure
                // instead.
                callback.onResult(true, responseString);
            }
        });
    }

    public void get(String url, RequestParams requestParams, final StatusCallback callback) {
        client.setConnectTimeout(15 * 1000);
        client.setTimeout(15 * 1000);
        client.setMaxRetriesAndTimeout(1, 15 * 1000);
        client.get(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onResult(true, responseString);
            }
        });
    }

    private AsyncHttpClient createClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("User-Agent", System.getProperty("http.agent"));
        return client;
    }

    public AsyncHttpClient clientWithUserAgent(String userAgent) {
        if (client == null) {
            client = new AsyncHttpClient();
        }

        // Removing every header first leaves User-Agent as the single header on the shared client,
        // and this also affects later post and get calls.
        client.removeAllHeaders();
        client.addHeader("User-Agent", userAgent);

        return client;
    }

    public AsyncHttpClient clientWithDefaultAgent() {
        if (client == null) {
            client = new AsyncHttpClient();
        }

        client.removeAllHeaders();
        client.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.116 Safari/537.36");

        return client;
    }

}
