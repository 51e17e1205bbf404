package com.brivalio.vn.service;

import android.content.Context;
import android.os.AsyncTask;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.StatusCallback;
import com.brivalio.vn.model.Account2;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * The hplus= client of vip_ channels: logs the config's hplusUser in at its loginUrl, so that the
 * session cookie goes with the page requests that follow (made as HttpClient's, with a user
 * agent; the process keeps its cookies from here on if no player did). A failed login is reported
 * through onFailure.
 */
public class LoginClient extends HttpClient {

    public static boolean loggedIn = false;
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void login(final StatusCallback callback) {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        }
        final Account2 user = AppController.getInstance().getSettingsStore().getHplusUser();
        new ForegroundAsyncTask<Void, ServerResponse>(false, context) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                List<RequestParam> form = new ArrayList<RequestParam>();
                form.add(new RequestParam("username", user.getUserName()));
                form.add(new RequestParam("password", user.getPassword()));
                return requestWithUserAgent(user.getLoginUrl(), "POST", form, user.getUserAgent());
            }

            @Override
            protected void onResult(ServerResponse response) {
                if (response != null && response.getCode() == 100) {
                    loggedIn = true;
                    callback.onResult(true, response.getBody());
                } else {
                    callback.onFailure();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
