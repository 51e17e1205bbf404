/*
 * Tests how the channel players turn an encrypted, comma-separated server list into a playing
 * stream. Each entry is either a provider marker such as "ml1=news-one.ts" or a plain URL. Through
 * PlayerTestBase's server, launch and waitFor, a channel carrying server.encrypt(list) is started
 * in a player, and the test waits until ProviderRoutes.opened records the expected media name.
 * Other cases make the stub refuse, answer blank or answer non-JSON, and check that the player
 * moves on to the next entry. The tv101 cases run the real start-up so the home screen's loaders
 * fill the tv101 list before the TV grid opens a channel.
 */
package com.brivalio.vn.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.VideoView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.stub.ProviderRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamLinkTest extends PlayerTestBase {

    // A channel as the TV screen passes it to the player, its encrypted link a list of servers
    private void play(String servers, final String media) throws Exception {
        // The player receives only the encrypted form of the server list, as it would from the TV
        // screen.
        Channel channel = new Channel(99, 1, 99, "Marked", null, server.encrypt(servers), null, 0, false, null);
        ExoPlayerActivity player = launch(ExoPlayerActivity.class, "channel", channel, 0);
        try {
            // On a timeout the AssertionError is wrapped with the server list, so the failing case
            // is named.
            waitFor(() -> ProviderRoutes.opened.contains(media));
        } catch (AssertionError e) {
            throw new AssertionError(servers, e);
        }
        // The player is finished and the record cleared, so the next case cannot pass on a media
        // name an earlier case opened.
        player.finish();
        ProviderRoutes.opened.clear();
    }

    @Test
    public void everyProviderMarkerResolvesToTheStubsMedia() throws Exception {
        // vhtv2 entries are looked up by name in this playlist, so "vhtv2=Playlist One" resolves
        // to playlist-one.ts.
        AppController.getInstance().setPlaylist(new ArrayList<ChannelGroup>(Collections.singletonList(
                new ChannelGroup("Playlist One", server.url() + "/media/playlist-one.ts"))));
        // Each pair holds a server entry and the media name the stub must see opened. The last
        // entry has no marker and is a direct stub URL.
        String[][] cases = {
                {"ml1=news-one.ts", "news-one.ts"}, {"ml2=news-two.ts", "news-two.ts"}, {"ml3=sports-one.ts", "sports-one.ts"},
                {"ml4=kids-one.ts", "kids-one.ts"}, {"vhtv1=late-night.ts", "late-night.ts"}, {"vhtv2=Playlist One", "playlist-one.ts"},
                {"talktv=news-one.ts", "news-one.ts"}, {"fptplay=sports-one.ts", "sports-one.ts"},
                {"fptplay2=kids-one.ts", "kids-one.ts"}, {"vmt=film-one.m3u8", "film-one.m3u8"}, {"hplus=vip_late-night.ts", "late-night.ts"},
                {"hplusid=news-two.ts", "news-two.ts"}, {"sctv=sports-one.ts&cate=5", "sports-one.ts"}, {"vtv=kids-one.ts", "kids-one.ts"},
                {"vtvplay=news-one.ts", "news-one.ts"}, {server.url() + "/media/late-night.ts", "late-night.ts"}};
        // The cases run one after another in the same test, and each case cleans up after itself
        // in play.
        for (String[] marked : cases) {
            play(marked[0], marked[1]);
        }
    }

    @Test
    public void aRefusedProviderLoginMovesToTheNextServer() throws Exception {
        // With the password changed in the stub's vtvPlayUser config, the vtvplay login is
        // refused. Only the second entry, news-one.ts, can then play, and kids-one.ts must never
        // be opened.
        server.data().getJSONObject("config").getJSONObject("vtvPlayUser").put("password", "changed-since");
        play("vtvplay=kids-one.ts," + server.url() + "/media/news-one.ts", "news-one.ts");
        assertFalse(ProviderRoutes.opened.contains("kids-one.ts"));
    }

    // An encrypted link list entry that answers a blank line, which decrypts to nothing.
    @Test
    public void aBlankEncryptedLinkListAnswerMovesEachChannelPlayerToTheNextServer() throws Exception {
        // blank.txt answers only a newline, which decrypts to nothing.
        server.data().getJSONObject("media").put("blank.txt", "\n");
        // The prefix entry points the ml1= marker's link list at blank.txt, so the ml1 entry finds
        // no link.
        AppController.getInstance().setPrefixEntries(new ArrayList<CategoryPrefix>(Collections.singletonList(
                new CategoryPrefix(1, "ml1=", server.url() + "/media/blank.txt", true))));
        String servers = "ml1=news-two.ts," + server.url() + "/media/news-one.ts";
        // The same list is then played in ExoPlayerActivity, PlayerActivity and
        // PlayerDefaultActivity, and each must fall back to news-one.ts.
        play(servers, "news-one.ts");
        Channel channel = new Channel(99, 1, 99, "Marked", null, server.encrypt(servers), null, 0, false, null);
        launch(PlayerActivity.class, "channel", channel, 0);
        // play cleared the record when it finished, so this wait needs a new open by
        // PlayerActivity.
        waitFor(() -> ProviderRoutes.opened.contains("news-one.ts"));
        // PlayerDefaultActivity plays through a VideoView, so success is read from the shadow's
        // URI and not from ProviderRoutes.
        final ShadowVideoView video = shadowOf((VideoView) launch(PlayerDefaultActivity.class, "channel", channel, 0).findViewById(R.id.video_player));
        waitFor(() -> (server.url() + "/media/news-one.ts").equals(video.getVideoURIString()));
    }

    @Test
    public void anIdLookupThatAnswersNoJsonMovesTheDevicePlayerToTheNextServer() throws Exception {
        // The hplusid lookup now returns HTML where JSON is expected, so the player must skip to
        // the direct news-one.ts URL.
        server.data().put("hplusIdAnswer", "<html>busy</html>");
        Channel channel = new Channel(99, 1, 99, "Marked", null,
                server.encrypt("hplusid=news-two.ts," + server.url() + "/media/news-one.ts"), null, 0, false, null);
        final ShadowVideoView video = shadowOf((VideoView) launch(PlayerDefaultActivity.class, "channel", channel, 0).findViewById(R.id.video_player));
        waitFor(() -> (server.url() + "/media/news-one.ts").equals(video.getVideoURIString()));
    }

    // The start as the app runs it (the splash, then the home screen it opens, which runs the loaders), then the TV
    // screen's News grid, with a third channel whose first server is the second one of tv101one in the tv101 list.
    private TelevisionActivity startTv() throws Exception {
        // The settings store outlives a single test, so a list saved by an earlier test is cleared
        // first.
        AppController.getInstance().getSettingsStore().setTv101Channels(null); // an earlier test's list
        // Channel 14 joins category 1, so the News grid holds three channels with this one in
        // position 2.
        server.data().getJSONArray("channel").put(new JSONObject().put("id", 14).put("categoryId", 1).put("remoteId", 6)
                .put("title", "Tv101 One").put("link", "aes:tv101=tv101one&sv=1,{stub}/media/news-one.ts"));
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // peek leaves the intent in place, so the next line can still take it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Robolectric.buildActivity(MainScreenActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        final TelevisionActivity tv = Robolectric.buildActivity(TelevisionActivity.class).setup().get();
        final GridView grid = tv.findViewById(R.id.gridContent);
        // The grid is ready once it shows all three News channels, the added one included.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        return tv;
    }

    private static <T extends Activity> T open(TelevisionActivity tv, Class<T> player, int playerType) {
        // The player type is set before the tap. Callers pair 3 with PlayerDefaultActivity, 2 with
        // PlayerActivity and 1 with ExoPlayerActivity, and the assert below checks each pairing.
        AppController.getInstance().getSettingsStore().setPlayerType(playerType);
        // Position 2 is the Tv101 One channel added in startTv.
        FilmScreensTest.click((GridView) tv.findViewById(R.id.gridContent), 2);
        Intent intent = shadowOf(tv).getNextStartedActivity();
        assertEquals(player.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(player, intent).setup().get();
    }

    @Test
    public void theTv101ListThatTheHomeScreenLoadsPlaysInEachChannelPlayer() throws Exception {
        TelevisionActivity tv = startTv();
        ArrayList<Channel> parsed = AppController.getInstance().getChannels();
        waitFor(() -> AppController.getInstance().getSettingsStore().getTv101Channels() != null);
        // assertSame checks identity, so the home screen's loaders must not have replaced the
        // channel list the splash built.
        assertSame(parsed, AppController.getInstance().getChannels()); // categories and channels are parsed once, by the splash
        final ShadowVideoView video = shadowOf((VideoView) open(tv, PlayerDefaultActivity.class, 3).findViewById(R.id.video_player));
        waitFor(() -> (server.url() + "/media/news-two.ts").equals(video.getVideoURIString()));
        open(tv, PlayerActivity.class, 2);
        // remove returns true only once news-two.ts is recorded and takes it out, so the next wait
        // needs a fresh open.
        waitFor(() -> ProviderRoutes.opened.remove("news-two.ts"));
        open(tv, ExoPlayerActivity.class, 1); // the default player, left for the other tests
        waitFor(() -> ProviderRoutes.opened.remove("news-two.ts"));
        // The fallback news-one.ts is never needed while the tv101 list resolves.
        assertFalse(ProviderRoutes.opened.contains("news-one.ts"));
    }

    @Test
    public void withoutTv101TheListStaysEmptyAndThePlayerMovesToTheNextServer() throws Exception {
        // With enableGetTV101 false the list is never loaded; the tv101 entry then cannot resolve,
        // so news-one.ts plays.
        server.data().getJSONObject("config").put("enableGetTV101", false);
        open(startTv(), ExoPlayerActivity.class, 1);
        waitFor(() -> ProviderRoutes.opened.contains("news-one.ts"));
        assertNull(AppController.getInstance().getSettingsStore().getTv101Channels());
    }
}
