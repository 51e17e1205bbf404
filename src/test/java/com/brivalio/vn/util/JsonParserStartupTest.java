/*
 * Runs the API's startup reply through JsonParser in the splash screen's order and checks where
 * each part lands in AppController and its settings store. startUpData posts the startup request
 * through AuthHttpService and pumps the main looper until a callback records the body. It then
 * returns the reply's data object, which the tests pass to the parsers. The server is started
 * before each test and stopped after it.
 */
package com.brivalio.vn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Category;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.stub.ApiStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.msebera.android.httpclient.Header;

@RunWith(RobolectricTestRunner.class)
public class JsonParserStartupTest {
    private ApiStubServer server;

    @Before
    public void startStub() throws Exception {
        server = ApiStubServer.start();
    }

    @After
    public void stopStub() {
        server.stop();
    }

    // SplashActivity's request; its reply's data, which its startMainScreen parses
    private JSONObject startUpData() throws Exception {
        // On failure the body becomes a string that is not JSON, so the JSONObject constructor
        // below throws and fails the test.
        final String[] body = new String[1];
        // The endpoint is passed in the encoded form that buildApiUrl takes.
        new AuthHttpService(RuntimeEnvironment.getApplication()).post(AppController.getInstance().buildApiUrl("==QYuRmcvlGZi9Ge"), null,
                new AuthHttpService.ResponseCallback() {
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        body[0] = response;
                    }

                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        body[0] = "failed: " + statusCode;
                    }
                });
        for (long end = System.currentTimeMillis() + 10000; body[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        return JsonParser.getObject(new JSONObject(body[0]), "data");
    }

    @Test
    public void theStartUpConfigLandsWhereTheScreensReadIt() throws Exception {
        AppController app = AppController.getInstance();
        app.setDataLoaded(false);
        JSONObject data = startUpData();
        assertEquals(1, JsonParser.parseAppVersion(data).getVersionCode());
        // saveEncryptKey runs before the channel parse, as at startup. The channel links below are
        // read back through CryptoUtils.decryptField.
        JsonParser.saveEncryptKey(data);
        JsonParser.parseCategories(data);
        JsonParser.parseChannels(data);
        JsonParser.parseAppConfig(data);

        List<String> titles = new ArrayList<String>();
        for (Category category : app.getCategories()) {
            titles.add(category.getTitle());
        }
        assertEquals(Arrays.asList("News", "Sports", "Kids"), titles); // the 18+ category waits for its password
        List<String> links = new ArrayList<String>();
        // Each group-1 channel has a comma-separated server list, and decrypting shows both lists
        // in order.
        for (Channel channel : app.getChannelsByGroup(1)) {
            links.add(CryptoUtils.decryptField(channel.getServers()));
        }
        String stub = server.url();
        assertEquals(Arrays.asList(stub + "/media/news-one.ts," + stub + "/media/news-one-b.ts",
                stub + "/media/missing.ts," + stub + "/media/news-two.ts"), links);
        // Four channels in total across all groups.
        assertEquals(4, app.getChannels().size());

        // The config section fills the settings store (feedback address, share and top-up URLs,
        // default channel id) and sets the ad type and site list on AppController.
        UserSession settings = app.getSettingsStore();
        assertEquals("feedback@brivalio.test", settings.getFeedbackEmail());
        assertEquals(stub + "/share", settings.getShareUrl());
        assertEquals(11, settings.getDefaultChannelId());
        assertEquals(stub + "/topup-info", app.getSettingsStore().getTopupUrl());
        assertEquals(1, app.getAdType());
        assertEquals("Lottery", app.getSiteList().get(1).getTitle());
    }

    @Test
    public void aGetLinkTV24EntryWithoutParamsStillParsesTheConfig() throws Exception {
        // A getLinkTV24 value with a pattern but no params must not stop parseAppConfig: it still
        // returns true and still parses the entries that follow.
        server.data().getJSONObject("config").put("getLinkTV24", "{\"pattern\": \"file: '(.*?)'\"}");
        assertTrue(JsonParser.parseAppConfig(startUpData()));
        assertEquals("Lottery", AppController.getInstance().getSiteList().get(1).getTitle()); // parsed after it
    }
}
