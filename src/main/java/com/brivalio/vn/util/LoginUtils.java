/*
 * Keeps the saved login in the "prefs_login" preferences and sends login requests. saveLogin
 * stores the email together with the password encoded by encodeBase64, loadPassword decodes the
 * stored value through CryptoUtils, and login posts the credentials with device details and passes
 * the server's answer to the caller's callback.
 */
package com.brivalio.vn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.service.AuthHttpService;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class LoginUtils {

    /**
     * Returns null for null input or on failure. Base64.DEFAULT adds line breaks, including one at
     * the end, so "abc" encodes to "YWJj" followed by a newline.
     */
    public static String encodeBase64(String str) {
        String encoded = null;
        try {
            if (str != null) {
                encoded = new String(Base64.encode(str.getBytes(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public static void saveLogin(Context context, String email, String password) {
        SharedPreferences prefsLogin = context.getSharedPreferences("prefs_login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsLogin.edit();
        editor.putString("email", email);
        editor.putString("password", encodeBase64(password));
        editor.apply();
    }

    public static String loadPassword(Context context) {
        SharedPreferences prefsLogin = context.getSharedPreferences("prefs_login", Context.MODE_PRIVATE);
        // A missing password is read as "", which is then passed to CryptoUtils.base64Decode.
        String password = prefsLogin.getString("password", "");
        return CryptoUtils.base64Decode(password);
    }

    public static void login(Context context, String email, String password, final AuthHttpService.ResponseCallback callback) {
        String deviceSerialNumber = AppController.getInstance().getDeviceImei(context);
        AuthHttpService httpService = new AuthHttpService(context);
        RequestParams params = new RequestParams();
        params.put("email", ""+email);
        // Here the password goes through CryptoUtils.base64Encode, not through this class's
        // encodeBase64.
        params.put("password", ""+CryptoUtils.base64Encode(password));
        params.put("device_serial_number", ""+deviceSerialNumber);
        params.put("device_manufacturer", ""+ Build.MANUFACTURER);
        String url = AppController.getInstance().buildApiUrl("=w2bnlmb");
        httpService.post(url, params, new AuthHttpService.ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
                // A null callback is allowed; the response is then dropped.
                if (callback != null)
                    callback.onFailure(statusCode, headers, res, e);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                if (callback != null)
                    callback.onSuccess(statusCode, headers, res);
            }
        });
    }


}
