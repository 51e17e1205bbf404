package com.brivalio.vn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.stub.ApiStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cz.msebera.android.httpclient.Header;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {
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

    private int logIn(String email, String password) throws Exception {
        final Integer[] code = new Integer[1];
        new LoginService(context, email, password, new AuthHttpService.ResponseCallback() {
            public void onSuccess2(int statusCode, Header[] headers, String response) {
                code[0] = statusCode;
            }

            public void onFailure2(int statusCode, Header[] headers, String response, Throwable throwable) {
                code[0] = -statusCode;
            }
        });
        for (long end = System.currentTimeMillis() + 10000; code[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return code[0];
    }

    @Test
    public void aStoredAccountLogsIn() throws Exception {
        assertEquals(1, logIn("viewer@brivalio.test", "secret123"));
        ChannelProgram session = AppController.getInstance().getCurrentSession();
        assertEquals("Stub Viewer", session.getFullName());
        assertEquals("token-viewer-1", session.getToken());
        assertEquals("viewer@brivalio.test", context.getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("email", null));
    }

    @Test
    public void aWrongPasswordIsRefusedAndForgotten() throws Exception {
        logIn("viewer@brivalio.test", "secret123");
        assertEquals(0, logIn("viewer@brivalio.test", "secret124"));
        assertNull(AppController.getInstance().getCurrentSession());
        assertEquals("", context.getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("email", null));
    }

    @Test
    public void aLoginAnswerThatIsNotJsonIsReportedAsAFailure() throws Exception {
        server.data().put("loginReply", "<html>Service unavailable</html>");
        assertEquals(-200, logIn("viewer@brivalio.test", "secret123"));
        assertNull(AppController.getInstance().getCurrentSession());
    }
}
