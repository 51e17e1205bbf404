/*
 * Checks the two live-match players, LiveExoPlayerActivity and LivePlayerActivity, moving to the
 * next entry in a match's link list when a server fails, when a prefixed entry resolves to a blank
 * reply, or when an id lookup answers with something that is not JSON. Each test puts its matches
 * into AppController's live items, launches with category type 1, and waits until the stub records
 * the fallback stream as opened.
 */
package com.brivalio.vn.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.ItemLive;
import com.brivalio.vn.stub.ProviderRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LivePlayersTest extends PlayerTestBase {

    /**
     * The link list is encrypted with the stub's key as real items are; teams are the only other
     * fields that vary between calls.
     */
    private ItemLive match(String home, String away, String link) throws Exception {
        return new ItemLive(1, home, null, away, null, "League", "1", "20:00", "16/12", server.encrypt(link), null, false, null);
    }

    @Test
    public void exoLivePlayerPlaysPastAFailingServerAndSwitchesMatchFromTheSlidingMenu() throws Exception {
        String media = server.url() + "/media/";
        ItemLive first = match("Reds", "Blues", media + "missing.ts," + media + "sports-one.ts");
        AppController.getInstance().setLiveItems(new ArrayList<ItemLive>(Arrays.asList(first, match("Greens", "Whites", media + "kids-one.ts"))));
        final LiveExoPlayerActivity player = launch(LiveExoPlayerActivity.class, "live", first, 1);
        // Also waits for the server label to be hidden, so the fallback has finished before keys
        // are sent.
        waitFor(() -> ProviderRoutes.opened.contains("sports-one.ts") && player.findViewById(R.id.textview_server).getVisibility() != View.VISIBLE);

        // ENTER opens the sliding menu, whose toggle label then reads the close text.
        player.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(player.getString(R.string.txt_close_menu), ((TextView) player.findViewById(R.id.textview_open_menu)).getText().toString());
        ViewGroup window = (ViewGroup) player.getWindow().getDecorView();
        // The match list is found in the decor view's last child rather than through the
        // activity's own layout.
        ListView matches = (ListView) window.getChildAt(window.getChildCount() - 1).findViewById(R.id.listChannel);
        assertEquals(2, matches.getAdapter().getCount());
        // Row 1 is the Greens and Whites match, whose only server is kids-one.ts.
        matches.performItemClick(null, 1, 1);
        waitFor(() -> ProviderRoutes.opened.contains("kids-one.ts"));
    }

    @Test
    public void bothLivePlayersMoveOnWhenAnEncryptedLinkListReplyIsBlank() throws Exception {
        // The ml9= prefix entry resolves by fetching /media/blank, whose reply is just a newline,
        // so the player has to treat it as having no links and move on.
        server.data().getJSONObject("media").put("blank", "\n");
        AppController.getInstance().setPrefixEntries(new ArrayList<CategoryPrefix>(Arrays.asList(new CategoryPrefix(1, "ml9=", server.url() + "/media/blank", true))));
        ItemLive item = match("Reds", "Blues", "ml9=x," + server.url() + "/media/sports-one.ts");
        AppController.getInstance().setLiveItems(new ArrayList<ItemLive>(Arrays.asList(item)));
        for (Class<? extends Activity> player : Arrays.asList(LiveExoPlayerActivity.class, LivePlayerActivity.class)) {
            launch(player, "live", item, 1);
            // remove both tests and clears the record, so the second player's wait cannot pass on
            // the first player's open.
            waitFor(() -> ProviderRoutes.opened.remove("sports-one.ts"));
        }
    }

    @Test
    public void theVitamioLivePlayerMovesOnWhenAnIdLookupAnswersNoJson() throws Exception {
        // The id lookup now answers with HTML, so the hplusid= entry gives nothing and playback
        // must fall back to sports-one.ts.
        server.data().put("hplusIdAnswer", "<html>busy</html>");
        ItemLive item = match("Reds", "Blues", "hplusid=kids-one.ts," + server.url() + "/media/sports-one.ts");
        AppController.getInstance().setLiveItems(new ArrayList<ItemLive>(Arrays.asList(item)));
        launch(LivePlayerActivity.class, "live", item, 1);
        waitFor(() -> ProviderRoutes.opened.contains("sports-one.ts"));
    }
}
