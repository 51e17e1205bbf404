/*
 * Issues plain GET and POST requests through one AsyncHttpClient with 25-second timeouts and a
 * single retry. It passes the caller's parameters unchanged and adds no default headers. Results
 * reach the caller through AuthHttpService.ResponseCallback, or directly with code -86 and null
 * arguments when no connection is available. Headers added through addHeader, or a user agent
 * given to send, stay on the client until cancelRequests replaces it.
 */
package com.brivalio.vn.service;

import android.content.Context;

import com.brivalio.vn.application.AppController;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class PlainHttpService {

    private AsyncHttpClient client;
    private Context context;

    public PlainHttpService(Context context) {
        this.context = context;
        createClient();
    }

    /**
     * Cancels running requests and then builds a fresh client, so every header added earlier is
     * dropped and must be set again; exceptions are printed and ignored.
     */
    public void cancelRequests() {
        if (client != null) {
            try {
                client.cancelAllRequests(true);
                createClient();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Assigns the new client to the field as well as returning it.
     */
    private AsyncHttpClient createClient() {
        client = new AsyncHttpClient();
        client.removeAllHeaders();
        client.setConnectTimeout(25000);
        client.setTimeout(25000);
        client.setMaxRetriesAndTimeout(1, 25000);
        return client;
    }

    public void send(String url, String method, RequestParams params,
                     String userAgent, AuthHttpService.ResponseCallback callback) {
        if (!AppController.getInstance().isInternetAvailable()) {
            callback.onFailure(-86, null, null, null);
        } else {
            // A null or empty user agent leaves whatever User-Agent the client already has.
            if (userAgent!=null && !userAgent.isEmpty()) {
                client.addHeader("User-Agent", "" + userAgent);
            }
            // Only POST, compared without regard to case, posts; every other method is sent as
            // GET.
            if (method.equalsIgnoreCase("POST")) {
                post(url, params, callback);
            } else {
                get(url, params, callback);
            }
        }
    }

    public void post(String url, RequestParams params, AuthHttpService.ResponseCallback callback) {
        if (!AppController.getInstance().isInternetAvailable()) {
            callback.onFailure(-86, null, null, null);
        } else {
            client.post(url, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    callback.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    callback.onSuccess(statusCode, headers, responseString);
                }
            });
        }
    }

    public void get(String url, RequestParams params, AuthHttpService.ResponseCallback callback) {
        if (!AppController.getInstance().isInternetAvailable()) {
            callback.onFailure(-86, null, null, null);
        } else {
            client.get(url, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    callback.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Trims the GET body before delivery, whereas post passes it unchanged.
                    responseString = responseString != null ? responseString.trim() : responseString;
                    callback.onSuccess(statusCode, headers, responseString);
                }
            });
        }
    }

    public void addHeader(String header, String value) {
        // Recreates the client if it is missing before adding the header.
        if (client==null) {
            client = createClient();
        }
        client.addHeader(header, value);
    }
}
