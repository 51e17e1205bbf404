/*
 * On token refresh, drops the cached token and reruns register, which fetches and sends the new
 * token unless this is the first app launch.
 */
package com.brivalio.vn.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        try {
            FcmRegistrar fcmRegistrar = new FcmRegistrar(this);
            fcmRegistrar.clearRegistrationId(this);
            fcmRegistrar.register();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
