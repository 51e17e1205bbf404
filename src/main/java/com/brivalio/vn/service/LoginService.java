/*
 * Starts a login as soon as it is constructed and reports the outcome through an
 * AuthHttpService.ResponseCallback. With no internet it fails at once with 108; otherwise
 * LoginUtils.login sends the credentials and a non-empty reply is parsed as JSON. The parse
 * updates the current session in AppController and the login saved through LoginUtils. Code 1
 * stores a ChannelProgram session and the credentials, and any other code clears both. A malformed
 * reply clears the session only.
 */
package com.brivalio.vn.service;

import android.content.Context;

import com.brivalio.vn.R;
import com.brivalio.vn.service.AuthHttpService.ResponseCallback;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.LoginUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {

    private Context context;

    /**
     * The constructor does all the work, so the instance is not needed afterwards; the callback
     * may be null, in which case results are only stored.
     */
    public LoginService(Context context, final String username, final String password, final ResponseCallback callback) {
        this.context = context;
        requestLogin(username, password, callback);
    }

    private void requestLogin(final String username, final String password, final ResponseCallback callback) {
        final AppController appController = AppController.getInstance();
        if (!appController.isInternetAvailable()) {
            if (callback != null) {
                // Fails without sending a request: status 108, null headers and throwable, and the
                // localized network error text as the body.
                callback.onFailure(108, null, context.getString(R.string.txt_check_error_network), null);
            }
        } else {
            LoginUtils.login(context, username, password, new ResponseCallback() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (callback != null) {
                        // Transport failures are passed on unchanged and leave the session and the
                        // saved login as they were.
                        callback.onFailure(statusCode, headers, responseString, throwable);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // An empty body clears the session but is still reported through onSuccess,
                    // so callers must check the body themselves.
                    if (responseString == null || responseString.trim().isEmpty()) {
                        AppController.getInstance().setCurrentSession(null);
                        if (callback != null) {
                            callback.onSuccess(statusCode, headers, responseString);
                        }
                    } else {
                        handleResponse(statusCode, responseString, username, password, callback);
                    }
                }
            });
        }
    }

    /**
     * onSuccess here carries the server's "code", not the HTTP status. A code of 1 means logged
     * in and anything else means rejected, so callers must check it.
     */
    private void handleResponse(int statusCode, String responseString, String username, String password, ResponseCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            final int code = JsonParser.getIntOrZero(jsonObject, "code");
            final String message = JsonParser.getStringOrNull(jsonObject, "message");

            if (code != 1) {
                AppController.getInstance().setCurrentSession(null);
                // Blanks the stored username and password so the rejected credentials are not
                // kept.
                LoginUtils.saveLogin(context, "", "");
                if (callback != null) {
                    callback.onSuccess(code, null, responseString);
                }
            } else {
                // Each field is read on its own; the username and password put into the session
                // are the ones passed in, not values from the reply.
                final int id = JsonParser.getIntOrZero(jsonObject, "id");
                final String deviceName = JsonParser.getStringOrNull(jsonObject, "device_name");
                final String phone = JsonParser.getStringOrNull(jsonObject, "phone");
                final String fullName = JsonParser.getStringOrNull(jsonObject, "full_name");
                final boolean isVip = JsonParser.getBooleanOrFalse(jsonObject, "is_vip_user");
                final String endVipDate = JsonParser.getStringOrNull(jsonObject, "end_vip_date");
                final String token = JsonParser.getStringOrNull(jsonObject, "user_token");
                final ChannelProgram currentSession = new ChannelProgram(id, fullName, phone, username, password, deviceName, isVip, endVipDate, token);
                AppController.getInstance().setCurrentSession(currentSession);
                // Credentials are saved only after the server returned code 1, so the saved login
                // is always the one the server accepted.
                LoginUtils.saveLogin(context, username, password);
                if (callback != null) {
                    callback.onSuccess(code, null, responseString);
                }
            }

        } catch (JSONException ex) {
            // Malformed JSON clears the session and is reported as a failure.
            ex.printStackTrace();
            AppController.getInstance().setCurrentSession(null);
            if (callback != null) {
                callback.onFailure(statusCode, null, responseString, ex);
            }
        } catch (Exception ex) {
            // Any other exception, for example from JsonParser or the ChannelProgram constructor,
            // is handled like bad JSON; neither error path touches the saved login.
            ex.printStackTrace();
            AppController.getInstance().setCurrentSession(null);
            if (callback != null) {
                callback.onFailure(statusCode, null, responseString, ex);
            }
        }
    }

}
