/*
 * Covers the radio screen, the site browser, the settings screen and the boot receiver. The radio
 * test checks filtering, playback, pause and resume, the cannot-play dialog and BACK. The site
 * test checks the WebView's extra headers and picking a site by digit. The settings tests check
 * the adult-category password, the player choice that decides which activity TelevisionActivity
 * opens, and saved preferences, using click and dialogMessage from FilmScreensTest. The player
 * type is reset after each test because the choice test changes it.
 */
package com.brivalio.vn.activity;

import static com.brivalio.vn.activity.FilmScreensTest.click;
import static com.brivalio.vn.activity.FilmScreensTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import io.vov.vitamio.widget.VideoView;

@RunWith(RobolectricTestRunner.class)
public class RadioSiteSettingTest extends PlayerTestBase {
    @After
    public void resetPlayerType() {
        AppController.getInstance().getSettingsStore().setPlayerType(1); // the choice made here stays out of other tests
    }

    @Test
    public void radioListsSearchesPlaysPausesAndResumes() throws Exception {
        RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.gridContent);
        EditText search = activity.findViewById(R.id.editSearch);
        final VideoView player = activity.findViewById(R.id.surface_view);
        ImageButton play = activity.findViewById(R.id.button_play);
        waitFor(() -> grid.getAdapter() != null);
        // The stub holds three radios.
        assertEquals(3, grid.getAdapter().getCount());

        search.setText("radio");
        // Filtering is local and immediate: two of the three names contain "radio".
        assertEquals(2, grid.getAdapter().getCount());
        click(grid, 0);
        // Waits for the Vitamio VideoView to report playing after the row is tapped.
        waitFor(player::isPlaying);
        assertEquals("Radio One", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());

        // The same button pauses and then resumes.
        play.performClick();
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(player.isPlaying());

        click(grid, 1); // its stream is missing
        final String cannotPlay = activity.getString(R.string.txt_msg_cannot_play_radio);
        waitFor(() -> cannotPlay.equals(dialogMessage()));

        // BACK while a search is typed clears it and restores all three radios instead of closing
        // the screen.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("", search.getText().toString());
        assertEquals(3, grid.getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSiteOpensWithTheDeviceHeadersAndDigitsPickAnother() throws Exception {
        SiteActivity activity = Robolectric.buildActivity(SiteActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web_content);
        // The screen opens on the first site, weather.
        assertEquals(server.url() + "/site/weather", shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals("com.brivalio.vn", headers.get("Package-Name"));
        assertEquals("" + AppController.getInstance().getVersionCode(activity), headers.get("Version-Code"));
        // No account is logged in, so the email header is empty.
        assertEquals("", headers.get("user_email"));

        // Digit 2 picks the second site, lottery.
        activity.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        final WebView page = web;
        waitFor(() -> (server.url() + "/site/lottery").equals(shadowOf(page).getLastLoadedUrl()));

        // Row 0 loads weather again at once, with no wait needed.
        click((ListView) activity.findViewById(R.id.listContent), 0);
        assertEquals(server.url() + "/site/weather", shadowOf(web).getLastLoadedUrl());
    }

    private static EditText passwordBox(AlertDialog dialog) {
        // The password field is the first child of the dialog's custom panel.
        return (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    // Types the password and presses the confirming button (the one that checks it).
    private static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        passwordBox(dialog).setText(password);
        // The confirm label sits on the negative button, and this check keeps the press on the
        // button that validates the password.
        assertEquals(dialog.getContext().getString(R.string.confirm), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void theAdultCategorySitsBehindAPasswordSetFirstThenConfirmed() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox adult = activity.findViewById(R.id.checkbox_show_category);

        // Ticking does not check the box by itself; it opens the set-password dialog.
        adult.performClick();
        assertFalse(adult.isChecked());
        // Two digits are rejected as too short; "1234" is then accepted and ticks the box.
        enterPassword("12");
        assertEquals(activity.getString(R.string.txt_min_password_error), ShadowToast.getTextOfLatestToast());
        enterPassword("1234");
        assertTrue(adult.isChecked());
        assertTrue(AppController.getInstance().isDataLoaded());

        // Unticking asks for the stored password, and a wrong one leaves the box ticked.
        adult.performClick();
        enterPassword("9999");
        assertEquals(activity.getString(R.string.txt_confirm_password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(adult.isChecked());
        enterPassword("1234");
        assertFalse(adult.isChecked());
        // The read defaults to true, so a missing key would fail the check just as an unsaved
        // change would.
        assertFalse(activity.getSharedPreferences("prefs_setting", 0).getBoolean("is_showed_category_18", true));
    }

    @Test
    public void thePlayerChoiceChangesWhichPlayerTheTvScreenOpensAndTheOtherSettingsAreSaved() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.textSelectPlayer).performClick();
        // Row 1 stores PLAYERTYPE 2, one more than the index, and channels then open the Vitamio
        // PlayerActivity.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);
        assertEquals(2, settings.getSharedPreferences("prefs_setting", 0).getInt("PLAYERTYPE", 0));
        TelevisionActivity tv = Robolectric.buildActivity(TelevisionActivity.class).setup().get();
        final GridView channels = tv.findViewById(R.id.gridContent);
        waitFor(() -> channels.getAdapter() != null);
        click(channels, 0);
        assertEquals(PlayerActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.textSelectPlayer).performClick();
        // The same TelevisionActivity then opens PlayerDefaultActivity, so the stored type is read
        // on each channel click.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 2);
        click(channels, 0);
        assertEquals(PlayerDefaultActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.textSelectOpenAppMode).performClick();
        AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.select_open_app_mode),
                ((TextView) mode.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Row 1 of the open-app-mode list stores is_open_app_type as false.
        click(mode.getListView(), 1);
        assertFalse(settings.getSharedPreferences("prefs_setting", 0).getBoolean("is_open_app_type", true));
        ((CheckBox) settings.findViewById(R.id.checkbox_enable_notification)).setChecked(false);
        settings.finish();
        // The notification box is read back after finish, with a default of true, so the unticked
        // value has been written to the store.
        assertFalse(settings.getSharedPreferences("prefs_setting", 0).getBoolean("enable_notification", true));
    }

    @Test
    public void theDeviceBootStartsTheAppWhileTheAutoStartBoxIsTicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // Takes the first receiver the manifest declares for BOOT_COMPLETED in this package and
        // creates it by reflection, so the test does not depend on its class name.
        ActivityInfo declared = app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo;
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(declared.name).newInstance();
        receiver.onReceive(app, boot);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Auto start begins ticked, as the first boot started SplashActivity; the click unticks
        // it, and finish keeps the change.
        settings.findViewById(R.id.checkbox_auto_start).performClick();
        settings.finish();
        receiver.onReceive(app, boot);
        // With auto start off, the boot broadcast starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
