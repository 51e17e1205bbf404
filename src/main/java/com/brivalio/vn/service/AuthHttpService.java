/*
 * Sends GET and POST requests through one shared AsyncHttpClient that carries device-describing
 * headers, and adds a signed parameter set plus the current user session to every call. The
 * constructor builds the client, and send picks POST or GET. Both paths check connectivity, then
 * run buildParams, which also rewrites the Authorization header on the shared client before the
 * request is issued. Results reach the caller through ResponseCallback, either from the library's
 * handler or directly with code -86 and null arguments when no connection is available.
 */
package com.brivalio.vn.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.util.CryptoUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class AuthHttpService {

    private AsyncHttpClient client;
    private Context context;

    public AuthHttpService(Context context) {
        this.context = context;
        createClient();
    }

    /**
     * Cancels running requests, interrupting them if needed, but keeps the same client and its
     * headers; any exception from the library is printed and ignored.
     */
    public void cancelRequests() {
        if (client != null) {
            try {
                client.cancelAllRequests(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private AsyncHttpClient createClient() {
        client = new AsyncHttpClient();
        client.removeAllHeaders();
        client.setConnectTimeout(20000);
        client.setTimeout(20000);
        client.setMaxRetriesAndTimeout(1, 20000);

        // Stays 1 if the package lookup fails.
        int versionCode = 1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String deviceImei = AppController.getInstance().getDeviceImei(context);
        String deviceName = AppController.getInstance().getDeviceModel();

        // Each value is prefixed with an empty string, so a null value is sent as the text "null".
        client.addHeader("Device-Id", "" + AppController.getInstance().getAndroidId());
        client.addHeader("Accept-Content", "application/json");
        client.addHeader("User-Agent", "" + System.getProperty ("http.agent"));
        client.addHeader("Package-Name", "" + context.getPackageName());
        client.addHeader("Version-Code", "" + versionCode);
        client.addHeader("Device-Name", "" + deviceName);
        client.addHeader("Serial-Number", "" +deviceImei);
        client.addHeader("Manufacturer", "" + Build.MANUFACTURER);
        client.addHeader("Unique-Device-Id", "" + CryptoUtils.getDeviceHash(context));
        // Booleans are sent as the strings true or false; Is-Phone is the negation of isTablet.
        client.addHeader("Is-Bluestack", "" + AppController.getInstance().getSettingsStore().isBluestacks());
        client.addHeader("Is-NoxApp", "" + AppController.getInstance().getSettingsStore().isNoxApp());
        client.addHeader("Is-Phone", "" + !AppController.getInstance().isTablet(context));
        return client;
    }

    /**
     * Any method other than POST, compared without regard to case, is sent as GET; for example
     * "post" posts while "PUT" becomes a GET.
     */
    public void send(String url, String method, RequestParams params, ResponseCallback callback) {
        if (!AppController.getInstance().isInternetAvailable()) {
            callback.onFailure(-86, null, null, null);
        } else {
            if (method.equalsIgnoreCase("POST")) {
                post(url, params, callback);
            } else {
                get(url, params, callback);
            }
        }
    }

    public void post(String url, RequestParams params, final ResponseCallback callback) {
        if (!AppController.getInstance().isInternetAvailable()) {
            callback.onFailure(-86, null, null, null);
        } else {
            // The POST response body is handed on untrimmed, unlike in get.
            client.post(url, buildParams(params), new TextHttpResponseHandler() {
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

    public void get(String url, RequestParams params, final ResponseCallback callback) {
        if (!AppController.getInstance().isInternetAvailable()) {
            callback.onFailure(-86, null, null, null);
        } else {
            client.get(url, buildParams(params), new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    callback.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Trims surrounding whitespace before handing the body on; a null body stays
                    // null.
                    responseString = responseString != null ? responseString.trim() : responseString;
                    callback.onSuccess(statusCode, headers, responseString);
                }
            });
        }
    }

    /**
     * Augments the caller's params, starting with CryptoUtils.addSignedParams; the object it
     * returns is the one filled and returned here. Then come the static salt, the stored IP
     * address and the package name. A logged-in session adds its id, email, base64-encoded
     * password, VIP flag and token, while with no session only an empty user_email is sent. The
     * method also refreshes the Authorization header, so it must run before each request is
     * issued.
     */
    private RequestParams buildParams(RequestParams params) {
        params = CryptoUtils.addSignedParams(params);
        params.put("private_key", "" + CryptoUtils.getStaticSalt());
        params.put("ip", ""+AppController.getInstance().getSettingsStore().getIpAddress());
        params.put("package_name", "" + context.getPackageName());

        ChannelProgram channelProgram = AppController.getInstance().getCurrentSession();
        if (channelProgram == null) {
            params.put("user_email", "");
        } else {
            params.put("user_id", "" + channelProgram.getId());
            params.put("user_email", "" + channelProgram.getEmail());
            params.put("user_password", "" + CryptoUtils.base64Encode(channelProgram.getPassword()));
            params.put("user_is_vip_user", "" + channelProgram.isVipUser());
            params.put("user_token", "" + channelProgram.getToken());
        }
        if (client != null) {
            //Authorization header
            String deviceModel = AppController.getInstance().getDeviceModel();
            String base64Key = AppController.getInstance().getSettingsStore().getAuthKey();
            // Without a stored auth key, the key part falls back to base64 of the MD5 of the
            // device model.
            if (base64Key==null || base64Key.isEmpty()) {
                base64Key = CryptoUtils.base64Encode(CryptoUtils.md5(deviceModel));
            }
            // The header value is the key part followed by base64 of the MD5 of
            // CryptoUtils.requestTime, so it changes whenever that time value changes.
            String timestamp = CryptoUtils.base64Encode(CryptoUtils.md5(""+CryptoUtils.requestTime));
            String auth = base64Key + timestamp;
            // Removing first leaves exactly one Authorization value on the shared client for this
            // request.
            client.removeHeader("Authorization");
            client.addHeader("Authorization", auth + "");
        }
        return params;
    }

    /**
     * Receives the outcome of a request; PlainHttpService uses the same interface.
     */
    public interface ResponseCallback {
        void onSuccess(int statusCode, Header[] headers, String responseString);
        void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);
    }
}
