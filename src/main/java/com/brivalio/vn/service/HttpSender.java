/*
 * Each call takes one of three request paths: a JSON body posted directly through an
 * AsyncHttpClient that AsyncHttpService supplies, or a form POST or GET handed to AsyncHttpService
 * itself. The client from the latest send stays in a field so that cancel can stop its requests.
 * Results reach the StatusCallback as onResult or onFailure.
 */
package com.brivalio.vn.service;

import android.content.Context;

import com.brivalio.vn.callback.StatusCallback;
import com.brivalio.vn.model.Banner2;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Sends the request that a type 4 link list entry describes (GET or POST, form or JSON body, extra
 * headers). As AsyncHttpService, a failure is reported through onFailure.
 */
public class HttpSender {

    private Context context;
    private AsyncHttpService service;
    private AsyncHttpClient client;

    public HttpSender(Context context) {
        this.context = context;
        service = new AsyncHttpService(context);
    }

    public void send(boolean postMethod, String url, RequestParams params, ArrayList<Banner2> headers,
                     boolean jsonPostType, String jsonPostData, final StatusCallback callback) {
        // A new client is fetched on every send and replaces the one that cancel acts on.
        client = service.clientWithDefaultAgent();
        // A null header list adds nothing, and each entry becomes one header from its key and
        // value.
        if (headers != null) {
            for (Banner2 header : headers) {
                client.addHeader(header.getKey(), header.getValue());
            }
        }
        // jsonPostType takes priority over postMethod, so a JSON request is always a POST and
        // ignores params.
        if (jsonPostType) {
            // A null jsonPostData is sent as an empty body, so the request still goes out.
            StringEntity entity = new StringEntity(jsonPostData == null ? "" : jsonPostData, "UTF-8");
            client.post(context, url, entity, "application/json", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    callback.onFailure();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    callback.onResult(true, responseString);
                }
            });
        } else if (postMethod) {
            service.post(url, params, callback);
        } else {
            service.get(url, params, callback);
        }
    }

    /**
     * Before the first send, client is null and cancel does nothing.
     */
    public void cancel() {
        if (client != null) {
            client.cancelAllRequests(true);
        }
    }
}
