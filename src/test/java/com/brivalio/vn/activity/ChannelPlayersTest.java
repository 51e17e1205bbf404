/*
 * Drives the three channel players, ExoPlayerActivity, PlayerActivity (Vitamio) and
 * PlayerDefaultActivity (the device VideoView), through server fallback, channel changes by digit,
 * up key and remote broadcast, the no-server error dialog, and release of resources on destroy.
 * Each test launches a player with a channel from the config parsed in PlayerTestBase, then polls
 * with waitFor until the stub's ProviderRoutes.opened record, or the shadowed VideoView's URI,
 * shows the stream that should be playing. Robolectric plays no media, so errors on the device
 * player are raised by calling its error listener by hand.
 */
package com.brivalio.vn.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.stub.ProviderRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelPlayersTest extends PlayerTestBase {

    @Test
    public void exoPlayerMovesToTheNextServerWhenTheFirstFails() throws Exception {
        // The test ends only once the stub has seen news-two.ts opened and the progress bar is
        // gone, so playback must reach a later server after the one that fails.
        final ExoPlayerActivity player = launch(ExoPlayerActivity.class, "channel", channel("News Two"), 0);
        waitFor(() -> ProviderRoutes.opened.contains("news-two.ts")
                && player.findViewById(R.id.progress_bar_player).getVisibility() == View.GONE);
    }

    // The first server's channel name matches nothing, so it resolves to ""; the second one fails to open.
    @Test
    public void afterAFirstServerThatResolvesToNothingTheDeviceAndVitamioPlayersStillMoveOnFromAFailingOne() throws Exception {
        // The link list is comma-separated and encrypted with the stub's key, as config channels
        // are; its first entry carries the vhtv2= prefix with a name the stub does not know.
        Channel channel = new Channel(99, 1, 99, "Marked", null,
                server.encrypt("vhtv2=No Such," + server.url() + "/media/missing.ts," + server.url() + "/media/news-two.ts"), null, 0, false, null);
        launch(PlayerActivity.class, "channel", channel, 0);
        waitFor(() -> ProviderRoutes.opened.contains("news-two.ts"));

        // The shadow exposes the URI handed to the VideoView and its error listener, which is how
        // the fallback is observed and triggered without real playback.
        final ShadowVideoView video = shadowOf((VideoView) launch(PlayerDefaultActivity.class, "channel", channel, 0).findViewById(R.id.video_player));
        waitFor(() -> (server.url() + "/media/missing.ts").equals(video.getVideoURIString()));
        // Raises a playback error on missing.ts; the player should then hand the third entry,
        // news-two.ts, to the same view.
        video.getOnErrorListener().onError(null, 1, 0);
        waitFor(() -> (server.url() + "/media/news-two.ts").equals(video.getVideoURIString()));
    }

    // Rotation or the system ends the activity without finish().
    @Test
    public void aDestroyedChannelPlayerLetsGoOfItsPlayerAndProgressUpdater() throws Exception {
        // One intent serves both activities; setClass below retargets it to the device player.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class).putExtra("channel", channel("News One"));
        ActivityController<ExoPlayerActivity> exo = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        // Destroying without finish() is the rotation or system case, and onDestroy alone must
        // then null the private player field read by reflection.
        exo.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(exo.get(), "player"));

        ActivityController<PlayerDefaultActivity> device = Robolectric.buildActivity(PlayerDefaultActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), PlayerDefaultActivity.class)).setup();
        // The sentinel text survives 300 ms of main-looper time only if the updater stopped
        // posting ticks when the activity was destroyed.
        device.get().startProgressUpdater(); // the progress updater, as a prepared stream starts it
        device.pause().stop().destroy();
        TextView time = device.get().findViewById(R.id.textCurrentTime);
        time.setText("left");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("left", time.getText().toString());
    }

    @Test
    public void typedDigitsSwitchTheVitamioPlayerToThatChannelAndPushedInfoShows() throws Exception {
        final PlayerActivity player = launch(PlayerActivity.class, "channel", channel("News One"), 0);
        waitFor(() -> ProviderRoutes.opened.contains("news-one.ts"));

        // Typing 2 tunes channel number 2, and the label shows it in the "number. name" form.
        player.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        waitFor(() -> ProviderRoutes.opened.contains("news-two.ts"));
        assertEquals("2. News Two", ((TextView) player.findViewById(R.id.textSelectedChannel)).getText().toString());

        // The broadcast makes the player read the flag and message from the settings store, so
        // both are set before sending.
        AppController.getInstance().getSettingsStore().setShowInfoPlayer(true);
        AppController.getInstance().getSettingsStore().setInfoPlayerMessage("Maintenance at midnight");
        player.sendBroadcast(new Intent("show_info_player"));
        waitFor(() -> ((TextView) player.findViewById(R.id.textDeviceInfo)).getText().toString().equals("Maintenance at midnight"));
    }

    // A number typed for a channel that has no servers shows the error, where the earlier channel's servers played on.
    @Test
    public void typingTheNumberOfAChannelWithoutServersShowsTheErrorInEachChannelPlayer() throws Exception {
        // Channel 98 has a null link list; typing 9 then 8 builds the number 98.
        AppController.getInstance().getChannels().add(new Channel(98, 1, 98, "No Servers", null, null, null, 0, false, null));
        for (Class<? extends BasePlayerActivity> type : Arrays.asList(ExoPlayerActivity.class, PlayerActivity.class, PlayerDefaultActivity.class)) {
            final BasePlayerActivity player = launch(type, "channel", channel("News One"), 0);
            player.onKeyUp(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9));
            player.onKeyUp(KeyEvent.KEYCODE_8, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8));
            waitFor(() -> player.getAlertDialog() != null && player.getAlertDialog().isShowing());
            // Each player is finished before the next type is launched in the same test.
            player.finish();
        }
    }

    @Test
    public void devicePlayerGoesUpAChannelAndPastItsFailingServer() throws Exception {
        final PlayerDefaultActivity player = launch(PlayerDefaultActivity.class, "channel", channel("News One"), 0);
        final ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_player));
        // Also waits for the channel list adapter, since the up key moves through that list.
        waitFor(() -> (server.url() + "/media/news-one.ts").equals(video.getVideoURIString())
                && ((android.widget.ListView) player.findViewById(R.id.listChannel)).getAdapter() != null);

        // Going up lands on a channel whose first server is missing.ts, as the next wait shows.
        player.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        waitFor(() -> (server.url() + "/media/missing.ts").equals(video.getVideoURIString()));
        video.getOnErrorListener().onError(null, 1, 0);
        waitFor(() -> (server.url() + "/media/news-two.ts").equals(video.getVideoURIString()));
    }

    @Test
    public void thePhoneRemoteOpensTheExoPlayersChannelListAndTunesATypedNumber() throws Exception {
        // Remote messages are enabled before launch so the broadcast_remote intents below are
        // acted on.
        AppController.getInstance().setAllowRemote(true);
        final ExoPlayerActivity player = launch(ExoPlayerActivity.class, "channel", channel("News One"), 0);
        waitFor(() -> ProviderRoutes.opened.contains("news-one.ts"));

        // "LIST" opens the channel list layout; a digit message such as "3" then tunes that
        // channel number, here Sports One.
        player.sendBroadcast(new Intent("broadcast_remote").putExtra("broadcast_message", "LIST"));
        waitFor(() -> player.findViewById(R.id.layoutChannelList).getVisibility() == View.VISIBLE);
        player.sendBroadcast(new Intent("broadcast_remote").putExtra("broadcast_message", "3"));
        waitFor(() -> ProviderRoutes.opened.contains("sports-one.ts"));
        assertEquals("3. Sports One", ((TextView) player.findViewById(R.id.textSelectedChannel)).getText().toString());
    }
}
