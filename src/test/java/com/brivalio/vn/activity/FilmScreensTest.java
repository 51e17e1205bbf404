/*
 * Exercises the film screens through Robolectric against the stub server: category browsing with
 * paging, the favourites panel, keyword search, detail playback into the right player, and the
 * AdMob banner for guest and VIP accounts. Screens are built with Robolectric.buildActivity, and
 * the intents they start are read back with shadowOf to check the target class and extras. The
 * static click and dialogMessage helpers are also imported by RadioSiteSettingTest, so their
 * behaviour is shared by both test classes.
 */
package com.brivalio.vn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Film;
import com.brivalio.vn.util.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilmScreensTest extends PlayerTestBase {
    /**
     * Builds the row's view from the adapter so item listeners receive a real view, and passes the
     * position as both position and id; throws if the adapter is still null, so callers wait for
     * it first.
     */
    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Returns null when no dialog has been shown or it has no android.R.id.message view, which
     * lets waitFor poll it without its own null checks.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Every adapter item must be a Film, or the cast throws.
     */
    private static List<String> titles(AdapterView<?> grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((Film) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private List<Film> stubFilms() throws Exception {
        // Parses the stub's films array, after server.answer, with the app's own JsonParser, so
        // tests compare against the same Film objects the screens receive.
        return JsonParser.parseFilmList(server.answer(server.data().getJSONArray("films")).toString());
    }

    @Test
    public void browsingPagesACategoryAndATapOpensTheFilm() throws Exception {
        FilmActivity activity = Robolectric.buildActivity(FilmActivity.class).setup().get();
        final GridView grid = activity.findViewById(R.id.gridContent);
        ListView categories = activity.findViewById(R.id.listContent);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(4, categories.getAdapter().getCount()); // favourites, search, then the stub's two
        assertEquals(Arrays.asList("Harbor Chase", "Night Harbor", "Desert Run", "Mountain Pass"), titles(grid));

        // scrolled down to the last row: the next page is appended
        ((AbsListView.OnScrollListener) ReflectionHelpers.getField(grid, "mOnScrollListener")).onScroll(grid, 1, 3, 4);
        // The listener is read from the grid's private field because Robolectric does not scroll;
        // first 1 plus 3 visible equals the total of 4, meaning the last row is on screen, so one
        // more film arrives and the count becomes 5.
        waitFor(() -> grid.getAdapter().getCount() == 5);
        assertEquals("River Run", titles(grid).get(4));

        // Row 3 is the stub's second category, after favourites (0), search (1) and the first
        // category (2); it replaces the grid's films.
        click(categories, 3);
        waitFor(() -> titles(grid).equals(Arrays.asList("Paper Moon", "Little Harbor")));

        // The search row opens FilmSearchActivity instead of loading films into the grid.
        click(categories, 1);
        assertEquals(FilmSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Row 1 of the second category is Little Harbor, whose id is 202.
        click(grid, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilmDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(202, ((Film) detail.getParcelableExtra("film")).getId());
    }

    @Test
    public void theFavouriteToggleShowsInTheFilmsPanel() throws Exception {
        final FilmActivity films = Robolectric.buildActivity(FilmActivity.class).setup().get();
        final GridView grid = films.findViewById(R.id.gridContent);
        final GridView favourites = films.findViewById(R.id.gridFavorite);
        waitFor(() -> grid.getAdapter() != null);
        click(grid, 0);
        FilmDetailActivity detail = Robolectric.buildActivity(FilmDetailActivity.class, shadowOf(films).getNextStartedActivity()).setup().get();

        // Row 1 of the detail's option list toggles the favourite; idling the main looper lets the
        // change reach the films screen's panel.
        click((ListView) detail.findViewById(R.id.listFilmCate), 1);
        ShadowLooper.idleMainLooper();
        // Row 0 of the categories is favourites, which shows the favourite layout instead of the
        // film grid.
        click((ListView) films.findViewById(R.id.listContent), 0);
        assertEquals(View.VISIBLE, films.findViewById(R.id.layoutFavorite).getVisibility());
        assertEquals(Arrays.asList("Harbor Chase"), titles(favourites));

        // a new films screen loads the panel from the stored ids
        final FilmActivity again = Robolectric.buildActivity(FilmActivity.class).setup().get();
        waitFor(() -> ((GridView) again.findViewById(R.id.gridFavorite)).getAdapter() != null);
        assertEquals(Arrays.asList("Harbor Chase"), titles((GridView) again.findViewById(R.id.gridFavorite)));

        // A second toggle removes the film, which empties the first screen's panel and shows its
        // empty-state text.
        click((ListView) detail.findViewById(R.id.listFilmCate), 1);
        ShadowLooper.idleMainLooper();
        assertEquals(0, favourites.getAdapter().getCount());
        assertEquals(View.VISIBLE, films.findViewById(R.id.textEmptyFavorite).getVisibility());
    }

    @Test
    public void searchFindsTheStubsFilmsByAWordAndReportsNoneForAnother() throws Exception {
        FilmSearchActivity activity = Robolectric.buildActivity(FilmSearchActivity.class).setup().get();
        EditText keyword = activity.findViewById(R.id.editSearch);
        View search = activity.findViewById(R.id.buttonSearch);
        final GridView grid = activity.findViewById(R.id.gridContent);

        // A keyword of only spaces is rejected before any request, with the empty-search dialog.
        keyword.setText("   ");
        search.performClick();
        assertEquals(activity.getString(R.string.txt_empty_search), dialogMessage());

        keyword.setText("harbor");
        search.performClick();
        waitFor(() -> grid.getAdapter() != null);
        // Matching ignores case: "harbor" finds all three titles that contain Harbor.
        assertEquals(Arrays.asList("Harbor Chase", "Night Harbor", "Little Harbor"), titles(grid));

        // A word matching no film gives the empty-result dialog.
        keyword.setText("zebra");
        search.performClick();
        final String none = activity.getString(R.string.msg_search_film_empty);
        waitFor(() -> none.equals(dialogMessage()));

        // The grid still holds the harbor results after the empty search, so row 2 is Little
        // Harbor, id 202.
        click(grid, 2);
        assertEquals(202, ((Film) shadowOf(activity).getNextStartedActivity().getParcelableExtra("film")).getId());
    }

    @Test
    public void leavingSearchBeforeTheRequestStartsClosesTheScreen() {
        FilmSearchActivity activity = Robolectric.buildActivity(FilmSearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editSearch)).setText("harbor");
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the search task is still waiting to run
        activity.findViewById(R.id.buttonSearch).performClick();
        // The overridden executor never runs the task, so finish is called while the search is
        // still pending and must still leave the screen finishing.
        activity.finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailPlaysAFilmAndThenARelatedSeriesEpisodeInTheRightPlayer() throws Exception {
        AppController.getInstance().getSettingsStore().setPlayerType(1); // the "PLAYERTYPE" default, as home copies it
        // Harbor Chase, id 101, is the stub's first film.
        final Film harbor = stubFilms().get(0);
        FilmDetailActivity activity = Robolectric.buildActivity(FilmDetailActivity.class,
                new Intent().putExtra("film", harbor)).setup().get();
        assertEquals("Harbor Chase", ((TextView) activity.findViewById(R.id.textFilmTitle)).getText().toString());

        // Play starts the player and also reports a view, which the stub counts under filmViews by
        // film id.
        activity.findViewById(R.id.buttonPlay).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerEntertainmentActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(harbor.getVideoLink(), player.getStringExtra("video_link"));
        assertEquals("Harbor Chase", player.getStringExtra("video_title"));
        waitFor(() -> server.data().getJSONObject("filmViews").optInt("101") == 1);

        // related films in place; the series replaces the film and offers its episodes
        click((ListView) activity.findViewById(R.id.listFilmCate), 3);
        // Row 3 of the option list fills the detail's own grid with related films; row 1 there is
        // the series Night Harbor, for which Play shows an episode list dialog instead of starting
        // a player.
        final GridView related = activity.findViewById(R.id.gridContent);
        waitFor(() -> related.getAdapter() != null);
        click(related, 1);
        assertEquals("Night Harbor", ((TextView) activity.findViewById(R.id.textFilmTitle)).getText().toString());
        activity.findViewById(R.id.buttonPlay).performClick();
        ListView episodes = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The two episodes go to different players, index 1 to YoutubePlayerActivity and index 0
        // to PlayerEntertainmentActivity, so the target follows each episode rather than the film.
        click(episodes, 1);
        player = shadowOf(activity).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(stubFilms().get(1).getTapFilms().get(1).getLink(), player.getStringExtra("video_link"));
        waitFor(() -> server.data().getJSONObject("filmViews").optInt("102") == 1);
        // The episode dialog fetched earlier is reused for the second choice.
        click(episodes, 0);
        player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerEntertainmentActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Night Harbor - Episode 1", player.getStringExtra("video_title"));
    }

    @Test
    public void playingAFilmWithoutALinkSaysItIsBeingUpdated() {
        // This film has no playable link, so Play shows the updating-data toast instead of
        // starting a player.
        Film film = new Film(109, 1, null, "No Link", "", null, "", null, false);
        FilmDetailActivity activity = Robolectric.buildActivity(FilmDetailActivity.class, new Intent().putExtra("film", film)).setup().get();
        activity.findViewById(R.id.buttonPlay).performClick();
        assertEquals(activity.getString(R.string.txt_updating_data), ShadowToast.getTextOfLatestToast());
    }

    // adsType 1 in the stub's config: each screen's AdMob banner shows to a guest and hides from a VIP account
    @Test
    public void theBannerScreensShowTheAdmobBannerToAGuestOnly() throws Exception {
        // FilmDetailActivity needs a film extra, so the same intent is passed to every screen in
        // the list.
        Intent intent = new Intent().putExtra("film", stubFilms().get(0));
        List<Class<? extends BaseActivity>> screens = Arrays.asList(RadioActivity.class, FilmActivity.class, SiteActivity.class,
                GiftCodeActivity.class, FilmSearchActivity.class, FilmDetailActivity.class);
        for (Class<? extends BaseActivity> screen : screens) {
            View banner = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.admobView);
            assertEquals(screen.getSimpleName(), View.VISIBLE, banner.getVisibility());
        }
        // The stub accepts these credentials as the VIP account; the login screen finishes once
        // the reply is handled.
        final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_email)).setText("viewer@brivalio.test");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret123");
        login.findViewById(R.id.button_login).performClick();
        waitFor(login::isFinishing);
        // Screens built after login read the account state anew and hide the banner.
        for (Class<? extends BaseActivity> screen : screens) {
            View banner = Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.admobView);
            assertEquals(screen.getSimpleName(), View.GONE, banner.getVisibility());
        }
    }
}
