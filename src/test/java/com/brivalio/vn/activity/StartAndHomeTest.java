/*
 * Robolectric tests that drive the app from the splash screen to the home grid and its side
 * screens against a fresh ApiStubServer per test. Before starting the splash, tests change the
 * stub's JSON through server.data(), so each case decides what the app receives. Work the app
 * finishes later is awaited by loops that idle the main looper and sleep between rounds. After
 * each test the stub is stopped and the static Category2.adBlockDetected flag is reset, because a
 * static value would otherwise carry over into later tests.
 */
package com.brivalio.vn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Category2;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.stub.ApiStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

    /**
     * Replaced before every test, so changes a test makes to server.data() never reach the next
     * test.
     */
    private ApiStubServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiStubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // Reset here because interstitialsThatNeverLoadAreCountedAsBlockedAndReportedOnce sets
        // this static flag, and it lives for the whole test run.
        Category2.adBlockDetected = false;
    }

    // Runs the main looper until the activity starts another one, for at most 10 s.
    private static Intent nextScreen(Activity activity) throws InterruptedException {
        // 100 rounds with a 100 ms sleep give the 10 s limit, after which null is returned.
        for (int i = 0; i < 100; i++) {
            // Idling first lets posted callbacks, such as the one that starts the next screen, run
            // before the check.
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so each started intent is seen
            // only once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    private MainScreenActivity startHome() throws Exception {
        // setup() takes the splash through create, start and resume, which begins its start-up
        // work.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = nextScreen(splash);
        assertEquals(MainScreenActivity.class.getName(), home.getComponent().getClassName());
        // The home screen is built from the splash's own intent, so any extras the splash adds
        // reach it as they do in the app.
        return Robolectric.buildActivity(MainScreenActivity.class, home).setup().get();
    }

    @Test
    public void theStartReachesTheHomeGridWithTheStubsData() throws Exception {
        MainScreenActivity home = startHome();
        GridView grid = (GridView) home.findViewById(R.id.gridContent);
        // Ten tiles, one for each screen listed in eachTileOpensItsScreen.
        assertEquals(10, grid.getAdapter().getCount());
        // the adult category (id 9) and its channel stay out until it is shown in the settings
        assertEquals(3, AppController.getInstance().getCategories().size());
        assertEquals(4, AppController.getInstance().getChannels().size());
        // the home screen loads the playlist the players look vhtv2 names up in
        for (int i = 0; i < 50 && AppController.getInstance().getPlaylist().isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Playlist One", AppController.getInstance().getPlaylist().get(0).getName());
    }

    @Test
    public void aNewerVersionShowsTheUpdatePrompt() throws Exception {
        // The stub's appVersion is edited before the splash starts, so the version check reads
        // versionCode 2 and the in-app update URL.
        JSONObject version = server.data().getJSONObject("appVersion");
        version.put("versionCode", 2).put("title", "Version 2").put("updateInApp", true).put("url", "{stub}/media/update.apk");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls for up to 10 s until any dialog appears, and takes that dialog to be the update
        // prompt.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // While the prompt shows, the splash must not move on to the home screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("Version 2", ((TextView) prompt.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Update downloads the APK from the stub and hands it to the installer
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // nextScreen works for any started activity, so it also waits for the installer intent.
        Intent install = nextScreen(splash);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // through FileProvider, as the installer reads it from Android 7 on
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reads at most 100 bytes from the content URI, and expects exactly 22 of them, which is
        // the size of the file the stub serves.
        assertEquals(22, splash.getContentResolver().openInputStream(install.getData()).read(new byte[100]));
    }

    @Test
    public void anUpdateCutOffMidwayShowsAnErrorAndNoInstaller() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back when the update
        // URL is built.
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cut.createContext("/", exchange -> {
            // A length of 0 sends the body chunked with no set size. Throwing after 4096 bytes
            // breaks the connection partway through the download.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cut.start();
        server.data().getJSONObject("appVersion").put("versionCode", 2).put("updateInApp", true)
                .put("url", "http://127.0.0.1:" + cut.getAddress().getPort() + "/update.apk");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Starting from the prompt makes the loop below wait until a different AlertDialog, the
        // error, becomes the latest dialog.
        Dialog error = prompt;
        for (int i = 0; i < 100 && (error == prompt || !(error instanceof AlertDialog)); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            error = ShadowDialog.getLatestDialog();
        }
        // stop(0) shuts the second server down at once, before the asserts, so no request is left
        // waiting.
        cut.stop(0);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Only the "(300)" prefix is checked; the rest of the error text is not fixed here.
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().startsWith("(300)"));
    }

    @Test
    public void aRefusedConfigShowsTheServersMessageAndGoesNoFurther() throws Exception {
        // With configRefusal set, the stub refuses the config and sends this text, which the
        // dialog must show unchanged.
        server.data().put("configRefusal", "Under maintenance");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Under maintenance", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity()); // its Close ends the app (System.exit)
    }

    @Test
    public void inTvModeTheDefaultChannelOpensInTheChosenPlayer() throws Exception {
        // commit() writes the settings before the splash reads them. is_open_app_type false sends
        // the home screen straight to a channel, and PLAYERTYPE 2 is expected to open
        // PlayerActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_setting", Context.MODE_PRIVATE).edit()
                .putBoolean("is_open_app_type", false).putInt("PLAYERTYPE", 2).commit();
        MainScreenActivity home = startHome();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // News One is the channel the home screen opens by default with the stub's data.
        assertEquals("News One", ((Channel) player.getParcelableExtra("channel")).getName());
    }

    @Test
    public void anInstalledAdBlockerMustBeUninstalledBeforeAnythingOpens() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_setting", Context.MODE_PRIVATE).edit()
                .putBoolean("is_open_app_type", false).commit();
        PackageInfo adBlocker = new PackageInfo();
        adBlocker.packageName = "com.example.adblocker";
        // Registering the package with the shadow package manager makes the app see it as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(adBlocker);
        MainScreenActivity home = startHome();
        assertNull(shadowOf(home).getNextStartedActivity());
        AlertDialog prompt = null; // shown before the start-up ad
        // The start-up ad can be the latest dialog, so every shown dialog is scanned and the last
        // AlertDialog is kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) prompt = (AlertDialog) dialog;
        }
        assertEquals(home.getString(R.string.msg_uninstall_ads_app),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // compulsory: both its buttons leave the app (System.exit), so none is pressed here
        assertFalse(shadowOf(prompt).isCancelable());
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        MainScreenActivity home = startHome();
        GridView grid = (GridView) home.findViewById(R.id.gridContent);
        // Listed in tile order, so index i is the screen tile i must open; BaseCategoryActivity
        // serves three tiles.
        Class<?>[] screens = {TelevisionActivity.class, LiveActivity.class, BaseCategoryActivity.class, RadioActivity.class,
                BaseCategoryActivity.class, FilmActivity.class, BaseCategoryActivity.class, ReplayActivity.class,
                SiteActivity.class, UserLoginActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The view is null and both position and id are i, which is enough for the grid's item
            // click handler.
            grid.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void typedDigitsOpenTheTileOfThatNumber() throws Exception {
        MainScreenActivity home = startHome();
        // The digits 1 and then 0 build the number 10, shown in textSelectedChannel; tile 10 is
        // the tenth entry, UserLoginActivity.
        home.onKeyUp(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        home.onKeyUp(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        assertEquals("10", ((TextView) home.findViewById(R.id.textSelectedChannel)).getText().toString());
        Intent started = null; // after 1.5 s and the fade
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            // idleFor moves the looper clock ahead by 500 ms, so delayed runnables run; 50 rounds
            // give up to 25 s of looper time.
            shadowOf(home.getMainLooper()).idleFor(Duration.ofMillis(500));
            started = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(UserLoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theSideMenuSharesAndSendsFeedbackFromTheConfig() throws Exception {
        MainScreenActivity home = startHome();
        // The menu is opened first so its share and feedback items are reachable.
        home.findViewById(R.id.buttonMenu).performClick();
        home.findViewById(R.id.text_share).performClick();
        // The started intent is a chooser, and the real share intent is carried in its
        // EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url() + "/share", share.getStringExtra(Intent.EXTRA_TEXT));
        home.findViewById(R.id.textSendFeedback).performClick();
        Intent feedback = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@brivalio.test", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void interstitialsThatNeverLoadAreCountedAsBlockedAndReportedOnce() throws Exception {
        // enableCheckFull turns on the check that counts interstitials that never load.
        server.data().getJSONObject("config").getJSONObject("checkPreventAds").put("enableCheckFull", true);
        Intent intent = nextScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The controller is kept so the home screen can go through pause and resume cycles.
        ActivityController<MainScreenActivity> home = Robolectric.buildActivity(MainScreenActivity.class, intent).setup();
        // checkPreventAds: one count a second at most, blocked at the third
        for (int i = 0; i < 5 && !Category2.adBlockDetected; i++) {
            // Each round waits 1100 ms, longer than the one-second limit, so every resume can add
            // a count; 5 rounds leave room for the third count.
            Thread.sleep(1100);
            home.pause().resume();
        }
        assertTrue(Category2.adBlockDetected);
        // Waits up to 5 s until the settings store marks the ads check as verified, which follows
        // the report.
        for (int i = 0; i < 50 && !AppController.getInstance().getSettingsStore().getCheckAdsConfig().isVerified(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // A further pause and resume after verification must not send a second report.
        home.pause().resume();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // optInt gives 0 when the stub recorded no report, so exactly one report is required.
        assertEquals(1, server.data().optInt("adsReports"));
    }

    @Test
    public void theStartUpAdShows() throws Exception {
        startHome();
        // After startHome the start-up ad is the latest dialog; its image view is what identifies
        // it.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNotNull(ad.findViewById(R.id.image));
    }
}
