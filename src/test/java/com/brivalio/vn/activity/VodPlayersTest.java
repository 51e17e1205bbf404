/*
 * Drives the two on-demand player screens with Robolectric. open builds each screen from an intent
 * carrying an encrypted media link on the shared server and a title. Each test waits, through the
 * inherited waitFor, until the player has taken up that link, then sends key events, seek-bar
 * callbacks or clicks. The tests cover the Vitamio player's pause and twenty-second seeks, the
 * platform VideoView player's seek bar, D-pad, play/pause button and the end of progress updates
 * after finish, and a server switch made while an earlier pick is still being looked up.
 */
package com.brivalio.vn.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.brivalio.vn.R;
import com.brivalio.vn.stub.ProviderRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VodPlayersTest extends PlayerTestBase {

    // As the category, replay and film screens open a video
    private <T extends Activity> T open(Class<T> player, String link) throws Exception {
        // The link is the server's /media/ path for the given name, passed through server.encrypt
        // so the screen gets it in the form it decrypts. setup() takes the activity through
        // create, start and resume, so its views exist when open returns.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), player)
                .putExtra("video_link", server.encrypt(server.url() + "/media/" + link)).putExtra("video_title", "Harbor Chase");
        return Robolectric.buildActivity(player, intent).setup().get();
    }

    @Test
    public void vitamioVodPlayerPausesAndSeeksTwentySecondsEitherWay() throws Exception {
        final PlayerEntertainmentActivity player = open(PlayerEntertainmentActivity.class, "film-one.m3u8");
        final io.vov.vitamio.widget.VideoView video = (io.vov.vitamio.widget.VideoView) player.findViewById(R.id.video_player);
        // The seeks below are only checked once the server has seen the file opened, the player
        // reports a 600000 ms duration and playback is running.
        waitFor(() -> ProviderRoutes.opened.contains("film-one.m3u8") && video.getDuration() == 600000 && video.isPlaying());

        // ENTER pauses first, so the position holds still between reads and the exact comparisons
        // hold: right adds 20000 ms, and left takes it back to the paused value.
        player.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        long paused = video.getCurrentPosition();
        player.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(paused + 20000, video.getCurrentPosition());
        player.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(paused, video.getCurrentPosition());
    }

    @Test
    public void deviceVodPlayerSeeksWithItsSeekBarAndTheDpadAndStaysPausedByItsButtonAndStopsUpdatingOnceFinished() throws Exception {
        final PlayerEntertainmentDefaultActivity player = open(PlayerEntertainmentDefaultActivity.class, "harbor-chase.mp4");
        VideoView view = (VideoView) player.findViewById(R.id.video_player);
        final ShadowVideoView video = shadowOf(view);
        // ShadowVideoView records the URI handed to the view, so the decrypted link appearing
        // there shows the screen set its source. The duration is then set on the shadow by hand.
        waitFor(() -> (server.url() + "/media/harbor-chase.mp4").equals(video.getVideoURIString()));
        video.setDuration(600000);

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.mediacontrollerSeekbar);
        // With the bar's 0..100 range, progress 50 is half of 600000 ms, so the seek lands at
        // 300000, and D-pad right then adds 20000 to reach 320000. onStopTrackingTouch is called
        // by hand because setProgress does not end a touch.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(300000, view.getCurrentPosition());
        player.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(320000, view.getCurrentPosition());

        // The view is started directly, so the first click pauses it. The buffering update at 60
        // must not resume playback, and the second click does resume it.
        view.start();
        player.findViewById(R.id.buttonPlayPause).performClick();
        player.onBufferingUpdate(null, 60);
        assertFalse(view.isPlaying());
        player.findViewById(R.id.buttonPlayPause).performClick();
        assertTrue(view.isPlaying());

        // After finish the screen must stop refreshing the bar from the position. A value set by
        // hand therefore survives a second of main-looper time.
        player.finish();
        seekBar.setProgress(77);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(77, seekBar.getProgress());
    }

    @Test
    public void deviceVodPlayerPlaysAServerPickedWhileTheLastOneIsStillResolving() throws Exception {
        // Three comma-separated servers: a direct file, a tv101= entry that needs a lookup, then a
        // second direct file.
        PlayerEntertainmentDefaultActivity player = open(PlayerEntertainmentDefaultActivity.class,
                "harbor-chase.mp4,tv101=one," + server.url() + "/media/desert-run.mp4");
        final ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_player));
        // An executor that drops every task keeps that lookup pending for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the tv101 lookup never starts
        // Picks item 1 (the tv101 entry), then item 2, from the popup opened by the server label.
        // The wait below shows that the later direct pick plays although the earlier one never
        // resolves.
        for (int i = 1; i <= 2; i++) {
            player.findViewById(R.id.textview_server).performClick();
            ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.listview_menu)).performItemClick(null, i, i);
        }
        waitFor(() -> (server.url() + "/media/desert-run.mp4").equals(video.getVideoURIString()));
    }
}
