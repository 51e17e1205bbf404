package com.brivalio.vn.fcm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivalio.vn.stub.ApiStubServer;
import com.brivalio.vn.util.CryptoUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ApiStubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStub() throws Exception {
        server = ApiStubServer.start();
    }

    @After
    public void stopStub() {
        server.stop();
    }

    @Test
    public void aRefreshedTokenIsRegisteredWithTheApiAndStored() throws Exception {
        FirebaseInstanceId.getInstance().setToken("push-token-1");
        new FcmRegistrar(context).register(); // the home screen's first start
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);

        SharedPreferences fcm = context.getSharedPreferences("fcm", Context.MODE_PRIVATE);
        for (long end = System.currentTimeMillis() + 10000; fcm.getString("registration_id", null) == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals("push-token-1", fcm.getString("registration_id", null));
        assertEquals("push-token-1", server.data().getJSONObject("tokens").getString(CryptoUtils.getDeviceHash(context)));
    }
}
