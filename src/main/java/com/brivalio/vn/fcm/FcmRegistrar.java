/*
 * Registers this device's Firebase messaging token with the app's server and caches it in the
 * "fcm" preferences. register checks Google Play services, only clears the first-open flag on the
 * very first launch, and on later launches reuses a cached token only if it was saved under the
 * current app version code. Otherwise fetchToken asks Firebase for a token and sendTokenToServer
 * posts it. The token is cached through storeRegistrationId only when the server replies "1", so
 * any other reply or a failure leaves the cache empty and the next register call tries again.
 */
package com.brivalio.vn.fcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.util.CryptoUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class FcmRegistrar {

    private Context context;
    /**
     * Last token read from the cache or fetched; the server callback caches this field's value as
     * it stands when the response arrives.
     */
    private String registrationToken;

    public FcmRegistrar(Context context) {
        this.context = context;
    }

    /**
     * The first call on a fresh install only flips "is_first_open_app" to false, so token work
     * starts from the second call on. An empty or outdated cache leads to a fetch, while a valid
     * cache ends the call with nothing sent.
     */
    public void register() {
        if (isPlayServicesAvailable()) {
            SharedPreferences preferences = getPreferences(context);
            boolean isFirstOpenApp = preferences.getBoolean("is_first_open_app", true);
            if (isFirstOpenApp) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("is_first_open_app", false);
                editor.apply();
            } else {
                registrationToken = getStoredRegistrationId(context);
                if (registrationToken == null || registrationToken.isEmpty())
                    fetchToken();
            }
        }
    }

    /**
     * Any result other than ConnectionResult.SUCCESS, such as missing or outdated services, gives
     * false, and register then does nothing.
     */
    public boolean isPlayServicesAvailable() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return (resultCode == ConnectionResult.SUCCESS);
    }

    private void storeRegistrationId(Context context, String registrationId) {
        final SharedPreferences preferences = getPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registration_id", registrationId);
        // The version code saved next to the token lets getStoredRegistrationId drop the token
        // after an app update.
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    public void clearRegistrationId(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Putting null removes the key, so getStoredRegistrationId returns null and the next
        // register call fetches again.
        editor.putString("registration_id", null);
        editor.apply();
    }

    private String getStoredRegistrationId(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        String registrationId = preferences.getString("registration_id", null);
        if (registrationId == null || registrationId.trim().isEmpty()) {
            return null;
        }
        // Integer.MIN_VALUE as the default makes a token saved without a version count as stale.
        // Example: saved version 5 and installed version 6 give null, which forces a refetch.
        int oldVersion = preferences.getInt("appVersion", Integer.MIN_VALUE);
        int newVersion = getAppVersion(context);
        if (oldVersion != newVersion) {
            return null;
        }
        return registrationId;
    }

    @SuppressLint("NewApi")
    private void fetchToken() {
        // getToken returns null while Firebase has not generated a token yet; the call then ends,
        // and a later token refresh in MyFirebaseInstanceIDService starts over.
        registrationToken = FirebaseInstanceId.getInstance().getToken();
        if (registrationToken == null || registrationToken.isEmpty()) return;
        sendTokenToServer();
    }

    private int getAppVersion(Context context) {
        // 1 is the fallback when the package lookup fails, so the cache check still has a value to
        // compare.
        int versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("fcm", Context.MODE_PRIVATE);
    }

    private void sendTokenToServer() {
        String url = AppController.getInstance().buildApiUrl("=Y2YtJ0b4ViMGJXZnl2c0Vmc");
        RequestParams requestParams = new RequestParams();
        // Concatenating with "" hands the request a String; a null value would become the text
        // "null".
        requestParams.put("fcmToken", "" + registrationToken);
        requestParams.put("appUniqueDeviceId", "" + CryptoUtils.getDeviceHash(context));
        AuthHttpService httpService = new AuthHttpService(context);
        httpService.post(url, requestParams, new AuthHttpService.ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                // Only a body that parses as the integer 1 caches the token; "0", other text or an
                // empty body leave the cache unchanged.
                if (res == null || res.isEmpty()) {
                    return;
                }
                int result = -1;
                try {
                    result = Integer.parseInt(res);
                    // the server answers "1" once the token is registered
                    if (result == 1) {
                        storeRegistrationId(context, FcmRegistrar.this.registrationToken);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
