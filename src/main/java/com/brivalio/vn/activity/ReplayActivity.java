/*
 * Shows replay categories fetched from the server and, for the chosen category, a date picker and
 * a list of replays; tapping a replay opens a player screen. Control runs onCreate →
 * loadCategories → handleCategoriesResponse → showCategories → loadReplays →
 * handleReplaysResponse, which fills the date popup and the replay list, and picking a date runs
 * loadReplaysForDate. Remote digit keys build a number in channelInput; 1.5 seconds after the last
 * digit a fade-out starts, and when it ends the number selects a category by list position. The
 * categories, selectedCategory and replays fields are shared by all these paths, and each
 * successful response replaces them. finish() cancels only the category request.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.ReplayCategoryAdapter;
import com.brivalio.vn.adapter.ReplayAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.ReplayDatePopup;
import com.brivalio.vn.model.Replay;
import com.brivalio.vn.model.ReplayCategory;
import com.brivalio.vn.model.ReplayDate;
import com.brivalio.vn.service.ServerResponse;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpClient;
import com.brivalio.vn.service.RequestParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ReplayActivity extends BaseActivity{
    private LinearLayout contentLayout;
    private ProgressBar mainProgressBar;
    private ProgressBar progressBar;
    private ListView categoryList;
    private ListView replayList;
    private TextView dayText;
    private TextView channelText;
    private ReplayCategoryAdapter categoryAdapter;
    /**
     * Stays null until a category response parses to a non-empty list, so code that indexes it
     * must run after that.
     */
    private ArrayList<ReplayCategory> categories;
    /**
     * Starts as an empty list so the replay click listener's size check works before any replay
     * response arrives; later responses replace the whole list.
     */
    private ArrayList<Replay> replays = new ArrayList<Replay>();
    private ReplayAdapter replayAdapter;
    /**
     * Digits typed on the remote, kept to at most four characters by appendChannelDigit and
     * cleared once the fade-out parses them.
     */
    private String channelInput = "";
    private Animation fadeOutAnimation;
    /**
     * The latest fade timer; each new digit interrupts it so only the last digit's timer can start
     * the fade.
     */
    private Thread hideThread;
    /**
     * Null until showCategories picks the first category; the replay requests read its index when
     * they run.
     */
    private ReplayCategory selectedCategory = null;
    private ReplayDatePopup datePopup;
    /**
     * Only the category request is kept here, so finish() can cancel it; the replay and date
     * requests are not stored.
     */
    private ForegroundAsyncTask<Void, ServerResponse> loadTask;
    /**
     * Set from the category task's background thread and read by finish(); it stays null until
     * that task starts running.
     */
    private HttpClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);

        // Views must be looked up before the request starts, because its callbacks show, hide and
        // fill them.
        initViews();
        loadCategories();
        refreshBannerAds();
    }

    /**
     * Looks up the views and builds the fade-out animation whose end commits the number typed on
     * the remote.
     */
    private void initViews() {
        contentLayout = (LinearLayout) findViewById(R.id.layoutContent);
        mainProgressBar = (ProgressBar) findViewById(R.id.progressbarMain);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        categoryList = (ListView) findViewById(R.id.listContent);
        replayList = (ListView) findViewById(R.id.listReplayItem);
        dayText = (TextView) findViewById(R.id.textSelectDay);
        channelText = (TextView) findViewById(R.id.textSelectedChannel);
        // Chuẩn bị hiệu ứng fade-out
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // The typed number is a zero-based position in categories, so typing "2" picks
            // categories.get(2), the third entry. If the input does not parse, the exception is
            // only logged and channelInput is not cleared.
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // tìm vị trí của kênh
                    int index = Integer.parseInt(channelInput);
                    // The input is cleared and the label hidden only after a successful parse,
                    // whether or not the number turns out to be in range.
                    channelInput = "";
                    channelText.setVisibility(View.GONE);
                    // xử lý tương tác kênh
                    if (categories != null && categories.size() != 0) {
                        // kiểm tra mảng
                        if (index < categories.size() && categoryAdapter != null) {
                            ReplayCategory category = categories.get(index);
                            // Choosing the category already shown does nothing, so no request is
                            // repeated for it.
                            if (category != null && category.getIndex() != selectedCategory.getIndex()) {
                                selectedCategory = category;
                                categoryAdapter.setSelectedId(category.getIndex());
                                categoryAdapter.notifyDataSetChanged();
                                // tải ngày phát lại của danh mục mới
                                loadReplays();
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The cap is checked before appending, so the input reaches at most four digits: "1234"
     * followed by "5" becomes "5".
     */
    private void appendChannelDigit(String digit) {
        // Stops the timer and any running fade first, so the label stays visible while digits are
        // still being typed.
        cancelChannelFade();
        if (channelInput.length() > 3) {
            channelInput = "";
        }
        channelInput += digit;
        channelText.setText(channelInput);
        channelText.setVisibility(View.VISIBLE);
        scheduleChannelFade();
    }

    /**
     * Interrupting the sleeping thread makes sleep throw InterruptedException, so that thread
     * never posts the animation. Cancelling a fade that has started and not ended calls the
     * listener's end callback, which commits and clears that number before the new digit is added.
     */
    private void cancelChannelFade() {
        if (hideThread != null) {
            hideThread.interrupt();
        }
        if (channelText.getAnimation() != null) {
            channelText.getAnimation().cancel();
            channelText.clearAnimation();
        }
    }

    // Tạo và bắt đầu luồng mới để ẩn TextView sau 1.5 giây
    private void scheduleChannelFade() {
        // A plain thread serves as the 1.5 second timer; only the fade is posted back to the UI
        // thread.
        hideThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    // Views can only be animated on the UI thread, so the fade is posted there and
                    // not started from the timer thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            channelText.startAnimation(fadeOutAnimation);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        hideThread.start();
    }

    @SuppressLint("NewApi")
    private void loadCategories() {
        Boolean isInternetAvailable = AppController.getInstance().isInternetAvailable();
        if (!isInternetAvailable) {
            showNotificationDialog(getString(R.string.txt_check_error_network), true);
        } else {
            loadTask = new ForegroundAsyncTask<Void, ServerResponse>(false, ReplayActivity.this) {
                @Override
                protected ServerResponse runTask(Void... voids) throws Exception {
                    ArrayList<RequestParam> params = new ArrayList<>();
                    // The endpoint key is passed unchanged to buildApiUrl.
                    String ContentUrl = AppController.getInstance().buildApiUrl("yVGcsFWeDFGdld2bylHTpNHd");
                    // Kept in a field, not a local, so finish() can cancel this request while it
                    // is in flight.
                    apiClient = new HttpClient(ReplayActivity.this);
                    return apiClient.request(ContentUrl, "POST", params);
                }

                @Override
                protected void onResult(ServerResponse serverResponse) {
                    if(serverResponse.getCode() != 100){
                        showRetryDialog(getString(R.string.txt_not_connect_server));
                    } else{
                        String response = serverResponse.getBody();
                        if (response == null || response.trim().isEmpty()) {
                            showRetryDialog(getString(R.string.txt_updating_data));
                        } else {
                            handleCategoriesResponse(response);
                        }
                    }

                }
            };
            // Thực thi AsyncTask
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A reply counts as good only when "code" is 1 and "data" is not blank. The same "data" string
     * is parsed twice, once as categories and once as replays. Content becomes visible before the
     * replays are checked. A parse exception shows the retry dialog.
     */
    private void handleCategoriesResponse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            int responseCode = JsonParser.getIntOrZero(jsonObj, "code");
            if(responseCode != 1){
                String message = JsonParser.getStringOrNull(jsonObj, "message");
                showRetryDialog(message);
            } else{
                String encryptedData = JsonParser.getStringOrNull(jsonObj, "data");
                if(encryptedData == null || encryptedData.trim().isEmpty()) {
                    showRetryDialog(getString(R.string.txt_updating_data));
                } else{
                    // The category list is parsed from the trimmed "data" string; an empty result
                    // stops here with a notification, and the replays are not parsed.
                    categories = JsonParser.parseReplayCategories(encryptedData.trim());
                    if (categories == null || categories.size() == 0) {
                        showNotificationDialog(getString(R.string.txt_updating_data), true);
                    } else{
                        contentLayout.setVisibility(LinearLayout.VISIBLE);
                        mainProgressBar.setVisibility(ProgressBar.GONE);
                        ArrayList<Replay> newReplays = JsonParser.parseReplays(JsonParser.getStringOrNull(jsonObj, "data").trim());
                        if (newReplays == null || newReplays.size() == 0){
                            showRetryDialog(getString(R.string.txt_updating_data));
                        }else {
                            // The list is replaced before showCategories runs, and that method in
                            // turn starts the per-category replay request.
                            replays = newReplays;
                            showCategories();
                        }
                    }
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            showRetryDialog(getString(R.string.txt_updating_data));
        } catch (Exception ex) {
            ex.printStackTrace();
            showRetryDialog(getString(R.string.txt_updating_data));
        }
    }

    /**
     * Builds a new adapter over the current categories on each successful load, selects the first
     * entry and starts loading its replays. Listeners are attached here, so list taps do nothing
     * until categories exist; a retry attaches them again, replacing the old ones.
     */
    private void showCategories() {
        // fill channel
        categoryAdapter = new ReplayCategoryAdapter(this, categories);
        categoryList.setAdapter(categoryAdapter);
        // gán default
        selectedCategory = categories.get(0);
        // đánh dấu danh mục được chọn
        highlightCategory(selectedCategory.getIndex());
        // gán sự kiện click cho các danh sách
        initListeners();
        // tải ngày phát lại
        loadReplays();
    }

    /**
     * Takes the category's own index, not its list position, because the adapter marks the
     * selection by that value.
     */
    private void highlightCategory(int index) {
        categoryAdapter.setSelectedId(index);
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Requests replays for whichever category selectedCategory holds when the background step
     * runs. While loading, the spinner shows and the list and day label are hidden; the result
     * hides the spinner and either fills the list or shows a notification. This task is not
     * stored, so finish() does not cancel it.
     */
    private void loadReplays() {
        Boolean isInternetAvailable = AppController.getInstance().isInternetAvailable();
        if (!isInternetAvailable) {
            showNotificationDialog(getString(R.string.txt_check_error_network), true);
        } else {
            new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // hiển thị thanh tiến trình đang tải
                    progressBar.setVisibility(View.VISIBLE);
                    replayList.setVisibility(View.GONE);
                    dayText.setVisibility(View.GONE);
                }

                @Override
                protected ServerResponse runTask(Void... voids) throws Exception {
                    List<RequestParam> params = new ArrayList<RequestParam>();
                    // The category's index is sent as a decimal string, so index 7 becomes "7".
                    params.add(new RequestParam("replay_category_id", (selectedCategory.getIndex() + "")));
                    String ContentUrl = AppController.getInstance().buildApiUrl("yVGcsFWeBxGb");
                    HttpClient apiClient = new HttpClient(ReplayActivity.this);
                    return apiClient.request(ContentUrl, "POST", params);
                }

                @Override
                protected void onResult(ServerResponse serverResponse) {
                    progressBar.setVisibility(View.GONE);
                    if(serverResponse.getCode() != 100){
                        showNotificationDialog(getString(R.string.txt_check_error_network), false);
                    }else{
                        String response = serverResponse.getBody();
                        if (response == null || response.trim().isEmpty()) {
                            hideReplayList();
                        } else {
                            handleReplaysResponse(response);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Requires "code" equal to 1 and a non-empty "replay_date" array. The date picker is set up
     * before the replays are checked, so the day label and popup stay usable even when
     * "replay_data" yields no items. Exceptions are only logged, and the screen keeps the state
     * its caller left: spinner gone, list hidden.
     */
    private void handleReplaysResponse(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            int responseCode = JsonParser.getIntOrZero(jsonObj, "code");
            if (responseCode != 1) {
                String message = JsonParser.getStringOrNull(jsonObj, "message");
                showNotificationDialog(message, true);
            } else {
                ArrayList<ReplayDate> replayDates;
                JSONArray replayDatesArray = JsonParser.getArray(jsonObj, "replay_date");
                replayDates = JsonParser.parseReplayDates(replayDatesArray);
                // nếu ngày phát lại trống, không hiển thị
                if(replayDates == null || replayDates.size() == 0){
                    showNotificationDialog(getString(R.string.txt_updating_data), false);
                }else{
                    // xử lý popup chọn ngày
                    setupDatePicker(replayDates);
                    // phân tích danh sách phát lại
                    ArrayList<Replay> newReplays = JsonParser.parseReplays(JsonParser.getStringOrNull(jsonObj, "replay_data").trim());
                    if(newReplays == null || newReplays.size() == 0){
                        showNotificationDialog(getString(R.string.txt_updating_data), false);
                    } else{
                        replays = newReplays;
                        showReplays();
                    }
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Category taps look up the item by list position and compare by index, so tapping the current
     * category only refreshes the highlight. Replay taps open a player for the tapped item.
     */
    private void initListeners() {
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReplayCategory category = categories.get(position);
                if(category != null) {
                    highlightCategory(category.getIndex());
                    if(category.getIndex() != selectedCategory.getIndex()) {
                        selectedCategory = category;
                        // Clearing the old replays and refreshing the adapter before the reload
                        // keeps items from the previous category off screen while the request
                        // runs.
                        replays.clear();
                        if(replayAdapter != null){
                            replayAdapter.notifyDataSetChanged();
                        }
                        replayList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        loadReplays();
                    }
                }
            }
        });

        replayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignores taps past the end of the current list, which can happen when the list
                // changes under the view.
                if(replays.size() > position){
                    Replay replay = replays.get(position);
                    if(replay == null){
                        showToast(getResources().getString(R.string.txt_updating_data) + " (403)");
                    } else{
                        String videoUrl = replay.getLink();
                        // The link is decrypted only to test that it is not blank and to choose a
                        // player; each player still receives the encrypted link.
                        String decryptUrl = CryptoUtils.decryptField(videoUrl);
                        if(decryptUrl == null || decryptUrl.trim().isEmpty()){
                            showToast(getResources().getString(R.string.txt_updating_data));
                        } else {
                            Bundle extras = new Bundle();
                            // indexOf equal to 0 means the decrypted link starts with "ytb=",
                            // which routes it to the YouTube player screen with no title.
                            if(decryptUrl.indexOf("ytb=") == 0) {
                                extras.putString("video_link", replay.getLink());
                                openScreenWithExtras(YoutubePlayerActivity.class, extras);
                            } else {
                                extras.putString("video_link", replay.getLink());
                                extras.putString("video_title", replay.getTitle());
                                // Player types 1 and 2 both open PlayerEntertainmentActivity; any
                                // other stored value opens the default player.
                                int playerType = AppController.getInstance().getSettingsStore().getPlayerType();
                                if(playerType == 1){
                                    openScreenWithExtras(PlayerEntertainmentActivity.class, extras);
                                } else if(playerType == 2){
                                    openScreenWithExtras(PlayerEntertainmentActivity.class, extras);
                                }else {
                                    openScreenWithExtras(PlayerEntertainmentDefaultActivity.class, extras);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the first date on the day label and builds a new popup over these dates on each call.
     * Picking a date closes the popup, shows that date and reloads the replays using the date's
     * getPosition() value, not its place in the popup list.
     */
    private void setupDatePicker(final ArrayList<ReplayDate> replayDates) {
        dayText.setVisibility(View.VISIBLE);
        dayText.setText(replayDates.get(0).getDate() + "");
        dayText.setVisibility(View.VISIBLE);
        // Khởi tạo popup chọn ngày
        datePopup = new ReplayDatePopup(this, replayDates);
        // Xử lý sự kiện khi nút được nhấn
        dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePopup.show(v);
            }
        });
        // Bắt sự kiện chọn item
        datePopup.getListView().setOnItemClickListener((parent, view, position, id) -> {
            datePopup.dismiss();
            ReplayDate replayDate = replayDates.get(position);
            dayText.setText(replayDate.getDate() + "");
            loadReplaysForDate(replayDate.getPosition());
        });
    }


    /**
     * Fetches the replays for one date of the current category, sending both ids. A non-100 code
     * gives a network notification, and an empty body hides the list. Parse errors are only logged
     * and leave the current list as it was.
     */
    private void loadReplaysForDate(final int dateId) {
        boolean isInternetAvailable = AppController.getInstance().isInternetAvailable();
        if(!isInternetAvailable){
            showNotificationDialog(getString(R.string.txt_check_error_network), false);
        } else{
            new ForegroundAsyncTask<Void, ServerResponse>(true, this) {
                @Override
                protected ServerResponse runTask(Void... voids) throws Exception {
                    List<RequestParam> params = new ArrayList<RequestParam>();
                    params.add(new RequestParam("replay_date_id", (dateId + "")));
                    // The category is read when the request runs, so a category change made just
                    // before that goes out with this date id.
                    params.add(new RequestParam("replay_category_id", (selectedCategory.getIndex() + "")));
                    String ContentUrl = AppController.getInstance().buildApiUrl("yVGcsFWeClHRhRXZ");
                    HttpClient apiClient = new HttpClient(ReplayActivity.this);
                    return apiClient.request(ContentUrl, "POST", params);
                }

                @Override
                protected void onResult(ServerResponse serverResponse) {
                    if(serverResponse.getCode() != 100){
                        showNotificationDialog(getString(R.string.txt_check_error_network), false);
                    }else{
                        String response = serverResponse.getBody();
                        if (response == null || response.trim().isEmpty()) {
                            hideReplayList();
                        } else {
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                int responseCode = JsonParser.getIntOrZero(jsonObj, "code");
                                if (responseCode != 1) {
                                    String message = JsonParser.getStringOrNull(jsonObj, "message");
                                    showNotificationDialog(message, false);
                                } else {
                                    JSONArray items = JsonParser.getArray(jsonObj, "replay_data");
                                    ArrayList<Replay> newReplays = JsonParser.parseReplays(items);
                                    if (newReplays == null || newReplays.size() == 0) {
                                        showNotificationDialog(getString(R.string.txt_updating_data), false);
                                    } else {
                                        replays = newReplays;
                                        showReplays();
                                    }
                                }
                            } catch (final JSONException e) {
                                e.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Hides the list without clearing replays, so the old items come back if the list is shown
     * again.
     */
    private void hideReplayList() {
        replayList.setVisibility(View.GONE);
    }

    /**
     * Makes a new adapter over the current replays on each call, so replayAdapter always refers to
     * the list last shown.
     */
    private void showReplays(){
        replayList.setVisibility(View.VISIBLE);
        replayAdapter = new ReplayAdapter(this, replays);
        replayList.setAdapter(replayAdapter);
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so the user must exit the screen or
     * retry. Retry reruns the whole category load, which on success rebuilds the adapters and
     * listeners.
     */
    private void showRetryDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.txt_tryagain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadCategories();
            }
        });
        builder.show();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys handled here return true so they are consumed; all others fall through to the base
        // class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                appendChannelDigit("0");
                return true;
            case KeyEvent.KEYCODE_1:
                appendChannelDigit("1");
                return true;
            case KeyEvent.KEYCODE_2:
                appendChannelDigit("2");
                return true;
            case KeyEvent.KEYCODE_3:
                appendChannelDigit("3");
                return true;
            case KeyEvent.KEYCODE_4:
                appendChannelDigit("4");
                return true;
            case KeyEvent.KEYCODE_5:
                appendChannelDigit("5");
                return true;
            case KeyEvent.KEYCODE_6:
                appendChannelDigit("6");
                return true;
            case KeyEvent.KEYCODE_7:
                appendChannelDigit("7");
                return true;
            case KeyEvent.KEYCODE_8:
                appendChannelDigit("8");
                return true;
            case KeyEvent.KEYCODE_9:
                appendChannelDigit("9");
                return true;
            case KeyEvent.KEYCODE_MENU:
                // The popup is toggled only after a replay response has created it and while the
                // day label is visible.
                if(dayText.isShown() && datePopup != null) {
                    if (datePopup.getPopupWindow().isShowing()) {
                        datePopup.dismiss();
                    } else {
                        datePopup.show(dayText);
                    }
                }
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Calls super.finish() first, then stops the category request if it is still live. apiClient
     * is null until that task's background step has started, so it is checked before use. Replay
     * and date requests are left running.
     */
    @Override
    public void finish() {
        super.finish();
        if(loadTask != null && !loadTask.isCancelled()){
            // apiClient chỉ được tạo khi tác vụ đã bắt đầu chạy nền
            if (apiClient != null) {
                apiClient.cancel();
            }
            loadTask.cancel(true);
        }
    }
}
