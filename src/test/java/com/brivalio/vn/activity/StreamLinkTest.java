package com.brivalio.vn.activity;

import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.stub.ProviderRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class StreamLinkTest extends PlayerTestBase {

    // A channel as the TV screen passes it to the player, its encrypted link a list of servers
    private void play(String servers, final String media) throws Exception {
        Channel channel = new Channel(99, 1, 99, "Marked", null, server.encrypt(servers), null, 0, false, null);
        ExoPlayerActivity player = launch(ExoPlayerActivity.class, "channel", channel, 0);
        try {
            waitFor(() -> ProviderRoutes.opened.contains(media));
        } catch (AssertionError e) {
            throw new AssertionError(servers, e);
        }
        player.finish();
        ProviderRoutes.opened.clear();
    }

    @Test
    public void everyProviderMarkerResolvesToTheStubsMedia() throws Exception {
        AppController.getInstance().setHomeItems(new ArrayList<ChannelGroup>(Collections.singletonList(
                new ChannelGroup("Playlist One", server.url() + "/media/playlist-one.ts"))));
        String[][] cases = {
                {"ml1=news-one.ts", "news-one.ts"}, {"ml2=news-two.ts", "news-two.ts"}, {"ml3=sports-one.ts", "sports-one.ts"},
                {"ml4=kids-one.ts", "kids-one.ts"}, {"vhtv1=late-night.ts", "late-night.ts"}, {"vhtv2=Playlist One", "playlist-one.ts"},
                {"talktv=news-one.ts", "news-one.ts"}, {"tv101=tv101one&sv=1", "news-two.ts"}, {"fptplay=sports-one.ts", "sports-one.ts"},
                {"fptplay2=kids-one.ts", "kids-one.ts"}, {"vmt=film-one.m3u8", "film-one.m3u8"}, {"hplus=vip_late-night.ts", "late-night.ts"},
                {"hplusid=news-two.ts", "news-two.ts"}, {"sctv=sports-one.ts&cate=5", "sports-one.ts"}, {"vtv=kids-one.ts", "kids-one.ts"},
                {"vtvplay=news-one.ts", "news-one.ts"}, {server.url() + "/media/late-night.ts", "late-night.ts"}};
        for (String[] marked : cases) {
            play(marked[0], marked[1]);
        }
    }

    @Test
    public void aRefusedProviderLoginMovesToTheNextServer() throws Exception {
        server.data().getJSONObject("config").getJSONObject("vtvPlayUser").put("password", "changed-since");
        play("vtvplay=kids-one.ts," + server.url() + "/media/news-one.ts", "news-one.ts");
        assertFalse(ProviderRoutes.opened.contains("kids-one.ts"));
    }
}
