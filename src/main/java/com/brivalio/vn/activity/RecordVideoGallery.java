/*
 * Lists recorded video files from a fixed folder on external storage in a grid, newest first, and
 * lets the user play or delete them. onCreate starts loadRecords, whose task fills records through
 * readRecordFiles. Its result step calls showRecords, which binds the adapter, wires tap and
 * long-press, and starts loadThumbnails to add each item's thumbnail and duration while refreshing
 * the grid. Deleting one record or all of them runs a separate task whose result step edits
 * records and switches between the grid and the empty-state text. The records list is the state
 * these steps share.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.RecordAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.RecordItem;
import com.brivalio.vn.service.ForegroundAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

@SuppressLint("NewApi")
public class RecordVideoGallery extends BaseActivity {

    private TextView noRecordText;
    private ProgressBar progressBar;
    private GridView gridContent;

    /**
     * Stays null until readRecordFiles lists the folder. Tap and long-press map grid positions
     * straight into it, and the delete result steps shrink or clear it in place.
     */
    private ArrayList<RecordItem> records;
    private RecordAdapter adapter;

    // Async task
    private ForegroundAsyncTask<Void, Void> loadTask;
    /**
     * Each delete request overwrites this reference with a fresh task; nothing here cancels an
     * earlier one.
     */
    private ForegroundAsyncTask<Void, Boolean> deleteTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_video_gallery);
        // Views must be looked up before loadRecords, because its result step calls showRecords,
        // which uses them.
        initViews();
        loadRecords();

        this.refreshBannerAds();
    }

    private void initViews() {
        gridContent = (GridView) findViewById(R.id.gridContent);
        noRecordText = (TextView) findViewById(R.id.textNoRecord);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // ACTION BAR
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    private void loadRecords() {
        // The task body only fills records; view work waits for onResult, which calls showRecords.
        loadTask = new ForegroundAsyncTask<Void, Void>(false, this) {
            @Override
            protected Void runTask(Void... params) throws Exception {
                // read all record video
                readRecordFiles();
                return null;
            }

            @Override
            protected void onResult(Void result) {
                showRecords();
            }
        };
        // Runs on the shared thread pool rather than the serial default, so this listing, the
        // thumbnail pass and delete tasks can overlap.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showRecords() {
        // Null means the folder could not be listed; empty means every entry was skipped or none
        // exist. The progress bar is hidden in both branches.
        if (records == null || records.size() == 0) {
            gridContent.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            noRecordText.setVisibility(View.VISIBLE);
        } else {
            adapter = new RecordAdapter(this, records);
            gridContent.setAdapter(adapter);
            gridContent.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            noRecordText.setVisibility(View.GONE);
            gridContent.requestFocus();
            gridContent.setSelection(0);
            gridContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid position is used as an index into records, matching the order the
                    // adapter was built with.
                    RecordItem video = records.get(position);
                    // PLAY VIDEO OFFLINE
                    Bundle bundle = new Bundle();
                    bundle.putString("video_link", video.getUrl());
                    bundle.putString("video_title", video.getTitle());
                    bundle.putBoolean("is_record_video", true);

                    // choice player type
                    int playerType = AppController.getInstance().getSettingsStore().getPlayerType();
                    // Player types 1 and 2 both open PlayerEntertainmentActivity; any other value,
                    // including 0, opens PlayerEntertainmentDefaultActivity. The bundle flags the
                    // link as a local recording through is_record_video.
                    if (playerType == 1) {
                        openScreenWithExtras(PlayerEntertainmentActivity.class, bundle);
                    } else if (playerType == 2) {
                        openScreenWithExtras(PlayerEntertainmentActivity.class, bundle);
                    } else {
                        openScreenWithExtras(PlayerEntertainmentDefaultActivity.class, bundle);
                    }
                }
            });

            gridContent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    final RecordItem video = records.get(position);
                    confirmDeleteRecord(video);
                    return true;
                }
            });

            // Started only after the adapter exists, so its per-item notifyDataSetChanged calls
            // reach the grid.
            loadThumbnails();
        }
    }

    private void readRecordFiles() {
        // The same folder path is built again in deleteAllRecords; both must change together.
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/flyplay/record/";
        File directory = new File(folder);
        File[] recordFiles = directory.listFiles();
        // listFiles returns null when the folder is missing or unreadable. records is then left
        // untouched, so on first load showRecords shows the empty state.
        if (recordFiles == null) {
            return;
        }

        // Sort the files based on modified date descending in the array
        Arrays.sort(recordFiles, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByModified((File) o1, (File) o2);
            }

            public int compareByModified(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        // conver to ArrayList
        records = new ArrayList<>();
        // The loop index i, not the list position, becomes each item's index, so skipped files
        // leave gaps: files [a empty, b, c] give b index 1 and c index 2. deleteRecord matches on
        // this index, which is unique within one listing.
        for (int i = 0; i < recordFiles.length; i++) {
            if (recordFiles[i] == null) {
                continue;
            }

            String videoTitle = recordFiles[i].getName();
            String videoUrl = recordFiles[i].getAbsolutePath();
            File file = new File(videoUrl);
            // Zero-byte files are left out of the gallery, though deleteAllRecords still removes
            // them.
            if (file.length() == 0) {
                continue;
            }
            // Converts bytes to mebibytes with one decimal. The English locale keeps the separator
            // a dot: 1,572,864 bytes / 1,048,576 = 1.5, shown as "1.5 MB".
            double fileSizeInMB = file.length() / (1024.0 * 1024.0);
            String fileSize = String.format(Locale.ENGLISH, "%.1f", fileSizeInMB) + " MB";
            RecordItem video = new RecordItem(i, videoTitle, null, videoUrl, fileSize, null);
            records.add(video);
        }
    }

    private void loadThumbnails() {
        // Guards direct calls; showRecords only reaches here with a non-empty list.
        if (records == null) {
            return;
        }

        // Reuses the loadTask field; the listing task has already delivered its result by the time
        // this runs. The loop walks a copy, since a delete may shrink records meanwhile.
        final ArrayList<RecordItem> items = new ArrayList<>(records);
        loadTask = new ForegroundAsyncTask<Void, Void>(false, this) {
            @Override
            protected Void runTask(Void... params) throws Exception {
                for (int i = 0; i < items.size(); i++) {
                    RecordItem item = items.get(i);
                    // read thumbnail and set to item
                    String path = item.getUrl();
                    // createVideoThumbnail returns null when no frame can be read, and that null
                    // is stored as the item's thumbnail.
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                    item.setThumbnail(bitmap);
                    // get duration
                    MediaPlayer mp = MediaPlayer.create(RecordVideoGallery.this, Uri.parse(item.getUrl()));
                    int duration = mp != null ? mp.getDuration() : 0;
                    if (mp != null) {
                        mp.release();
                    }
                    if (duration != 0) {
                        // getDuration is in milliseconds, which formatTime turns into the note
                        // text.
                        String timeOfVideo = formatTime(duration);
                        item.setNote(timeOfVideo);
                    }
                    // notify ui
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // refresh gridview
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onResult(Void result) {
                // do nothing
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void confirmDeleteRecord(final RecordItem record) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title names the file, so the user can tell which recording the long press picked.
        builder.setTitle(getString(R.string.txt_confirm_delete) + ": " + record.getTitle())
                .setMessage(R.string.msg_confirm_delete_record)
                .setCancelable(true)
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletion starts only from the positive button; cancel or
                                // dismissal leaves the file alone.
                                deleteRecord(record);
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        }
                );

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reached from both the menu delete action and the Delete key.
     */
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txt_confirm_delete)
                .setMessage(R.string.msg_confirm_delete_all_record)
                .setCancelable(true)
                .setPositiveButton(R.string.txt_favourite_clear_all,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                deleteAllRecords();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        }
                );

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteRecord(final RecordItem record) {
        // The task is given the deleting text; its body returns whether the file was removed.
        deleteTask = new ForegroundAsyncTask<Void, Boolean>(this, true, true, getString(R.string.deleting)) {
            @Override
            protected Boolean runTask(Void... params) throws Exception {
                // Returns false, shown as a failure toast, when there is no path or the file is
                // already gone, for example removed outside the app since the listing.
                if (record.getUrl() == null) {
                    return false;
                }
                File file = new File(record.getUrl());
                if (!file.exists()) {
                    return false;
                }
                return file.delete();
            }

            @Override
            protected void onResult(Boolean result) {
                if (result) {
                    // Show toast success
                    showToast(R.string.msg_delete_success);
                    // remove from array & update ui
                    if (records != null) {
                        for (int i = 0; i < records.size(); i++) {
                            // Matches by the index assigned in readRecordFiles rather than by
                            // object or position, and removes only the first match.
                            if (records.get(i).getIndex() == record.getIndex()) {
                                records.remove(i);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                // When the last item goes, the empty-state text replaces the grid,
                                // the same state showRecords shows for an empty listing.
                                if (records.size() == 0) {
                                    noRecordText.setVisibility(View.VISIBLE);
                                    gridContent.setVisibility(View.GONE);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Show toast delete faile
                    showToast(R.string.msg_delete_faile);
                }
            }
        };
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void deleteAllRecords() {
        // Same task setup as deleteRecord, but the body works on the whole folder.
        deleteTask = new ForegroundAsyncTask<Void, Boolean>(this, true, true, getString(R.string.deleting)) {
            @Override
            protected Boolean runTask(Void... params) throws Exception {
                String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/flyplay/record/";
                File directory = new File(folder);
                // Lists the folder afresh instead of using records, so the zero-byte files the
                // gallery hid are removed too; a missing folder counts as success.
                File[] recordFiles = directory.listFiles();
                if (recordFiles == null) {
                    return true; // SUCCESS
                }

                // loop to delete
                boolean deleted = true;
                // The &= operator does not short-circuit, so every file is still tried after one
                // fails.
                for (int i = 0; i < recordFiles.length; i++) {
                    // A file that cannot be deleted makes the task report failure.
                    deleted &= recordFiles[i].delete();
                }

                return deleted;
            }

            @Override
            protected void onResult(Boolean result) {
                if (result) {
                    // Show toast success
                    showToast(R.string.msg_delete_success);
                    // remove from array & update ui
                    if (records != null) {
                        records.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // The list is now empty, so the empty-state text replaces the grid
                        // directly.
                        noRecordText.setVisibility(View.VISIBLE);
                        gridContent.setVisibility(View.GONE);
                    }
                } else {
                    // Show toast delete faile
                    showToast(R.string.msg_delete_faile);
                }
            }
        };
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The Delete key asks for delete-all confirmation and consumes the key; other keys go
            // to the superclass.
            case KeyEvent.KEYCODE_DEL:
                confirmDeleteAll();
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record_video_gallery_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // Up closes this screen. Both cases still reach super, whose return value is used.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete:
                confirmDeleteAll();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
