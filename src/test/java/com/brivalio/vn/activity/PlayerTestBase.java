/*
 * Each test that extends this class gets a fresh stub server before it runs, with the static login
 * flags cleared, and the stub is stopped after it. Setup posts to the config endpoint, waits on
 * the main looper for the callback, then feeds the reply's data object through the JsonParser
 * steps in a fixed order, so channels and app settings are in AppController before any test code
 * runs. launch, channel and waitFor are the helpers that the player, film and settings tests build
 * on.
 */
package com.brivalio.vn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.service.AccountManager;
import com.brivalio.vn.service.ApiClient2;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.service.LoginClient;
import com.brivalio.vn.stub.ApiStubServer;
import com.brivalio.vn.util.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertTrue;

// The players' tests: the stub server, the start-up config parsed as SplashActivity parses it, and waiting on the main looper.
public abstract class PlayerTestBase {
    protected ApiStubServer server;

    @Before
    public void startStubAndLoadConfig() throws Exception {
        server = ApiStubServer.start();
        ApiClient2.authorized = LoginClient.loggedIn = AccountManager.loggedIn = false; // provider sessions of an earlier test
        // A one-element array lets the anonymous callback hand back the reply; null means no
        // answer yet.
        final String[] body = new String[1];
        new AuthHttpService(RuntimeEnvironment.getApplication()).post(AppController.getInstance().buildApiUrl("==QYuRmcvlGZi9Ge"), null,
                new AuthHttpService.ResponseCallback() {
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        body[0] = response;
                    }

                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        // A failed request becomes an empty object so the wait below still ends.
                        body[0] = "{}";
                    }
                });
        waitFor(() -> body[0] != null);
        JSONObject data = JsonParser.getObject(new JSONObject(body[0]), "data");
        JsonParser.saveEncryptKey(data);
        JsonParser.parseCategories(data);
        JsonParser.parseChannels(data);
        JsonParser.parseAppConfig(data);
    }

    @After
    public void stopStub() {
        server.stop();
    }

    /**
     * Looks the title up by exact name and throws an AssertionError naming it when no config
     * channel matches.
     */
    protected static Channel channel(String title) {
        for (Channel channel : AppController.getInstance().getChannels()) {
            if (channel.getName().equals(title)) {
                return channel;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Adds the category_type extra on every launch; setup() takes the activity through create,
     * start and resume.
     */
    protected static <T extends Activity> T launch(Class<T> player, String key, Parcelable item, int categoryType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), player).putExtra(key, item).putExtra("category_type", categoryType);
        return Robolectric.buildActivity(player, intent).setup().get();
    }

    // Runs the main looper (its clock moving on) until the condition holds, for at most 10 s.
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round; each round moves the looper clock on by 20
        // ms and sleeps 20 ms of real time so background threads such as the stub server can
        // answer, and the assertion fails once 10 s of wall-clock time have passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
