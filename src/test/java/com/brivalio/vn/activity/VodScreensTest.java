/*
 * Exercises the on-demand browsing screens (the category grid, the replay list with its date popup
 * and the recordings gallery) against the shared server, plus the RecordItem parcel and a
 * cancelled ForegroundAsyncTask. Each screen is built with Robolectric and the test waits for its
 * adapter to fill. It then clicks items and checks the next started activity's extras, decrypting
 * the link with CryptoUtils where the screen encrypts it. The gallery tests write real files under
 * external storage and read the results through shadowed MediaPlayer and dialog objects.
 */
package com.brivalio.vn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.model.RecordItem;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.util.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VodScreensTest extends PlayerTestBase {

    @Test
    public void categoryScreenPagesChangesCategoryAndOpensThePlayers() throws Exception {
        // The URL extras go in the encoded form the screen receives. The test relies only on what
        // the server returns for them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseCategoryActivity.class)
                .putExtra("screen_horizontal", true)
                .putExtra("url_category", "i9GeUZ3co92dDFGdld2bylHTpNHd")
                .putExtra("url_list", "==gYvhHV2NHavdHTpNHd");
        BaseCategoryActivity screen = Robolectric.buildActivity(BaseCategoryActivity.class, intent).setup().get();
        GridView grid = screen.findViewById(R.id.gridContent);
        // The first page holds two items.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // Reporting first visible item 1, one visible item and a total of 2 puts the last item on
        // screen. That makes the screen fetch the next page, whose one item brings the count to 3.
        shadowOf(grid).getOnScrollListener().onScroll(grid, 1, 1, 2);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        // Position 2 is the item from the second page, so its title and link show that the paged
        // data reached the adapter.
        grid.performItemClick(null, 2, 2);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerEntertainmentActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Game show 3", player.getStringExtra("video_title"));
        assertEquals(server.url() + "/media/show-3.mp4", CryptoUtils.decryptField(player.getStringExtra("video_link")));

        ((ListView) screen.findViewById(R.id.listContent)).performItemClick(null, 1, 1);
        // The second category reloads the grid with its single item. Clicking that item opens the
        // YouTube player rather than the entertainment player.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        assertEquals(YoutubePlayerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void replayDatePopupLoadsThatDatesReplays() throws Exception {
        // Built without extras, the replay screen loads its default category and day by itself.
        ReplayActivity screen = Robolectric.buildActivity(ReplayActivity.class).setup().get();
        ListView replays = screen.findViewById(R.id.listReplayItem);
        TextView day = screen.findViewById(R.id.textSelectDay);
        waitFor(() -> replays.getAdapter() != null && replays.getAdapter().getCount() == 2);
        assertEquals("16/12", day.getText().toString());

        // Row 1 of the date popup is the earlier day. Choosing it reloads the list with that day's
        // one replay and updates the label.
        day.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.listview_menu)).performItemClick(null, 1, 1);
        waitFor(() -> replays.getAdapter().getCount() == 1);
        assertEquals("15/12", day.getText().toString());
        replays.performItemClick(null, 0, 0);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(server.url() + "/media/news-15.mp4", CryptoUtils.decryptField(player.getStringExtra("video_link")));
    }

    @Test
    public void aDateWithoutReplaysLeavesTheNextCategoryTapWorking() throws Exception {
        ReplayActivity screen = Robolectric.buildActivity(ReplayActivity.class).setup().get();
        ListView categories = screen.findViewById(R.id.listContent), replays = screen.findViewById(R.id.listReplayItem);
        waitFor(() -> replays.getAdapter() != null && replays.getAdapter().getCount() == 2);
        // Category 1 is chosen first, so the day picked below applies to it; that pick ends in the
        // screen's alert dialog instead of a list.
        categories.performItemClick(null, 1, 1);
        waitFor(() -> replays.getAdapter().getCount() == 1);

        screen.findViewById(R.id.textSelectDay).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.listview_menu)).performItemClick(null, 1, 1);
        waitFor(() -> screen.getAlertDialog() != null && screen.getAlertDialog().isShowing());
        // Tapping category 0 after the empty day must still load its two replays. The second
        // replay's link proves the list is the fresh one.
        categories.performItemClick(null, 0, 0);
        waitFor(() -> replays.getAdapter().getCount() == 2);
        replays.performItemClick(null, 1, 1);
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(server.url() + "/media/news-16b.mp4", CryptoUtils.decryptField(player.getStringExtra("video_link")));
    }

    @Test
    public void galleryListsNewestFirstPlaysAndDeletesOne() throws Exception {
        // The gallery reads recordings from this folder. The two files get distinct modification
        // times so that the newest-first order shows.
        File folder = new File(Environment.getExternalStorageDirectory(), "flyplay/record");
        folder.mkdirs();
        File older = record(folder, "older.mp4", 1000000L), newer = record(folder, "newer.mp4", 2000000L);
        // The create listener writes the list and the wait below reads it, possibly from different
        // threads, hence the copy-on-write list.
        List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports a 5000 ms duration, so reading the duration succeeds for both
        // files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        RecordVideoGallery gallery = Robolectric.buildActivity(RecordVideoGallery.class).setup().get();
        GridView grid = gallery.findViewById(R.id.gridContent);
        waitFor(() -> grid.getAdapter() != null);
        // the players that read the durations are released
        waitFor(() -> players.size() == 2 && players.stream().allMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END));
        assertEquals("newer.mp4", ((RecordItem) grid.getAdapter().getItem(0)).getTitle());

        // After the descending sort, position 1 is the older file. A recording is launched by its
        // plain absolute path with is_record_video set.
        grid.performItemClick(null, 1, 1);
        Intent player = shadowOf(gallery).getNextStartedActivity();
        assertEquals(older.getAbsolutePath(), player.getStringExtra("video_link"));
        assertTrue(player.getBooleanExtra("is_record_video", false));

        // A long press on item 0, the newer file, asks for confirmation. The positive button
        // deletes that file, and the grid drops to one entry.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertFalse(newer.exists());
        assertTrue(older.exists());
    }

    @Test
    public void aRecordWithoutAThumbnailParcelsAndReadsBack() {
        Parcel parcel = Parcel.obtain();
        // A null thumbnail must come back as null. setDataPosition(0) rewinds the parcel so
        // createFromParcel reads from the start.
        new RecordItem(0, "clip.mp4", null, "/records/clip.mp4", "1.0 MB", null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RecordItem copy = RecordItem.CREATOR.createFromParcel(parcel);
        assertNull(copy.getThumbnail());
        assertEquals("/records/clip.mp4", copy.getUrl());
    }

    @Test
    public void aTaskCancelledByTheCodeTakesItsProgressDialogAway() throws Exception {
        RecordVideoGallery gallery = Robolectric.buildActivity(RecordVideoGallery.class).setup().get();
        // With these arguments the task shows a progress dialog on execute, as the first assertion
        // checks.
        ForegroundAsyncTask<Void, Boolean> task = new ForegroundAsyncTask<Void, Boolean>(gallery, true, true, gallery.getString(R.string.deleting)) {
            protected Boolean runTask(Void... params) {
                return true;
            }

            protected void onResult(Boolean deleted) {
            }
        };
        task.execute();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Once the task cancelled from code reports FINISHED, its dialog must be gone.
        task.cancelTask();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Writes a 2048-byte file and stamps its modification time, which the gallery sorts by.
     */
    private static File record(File folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[2048]);
        out.close();
        file.setLastModified(modified);
        return file;
    }
}
