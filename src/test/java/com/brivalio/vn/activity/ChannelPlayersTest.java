package com.brivalio.vn.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.stub.ProviderRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelPlayersTest extends PlayerTestBase {

    @Test
    public void exoPlayerMovesToTheNextServerWhenTheFirstFails() throws Exception {
        final ExoPlayerActivity player = launch(ExoPlayerActivity.class, "channel", channel("News Two"), 0);
        waitFor(() -> ProviderRoutes.opened.contains("news-two.ts")
                && player.findViewById(R.id.progress_bar_player).getVisibility() == View.GONE);
    }

    @Test
    public void typedDigitsSwitchTheVitamioPlayerToThatChannelAndPushedInfoShows() throws Exception {
        final PlayerActivity player = launch(PlayerActivity.class, "channel", channel("News One"), 0);
        waitFor(() -> ProviderRoutes.opened.contains("news-one.ts"));

        player.onKeyUp(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
        waitFor(() -> ProviderRoutes.opened.contains("news-two.ts"));
        assertEquals("2. News Two", ((TextView) player.findViewById(R.id.textSelectedChannel)).getText().toString());

        AppController.getInstance().getSettingsStore().setShowInfoPlayer(true);
        AppController.getInstance().getSettingsStore().setInfoPlayerMessage("Maintenance at midnight");
        player.sendBroadcast(new Intent("show_info_player"));
        waitFor(() -> ((TextView) player.findViewById(R.id.textDeviceInfo)).getText().toString().equals("Maintenance at midnight"));
    }

    @Test
    public void devicePlayerGoesUpAChannelAndPastItsFailingServer() throws Exception {
        final PlayerDefaultActivity player = launch(PlayerDefaultActivity.class, "channel", channel("News One"), 0);
        final ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_player));
        waitFor(() -> (server.url() + "/media/news-one.ts").equals(video.getVideoURIString())
                && ((android.widget.ListView) player.findViewById(R.id.listChannel)).getAdapter() != null);

        player.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        waitFor(() -> (server.url() + "/media/missing.ts").equals(video.getVideoURIString()));
        video.getOnErrorListener().onError(null, 1, 0);
        waitFor(() -> (server.url() + "/media/news-two.ts").equals(video.getVideoURIString()));
    }

    @Test
    public void thePhoneRemoteOpensTheExoPlayersChannelListAndTunesATypedNumber() throws Exception {
        AppController.getInstance().setAllowRemote(true);
        final ExoPlayerActivity player = launch(ExoPlayerActivity.class, "channel", channel("News One"), 0);
        waitFor(() -> ProviderRoutes.opened.contains("news-one.ts"));

        player.sendBroadcast(new Intent("broadcast_remote").putExtra("broadcast_message", "LIST"));
        waitFor(() -> player.findViewById(R.id.layoutChannelList).getVisibility() == View.VISIBLE);
        player.sendBroadcast(new Intent("broadcast_remote").putExtra("broadcast_message", "3"));
        waitFor(() -> ProviderRoutes.opened.contains("sports-one.ts"));
        assertEquals("3. Sports One", ((TextView) player.findViewById(R.id.textSelectedChannel)).getText().toString());
    }
}
