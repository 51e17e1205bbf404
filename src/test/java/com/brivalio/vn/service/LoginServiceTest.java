/*
 * Checks LoginService's results and side effects, and HttpClient's handling of broken replies,
 * against an API server started before each test and stopped after it. logIn starts a login and
 * pumps the main looper until a callback fires. It returns the code given to onSuccess, or the
 * negated code given to onFailure, so a failure such as -200 differs from codes reported as
 * success. The session is read from AppController and the stored email from the prefs_login
 * preferences.
 */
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
        // A one-element array lets the anonymous callback hand the code back. It stays null until
        // a callback runs.
        final Integer[] code = new Integer[1];
        new LoginService(context, email, password, new AuthHttpService.ResponseCallback() {
            public void onSuccess(int statusCode, Header[] headers, String response) {
                code[0] = statusCode;
            }

            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                code[0] = -statusCode;
            }
        });
        // Callbacks arrive on the main looper, so it is idled every 20 ms for up to ten seconds.
        // If none arrives, unboxing the null code throws.
        for (long end = System.currentTimeMillis() + 10000; code[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return code[0];
    }

    @Test
    public void aStoredAccountLogsIn() throws Exception {
        // A known account gives 1, and the session's name and token come from the server's reply.
        assertEquals(1, logIn("viewer@brivalio.test", "secret123"));
        ChannelProgram session = AppController.getInstance().getCurrentSession();
        assertEquals("Stub Viewer", session.getFullName());
        assertEquals("token-viewer-1", session.getToken());
        assertEquals("viewer@brivalio.test", context.getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("email", null));
    }

    @Test
    public void aWrongPasswordIsRefusedAndForgotten() throws Exception {
        // A successful login first stores the email. The wrong password must then clear the
        // session and set that stored email to an empty string.
        logIn("viewer@brivalio.test", "secret123");
        assertEquals(0, logIn("viewer@brivalio.test", "secret124"));
        assertNull(AppController.getInstance().getCurrentSession());
        assertEquals("", context.getSharedPreferences("prefs_login", Context.MODE_PRIVATE).getString("email", null));
    }

    @Test
    public void aLoginAnswerThatIsNotJsonIsReportedAsAFailure() throws Exception {
        // An HTML login reply cannot be parsed, so a 200 response must reach onFailure, giving
        // -200.
        server.data().put("loginReply", "<html>Service unavailable</html>");
        assertEquals(-200, logIn("viewer@brivalio.test", "secret123"));
        assertNull(AppController.getInstance().getCurrentSession());
    }

    // HttpClient, which the screens' requests go through
    @Test
    public void aReplyCutOffOrStalledIsAFailureNotASuccess() throws Exception {
        // The site serves two connections. The first gets a 200 header and one chunk, then is
        // closed without the final zero-length chunk. The second is accepted and never answered.
        try (ServerSocket site = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    try (Socket cut = site.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(cut.getInputStream()));
                        // Reads up to the blank line that ends the request headers before
                        // replying.
                        while (!request.readLine().isEmpty()) { }
                        cut.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
                    }
                    site.accept(); // this one never answers
                } catch (Exception closed) {
                }
            }).start();
            String url = "http://" + site.getInetAddress().getHostAddress() + ":" + site.getLocalPort() + "/";
            // Both the cut reply and the stalled one must yield code 102, not 200. The second
            // request runs on another thread with a 40-second limit, so a client that waited
            // forever would fail the test rather than hang it.
            assertEquals(102, new HttpClient().request(url, "GET", null).getCode());
            assertEquals(102, (int) Executors.newSingleThreadExecutor()
                    .submit(() -> new HttpClient().request(url, "GET", null).getCode()).get(40, TimeUnit.SECONDS));
        }
    }
}
