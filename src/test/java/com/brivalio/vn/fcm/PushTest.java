/*
 * Delivers push messages to the Firebase messaging service and checks what they cause:
 * notifications per type, a TV screen reload, a message in the open player, and token registration
 * with the API. receive turns alternating key/value strings into the service's start intent.
 * posted finds a posted notification by its title. The tests share the application context and the
 * server inherited from PlayerTestBase.
 */
package com.brivalio.vn.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.activity.ExoPlayerActivity;
import com.brivalio.vn.activity.MainScreenActivity;
import com.brivalio.vn.activity.PlayerTestBase;
import com.brivalio.vn.activity.SplashActivity;
import com.brivalio.vn.activity.TelevisionActivity;
import com.brivalio.vn.util.CryptoUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends PlayerTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    // A push message as Firebase hands it to the app's messaging service.
    private static void receive(String... data) {
        Intent message = new Intent();
        // Arguments come in pairs, key then value, so their count must be even.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // startCommand hands the intent to the service as a system start would.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private Notification posted(String title) {
        // Returns the first notification whose EXTRA_TITLE equals the title, or null if none
        // matches.
        for (Notification notification : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void aNotificationOpensTheAppAndALinkNotificationOpensItsLink() {
        // Type 1 posts a plain notification and type 2 one that opens its link. After the setting
        // is turned off, a third type 1 message must post nothing.
        receive("type", "1", "title", "Tonight", "message", "The final at 8 pm");
        receive("type", "2", "title", "Offer", "message", "Open the page", "link", server.url() + "/share");
        // commit writes synchronously, so the next message already sees notifications disabled.
        context.getSharedPreferences("prefs_setting", Context.MODE_PRIVATE).edit().putBoolean("enable_notification", false).commit();
        receive("type", "1", "title", "Muted", "message", "Not shown: notifications are off");

        // The PendingIntent's saved intent shows where a tap leads: the splash screen for type 1.
        Intent opens = shadowOf(posted("Tonight").contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        String sound = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(posted("Tonight").getChannelId()).getSound().getLastPathSegment(); // its fixed id
        // The channel sound URI ends in a resource id, which maps back to the resource's entry
        // name.
        assertEquals("notification_sound", context.getResources().getResourceEntryName(Integer.parseInt(sound)));
        opens = shadowOf(posted("Offer").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(server.url() + "/share", opens.getDataString());
        assertNull(posted("Muted"));
    }

    @Test
    public void aRefreshPushReloadsTheTvScreenAndAnInfoPushShowsInTheOpenPlayer() throws Exception {
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        TelevisionActivity tv = Robolectric.buildActivity(TelevisionActivity.class).setup().get();
        final GridView grid = tv.findViewById(R.id.gridContent);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // A third channel is added to the server's data before the refresh push, so the reload
        // shows as the count moving from 2 to 3.
        server.data().getJSONArray("channel").put(new JSONObject().put("id", 13).put("categoryId", 1).put("remoteId", 6)
                .put("title", "News Three").put("link", "aes:{stub}/media/news-three.ts"));
        receive("type", "3");
        waitFor(() -> grid.getAdapter().getCount() == 3);

        // Type 4 carries a message that the open ExoPlayer screen shows in its device info text.
        final ExoPlayerActivity player = launch(ExoPlayerActivity.class, "channel", channel("News One"), 0);
        receive("type", "4", "message", "Maintenance at midnight");
        waitFor(() -> ((TextView) player.findViewById(R.id.textDeviceInfo)).getText().toString().equals("Maintenance at midnight"));
    }

    @Test
    public void aRefreshedTokenIsRegisteredWithTheApiAndStored() throws Exception {
        // The token is set on the Firebase instance first. register and the token service then
        // send it to the API, where it is kept under the device hash and also stored in the fcm
        // preferences.
        FirebaseInstanceId.getInstance().setToken("push-token-1");
        new FcmRegistrar(context).register(); // the home screen's first start
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);

        final SharedPreferences fcm = context.getSharedPreferences("fcm", Context.MODE_PRIVATE);
        // Registration completes asynchronously, so the test waits for the stored id.
        waitFor(() -> fcm.getString("registration_id", null) != null);
        assertEquals("push-token-1", fcm.getString("registration_id", null));
        assertEquals("push-token-1", server.data().getJSONObject("tokens").getString(CryptoUtils.getDeviceHash(context)));
    }
}
