/*
 * Robolectric tests for the TV channel screen and the live-match screen, both loading from the
 * stub server. setUp clears the categories, channels and live items cached in AppController, so
 * each screen fetches fresh data and does not reuse data left by an earlier test. The tests cover
 * category filtering, opening a channel by tap or by typed digit, a refresh from the menu, opening
 * the live and YouTube players, the empty text after a failed retry, and where a guest's banner
 * sits in the layout.
 */
package com.brivalio.vn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.ItemLive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TelevisionLiveTest extends PlayerTestBase {

    @Before
    public void setUp() throws Exception {
        // The cached data lives in the AppController singleton, so it is cleared to make the
        // screen load from the stub again.
        AppController.getInstance().setCategories(null);
        AppController.getInstance().setChannels(new ArrayList<Channel>());
        AppController.getInstance().setLiveItems(null);
    }

    @Test
    public void televisionFiltersByCategoryOpensChannelsByTapAndRemoteIdAndRefreshes() throws Exception {
        TelevisionActivity tv = Robolectric.buildActivity(TelevisionActivity.class).setup().get();
        ListView categories = tv.findViewById(R.id.listContent);
        GridView grid = tv.findViewById(R.id.gridContent);
        // The first load shows two channels in the grid, next to three entries in the category
        // list.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(3, categories.getAdapter().getCount());

        // Picking the second category leaves one channel, Sports One, in the grid.
        categories.performItemClick(null, 1, 1);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        Intent player = shadowOf(tv).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Sports One", ((Channel) player.getParcelableExtra("channel")).getName());
        // The default of -1 makes the assert fail if the category_type extra is missing.
        assertEquals(0, player.getIntExtra("category_type", -1));

        // Digit 4 opens Kids One even though the grid shows only Sports One at this point.
        tv.onKeyUp(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
        waitFor(() -> shadowOf(tv).peekNextStartedActivity() != null);
        assertEquals("Kids One", ((Channel) shadowOf(tv).getNextStartedActivity().getParcelableExtra("channel")).getName());

        // A new channel is added to the stub only after the first load, so the grid can reach
        // three only by fetching again.
        server.data().getJSONArray("channel").put(new JSONObject().put("id", 13).put("categoryId", 1).put("remoteId", 6)
                .put("title", "News Three").put("link", "aes:{stub}/media/news-three.ts"));
        // MENU opens a dialog whose first list item starts the refresh.
        tv.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> grid.getAdapter().getCount() == 3);
    }

    @Test
    public void liveListsTheMatchesAndOpensTheLivePlayerOrYoutube() throws Exception {
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        GridView grid = live.findViewById(R.id.gridContent);
        // The stub's live data holds two matches.
        waitFor(() -> grid.getAdapter().getCount() == 2);

        grid.performItemClick(null, 0, 0);
        Intent player = shadowOf(live).getNextStartedActivity();
        assertEquals(LiveExoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The first match opens LiveExoPlayerActivity with the whole ItemLive, id 1, as the live
        // extra.
        assertEquals(1, ((ItemLive) player.getParcelableExtra("live")).getId());

        grid.performItemClick(null, 1, 1);
        Intent youtube = shadowOf(live).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), youtube.getComponent().getClassName());
        YoutubePlayerActivity screen = Robolectric.buildActivity(YoutubePlayerActivity.class, youtube).setup().get();
        // The YouTube screen's WebView is taken as the first child of the content view.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Only the embed path with the stub's video id is checked, not the full URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/embed/stubVideo01"));
    }

    @Test
    public void liveShowsTheEmptyTextAgainWhenARetryFails() throws Exception {
        // An empty live array brings up the empty-event text.
        server.data().put("live", new JSONArray());
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        TextView empty = live.findViewById(R.id.text_no_event);
        // The screen is loaded once the latest dialog, its loading dialog, is no longer showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Without a live key in the stub's data, the retry's request fails.
        server.data().remove("live"); // the live request now fails
        empty.performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the failed retry the empty text must be visible again, so the user can tap to
        // retry once more.
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    // adsType 1 in the stub's config: a guest's AdMob banner shows below the grid, and takes none of its room
    @Test
    public void aGuestSeesTheTelevisionGridAboveTheBanner() throws Exception {
        // A null session makes the user a guest, who gets the banner.
        AppController.getInstance().setCurrentSession(null);
        TelevisionActivity tv = Robolectric.buildActivity(TelevisionActivity.class).setup().get();
        GridView grid = tv.findViewById(R.id.gridContent);
        View banner = tv.findViewById(R.id.admobView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is visible but has a height of 0.
        assertEquals(0, banner.getHeight());
        int[] gridAt = new int[2];
        int[] bannerAt = new int[2];
        grid.getLocationInWindow(gridAt);
        banner.getLocationInWindow(bannerAt);
        assertTrue(grid.getWidth() > 0 && grid.getHeight() > 0);
        // The grid has a real size, and its bottom edge lies at or above the banner's top edge.
        assertTrue(gridAt[1] + grid.getHeight() <= bannerAt[1]);
    }
}
