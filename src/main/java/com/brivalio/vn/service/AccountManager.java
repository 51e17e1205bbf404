package com.brivalio.vn.service;

import android.content.Context;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.StatusCallback;
import com.brivalio.vn.model.AppSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * The vtvplay= client: logs the config's vtvPlayUser in at the link resolver (the config's
 * changeContentUrl), then asks it for a channel's link with basic authentication. As
 * AsyncHttpService, a failure is reported through onFailure.
 */
public class AccountManager {

    public static boolean loggedIn = false;
    private AsyncHttpService service;

    public AccountManager(Context context) {
        service = new AsyncHttpService(context);
    }

    public void login(final StatusCallback callback) {
        AppSettings user = AppController.getInstance().getSettingsStore().getVtvPlayConfig();
        RequestParams params = new RequestParams();
        params.put("siteType", "vtvplay");
        params.put("email", user.getEmail());
        params.put("password", user.getPassword());
        service.clientWithDefaultAgent();
        service.post(AppController.getInstance().getSettingsStore().getServerUrl(), params,
                new StatusCallback() {
                    @Override
                    public void onFailure() {
                        callback.onFailure();
                    }

                    @Override
                    public void onResult(boolean status, String message) {
                        loggedIn = true;
                        callback.onResult(status, message);
                    }
                });
    }

    public void fetchWithBasicAuth(String channel, StatusCallback callback) {
        AppSettings user = AppController.getInstance().getSettingsStore().getVtvPlayConfig();
        AsyncHttpClient client = service.clientWithDefaultAgent();
        if (user != null) {
            client.setBasicAuth(user.getEmail(), user.getPassword());
        }
        RequestParams params = new RequestParams();
        params.put("siteType", "vtvplay");
        params.put("channel", channel);
        service.get(AppController.getInstance().getSettingsStore().getServerUrl(), params, callback);
    }

    public void logout() {
        loggedIn = false;
        service.clientWithDefaultAgent().cancelAllRequests(true);
    }
}
