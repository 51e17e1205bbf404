/*
 * Plays a video whose list of stream entries arrives in the starting intent, turns each entry into
 * a playable stream address, and falls back through the list when anything fails. readIntentExtras
 * parses the comma-separated list, decrypting it unless is_record_video is set. loadCurrentSource
 * then examines currentUrl: a configured category prefix or one of several fixed prefixes sends it
 * to a loader that fetches, decrypts or pattern-matches an address on a background task, and any
 * other value is played directly. Loaders either hand a new value back to loadCurrentSource or
 * write currentUrl and call preparePlayer the first time and restartPlayback afterwards, while
 * their failure paths call tryNextServer. Playback, buffering and error listeners drive a spinner,
 * rate labels and the pause ad, timer threads fade the controller bar and server label, and key
 * and touch handlers provide seeking, play/pause and server choice.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.HttpCallback;
import com.brivalio.vn.callback.ResultCallback;
import com.brivalio.vn.callback.StatusCallback;
import com.brivalio.vn.model.Banner2;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.model.Credentials;
import com.brivalio.vn.model.ServerItem;
import com.brivalio.vn.model.UpdateInfo;
import com.brivalio.vn.service.ApiClient;
import com.brivalio.vn.service.ApiClient2;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpClient;
import com.brivalio.vn.service.HttpSender;
import com.brivalio.vn.service.MediaLookup;
import com.brivalio.vn.service.RequestParam;
import com.brivalio.vn.service.ServerResponse;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.HtmlUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.PopupMenuHelper;
import com.brivalio.vn.util.ScreenSize;
import com.brivalio.vn.widget.CustomVideoView;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PlayerEntertainmentDefaultActivity extends BasePlayerActivity implements OnBufferingUpdateListener, OnInfoListener, OnClickListener {

    /**
     * Surface of the video view, fetched in preparePlayer and handed to the MediaPlayer through
     * setDisplay once it is prepared.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Target height for the video view. It starts as the display height read in findViews, and on
     * tablets with a navigation bar measureNavBar enlarges it.
     */
    private int screenHeight;

    /**
     * One background task per loader kind; cancelTasks stops each one before a new source loads.
     * channelTask is reused by loadChannelSource, loadPatternSource and loadSiteSource, so it
     * holds whichever stage of that chain started last.
     */
    private ForegroundAsyncTask<Void, ServerResponse> channelTask;
    private ForegroundAsyncTask<Void, ServerResponse> vhtv1Task;
    private ForegroundAsyncTask<Void, ServerResponse> talktvTask;
    private ForegroundAsyncTask<Void, ServerResponse> tv101Task;
    private ForegroundAsyncTask<Void, String> vhtv2Task;

    /**
     * HTTP clients created inside the tasks' runTask. They are kept as fields so cancelTasks can
     * cancel an in-flight request before it cancels the task that owns it.
     */
    private HttpClient vhtv1Client;
    private HttpClient talktvClient;
    private HttpClient tv101Client;
    private HttpClient channelClient;
    private HttpClient requestClient;
    private String userAgent;
    /**
     * Pairs loaded from AppController in onCreate. setVideoUri matches each key as a leading
     * prefix of currentUrl and sends the matching value as the User-Agent header.
     */
    private ArrayList<Banner2> customHeaders;
    /**
     * These clients are created lazily on first use and then reused, so cancelTasks always reaches
     * the instance that has a request running.
     */
    private ApiClient fptplayClient;
    private ApiClient2 fptplay2Client;
    private HttpSender jsonSourceSender;

    private LinearLayout mediaController;
    private TextView mediaNameView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playPauseButton;
    private SeekBar seekBar;

    // Utils for view
    private Thread serverHideThread;
    private Thread controllerHideThread;
    private Animation controllerFadeOut;
    private ProgressBar progressBar;
    private CustomVideoView videoView;
    private TextView downloadRateView;
    private TextView loadRateView;
    private TextView serverView;

    /**
     * Entries parsed from video_link, in the same order as the server popup; serverIndex points
     * into this list 1-based.
     */
    private ArrayList<String> serverUrls;
    private String videoLink;
    private String videoTitle;
    /**
     * The entry being resolved or played. Loaders overwrite it with each intermediate or final
     * address, so it can hold a prefixed entry, a stream URL, an empty string or null.
     */
    private String currentUrl;
    private Animation serverFadeOut;
    private ScreenSize displaySize;

    private boolean isSeekable = true;
    /**
     * 1-based position of the playing entry in serverUrls. It is 0 only briefly while wrapping
     * around.
     */
    private int serverIndex = 1;
    private PopupMenuHelper serverPopup = null;
    /**
     * Set by preparePlayer. From then on, loaders call restartPlayback, which only swaps the URI
     * on the already-configured view.
     */
    private boolean playerStarted = false;
    /**
     * True after the user pauses with the play/pause button. While it is set, buffering callbacks
     * leave the video paused; picking a server from the popup clears it.
     */
    private boolean userPaused = false;
    /**
     * Navigation bar size in pixels. It stays 0 until measured, and also stays 0 when no matching
     * dimension resource exists.
     */
    private int navigationBarSize = 0;
    private int screenWidth = 0;
    /**
     * Copied from the session in onCreate. Only users for whom it is false get the pause ad.
     */
    private boolean isPremiumUser = false;

    private Handler progressHandler = new Handler();

    /**
     * Replaced by the is_record_video extra before the list is parsed. When it is false,
     * parseServerList decrypts the list first.
     */
    private boolean isRecordVideo = true;
    /**
     * Set by the first loadVmtSource call and cleared nowhere in this class, so every later call
     * uses refreshLink instead of requestLink.
     */
    private boolean resolverStarted = false;

    /**
     * UI-thread task that copies the playback position into the time labels and seek bar, then
     * reposts itself every 100 ms until it is removed from progressHandler.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            long totalDuration = videoView.getDuration();
            long currentDuration = videoView.getCurrentPosition();

            totalTimeView.setText("" + formatTime(totalDuration));
            currentTimeView.setText("" + formatTime(currentDuration));

            // Updating progress bar
            if (totalDuration == 0) {
                // The duration is 0 until the player knows it. In that case the bar is held at 0
                // instead of passing a zero total to calcPercent.
                seekBar.setProgress(0);
            } else {

                // calcPercent converts position and duration into a bar value; onPrepared sets the
                // bar's maximum to 100.
                int progress = calcPercent(currentDuration, totalDuration);
                seekBar.setProgress(progress);
            }

            // Running this thread every 100 milliseconds, used to get the current video position.
            progressHandler.postDelayed(this, 100);
        }
    };

    /**
     * Without network, a message is shown and none of the remaining setup runs, so no views are
     * bound. The order matters: customHeaders must be loaded before readIntentExtras starts
     * playback, and findViews must set the screen size and views before measureNavBar,
     * setupServerView and readIntentExtras use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_entertainment_default);

        if (!AppController.getInstance().isInternetAvailable()) {
            showMessageAsync(getString(R.string.text_unavailable_network_finish), true);
        } else {
            ChannelProgram program = AppController.getInstance().getCurrentSession();

            if (program != null) {
                isPremiumUser = program.isVipUser();
            }

            // For non-premium users the pause ad is prepared and shown at once. onPlay and the
            // buffering callbacks hide it again once playback runs.
            if (!isPremiumUser) {
                // initialize adds
                preparePauseAd();
                showPauseAd();

            } else {
                hidePauseAd();
            }

            customHeaders = AppController.getInstance().getPlayUserAgents();

            checkAppController();

            findViews();

            measureNavBar();

            setupServerView();
            readIntentExtras();
            setupListeners();

            setupInfoReceiver((TextView) findViewById(R.id.textDeviceInfo));
        }
    }

    /**
     * Adds the navigation bar size to the stored screen size so the video can fill the area the
     * hidden bar leaves. Tablets read the bar height for the current orientation and add it to
     * screenHeight. Phones read navigation_bar_height in portrait or navigation_bar_width in
     * landscape and add it to screenWidth. Example: a phone in landscape, 1920 pixels wide with a
     * 126-pixel bar, ends with screenWidth 2046.
     */
    private void measureNavBar() {
        if (hasNavigationBar()) {

            hideNavigationBar();

            // The size is looked up only while the cached value is still 0; once found, it is
            // reused.
            if (navigationBarSize == 0) {
                // Extend the video size by the navigation bar
                int orientation = getResources().getConfiguration().orientation;
                Resources resources = getResources();

                int resourceId = 0;

                // Tablets use the landscape height resource, while phones use the width resource
                // in landscape.
                if (AppController.getInstance().isTablet(this)) {
                    resourceId = resources.getIdentifier(orientation ==
                                    Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" :
                                    "navigation_bar_height_landscape",
                            "dimen", "android");
                } else {

                    resourceId = resources.getIdentifier(orientation ==
                                    Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" :
                                    "navigation_bar_width",
                            "dimen", "android");

                }

                // getIdentifier returns 0 when the named resource does not exist.
                // navigationBarSize then stays 0 and nothing is added below.
                if (resourceId > 0) {
                    navigationBarSize = getResources().getDimensionPixelSize(resourceId);
                }
            }

            if (AppController.getInstance().isTablet(this)) {
                screenHeight += navigationBarSize;
            } else {
                screenWidth += navigationBarSize;
            }
        }
    }

    /**
     * Reapplies the enlarged screenWidth and screenHeight to the video view and hides the
     * navigation bar again. It runs after the controller fades or is toggled off and after
     * playback is prepared, and acts only when a navigation bar exists and the view is bound.
     */
    private void resetVideoSize() {
        if (hasNavigationBar() && videoView != null) {
            hideNavigationBar();
            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            params.width = screenWidth;
            params.height = screenHeight;
            videoView.setLayoutParams(params);
        }
    }

    /**
     * Increments serverIndex and loads that entry. When the index runs past the list, it is set to
     * 0 and the method calls itself, so the increment lands on 1, the first entry. Example: with 3
     * servers and serverIndex 3, the index becomes 4, fails the size check and resets to 0, and
     * the nested call plays entry 1. The nested call's result is not passed up, so a wrap-around
     * returns false. Nothing happens once the activity is finishing or destroyed.
     */
    @SuppressWarnings("unused")
    private boolean tryNextServer(String message) {

        boolean isStarted = false;

        if (!isFinishing() && !isDestroyed()) {
            progressBar.setVisibility(View.VISIBLE);

            serverIndex++;

            if (videoView != null) {
                // The stop is posted with runOnUiThread so the video view is touched on the UI
                // thread whichever thread reached this method.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoView.stopPlayback();
                        videoView.clearFocus();
                    }
                });
            }

            if (serverUrls != null && serverUrls.size() >= serverIndex && serverIndex > 0) {
                currentUrl = serverUrls.get(serverIndex - 1);
                // Keeps the popup's selection in step with the newly chosen index.
                serverPopup.selectItemAt(serverIndex - 1);
                loadCurrentSource();

                isStarted = true;
            } else {
                serverIndex = 0;
                if (serverUrls != null && !serverUrls.isEmpty()) {
                    tryNextServer("");
                }
            }
        }

        return isStarted;
    }

    private ArrayList<String> parseServerList(String encryptList) {

        ArrayList<String> serverList = null;

        if ((encryptList != null)
                && !encryptList.trim().trim().isEmpty()) {

            // The check that follows handles a null or blank decryption result the same way as
            // blank input.
            if (!isRecordVideo) {
                encryptList = CryptoUtils.decryptField(encryptList);
            }

            if (encryptList != null && encryptList.trim().length() != 0) {
                String servers[] = encryptList.split(",");

                if (servers.length != 0) {
                    serverUrls = new ArrayList<String>();

                    ArrayList<ServerItem> items = new ArrayList<ServerItem>();
                    for (int i = 0; i < servers.length; i++) {

                        String server = servers[i].trim();
                        // Dropped pieces do not use up a title number, so titles count kept
                        // entries only and line up with serverUrls positions.
                        if (server.length() >= 2) {
                            // add
                            serverUrls.add(server);

                            String serverTitle = String.format(Locale.ENGLISH,
                                    getString(R.string.server_name),
                                    serverUrls.size());

                            items.add(new ServerItem(serverTitle, server));
                        }
                    }

                    serverPopup = new PopupMenuHelper(this, items);

                    // Removes the popup item at serverIndex - 1, which is the entry about to
                    // play.
                    serverPopup.selectItemAt(serverIndex - 1);

                    setupServerPopup();

                    serverList = serverUrls;
                }
            }
        }

        return serverList;
    }

    /**
     * Connects the view's play and pause events to the pause ad and loading indicators, the button
     * to togglePlayPause, and the seek bar to seeking. It dereferences the views, so findViews
     * must have run first.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {

        videoView.setOnPlayPauseListener(new CustomVideoView.OnPlayPauseListener() {
            @Override
            public void onPlay() {
                // start appsdk
                hidePauseAd();

                downloadRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPause() {
                if (!isPremiumUser) {
                    showPauseAd();
                }
            }
        });

        playPauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The state is read before toggling, so a click that pauses sets userPaused to
                // true and a click that resumes sets it to false.
                boolean isPlaying = videoView.isPlaying();
                togglePlayPause();
                userPaused = isPlaying;
            }
        });

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // When seeking is disabled, both touch start and touch release snap the thumb back
                // to 0.
                if (!isSeekable) {
                    seekBar.setProgress(0);
                } else {

                    // The updater is removed while the user drags and reposted after the seek.
                    // Otherwise it would move the thumb under the finger, and a second post would
                    // start a second chain.
                    progressHandler.removeCallbacks(progressUpdater);

                    int totalDuration = videoView.getDuration();
                    // calcBufferSize maps the bar value and total duration to the millisecond
                    // position passed to seekTo.
                    int currentPosition = calcBufferSize(seekBar.getProgress(), totalDuration);

                    videoView.seekTo(currentPosition);

                    scheduleProgressUpdate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (!isSeekable) {
                    seekBar.setProgress(0);
                } else {
                    progressHandler.removeCallbacks(progressUpdater);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromTouch) {
            }
        });
    }

    /**
     * The button icon shows the action that comes next: the pause icon while playing, the play
     * icon while paused. Nothing happens when either view is unbound.
     */
    private void togglePlayPause() {
        if (videoView != null && playPauseButton != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playPauseButton
                        .setImageResource(R.drawable.mediacontroller_play);
            } else {
                videoView.start();
                playPauseButton
                        .setImageResource(R.drawable.mediacontroller_pause);
            }
        }
    }

    /**
     * Binds the views, records the display size, and prepares the controller fade-out; when the
     * fade ends, the bar is hidden and the video is refitted. It ends by starting the controller
     * timer, so the bar fades 2700 ms after creation unless it is shown again first.
     */
    @SuppressWarnings("deprecation")
    private void findViews() {
        mediaController = (LinearLayout) findViewById(R.id.layoutMediaController);
        mediaNameView = (TextView) findViewById(R.id.textMediaName);
        currentTimeView = (TextView) findViewById(R.id.textCurrentTime);
        totalTimeView = (TextView) findViewById(R.id.textTotalTime);
        playPauseButton = (ImageButton) findViewById(R.id.buttonPlayPause);
        seekBar = (SeekBar) findViewById(R.id.mediacontrollerSeekbar);
        videoView = (CustomVideoView) findViewById(R.id.video_player);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_player);
        downloadRateView = (TextView) findViewById(R.id.textview_download_rate);
        loadRateView = (TextView) findViewById(R.id.textview_load_rate);
        serverView = (TextView) findViewById(R.id.textview_server);

        // The screen size read here is the base that measureNavBar later enlarges.
        setInfoView((TextView) findViewById(R.id.brightnessInfo));

        displaySize = new ScreenSize(this);
        screenHeight = displaySize.getHeight();
        screenWidth = displaySize.getWidth();

        controllerFadeOut = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);

        controllerFadeOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mediaController != null) {
                    mediaController.setVisibility(View.GONE);
                }

                resetVideoSize();
            }
        });

        scheduleControllerHide();
    }

    /**
     * Makes the server label open the popup through onClick and prepares the label's fade-out,
     * then starts its 2700 ms hide timer.
     */
    private void setupServerView() {
        serverView.setOnClickListener(this);

        serverFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        serverFadeOut.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The label is hidden only when a popup exists and is closed, so an open list
                // keeps its anchor visible. With no popup, the label stays visible.
                if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
                    serverView.setVisibility(View.GONE);
                }
            }
        });

        scheduleServerHide();

    }

    /**
     * Reads video_link, video_title and is_record_video from the intent extras. A missing
     * is_record_video reads as false, which turns on decryption in parseServerList. The first
     * parsed server is played first, matching serverIndex 1.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        videoLink = extras.getString("video_link");
        videoTitle = extras.getString("video_title");
        isRecordVideo = extras.getBoolean("is_record_video");

        if (videoLink == null) {
            try {
                showMessageAsync(getString(R.string.txt_updating_data), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // The title is wrapped in a coloured font tag after the watching text and rendered
            // through HtmlUtils.fromHtml.
            String title = getString(R.string.txt_watching)
                    + " <font color=\"#FFD510\">" + videoTitle + "</font>";

            mediaNameView.setText(HtmlUtils.fromHtml(title));
            mediaNameView.setSelected(true);

            ArrayList<String> servers = parseServerList(videoLink);

            if (servers == null || servers.size() == 0) {
                try {
                    showMessageAsync(getString(R.string.txt_error_channel), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // finish runs at once, while the error message is still being posted through
                // showMessageAsync's helper thread.
                finish();
            } else {
                // first video link
                currentUrl = servers.get(0);

                // The user agent comes from the update info when it is present; otherwise the
                // package name is used.
                UpdateInfo session = AppController.getInstance().getUpdateInfo();

                if (session != null) {
                    userAgent = session.getUserAgent();
                } else {
                    userAgent = getPackageName();
                }

                // Starts the resolution chain for the first entry. playerStarted is still false
                // here, so the resolved stream goes through preparePlayer.
                loadCurrentSource();
            }
        }
    }

    @SuppressWarnings("static-access")
    private void setVideoUri() {
        if (!isFinishing()) {
            // try load agent

            boolean hasAgent = false;
            Map<String, String> httpHeaders = new HashMap<String, String>();

            if (customHeaders != null) {
                for (int i = 0; i < customHeaders.size(); i++) {
                    Banner2 header = customHeaders.get(i);

                    if (currentUrl.indexOf(header.getKey()) == 0) {
                        httpHeaders.put("User-Agent", header.getValue());
                        hasAgent = true;

                        break;
                    }
                }
            }

            if (hasAgent) {
                videoView.setVideoURI(android.net.Uri.parse(currentUrl), httpHeaders);
            } else {
                videoView.setVideoURI(android.net.Uri.parse(currentUrl));
            }

            videoView.requestFocus();
        }
    }

    /**
     * First-time player setup: takes the surface, sets the URI, and attaches the prepared, info,
     * completion and error listeners. playerStarted is set on both branches, so later sources go
     * through restartPlayback. A null or blank currentUrl becomes "" and the next server is tried.
     * A failure while attaching, including NoClassDefFoundError, also tries the next server and
     * returns before the remaining listeners are set.
     */
    @SuppressWarnings("static-access")
    private void preparePlayer() {
        if (currentUrl == null || currentUrl.trim().isEmpty()) {
            currentUrl = "";
            playerStarted = true;

            tryNextServer("");
        } else {
            playerStarted = true;
            try {
                surfaceHolder = videoView.getHolder();
                surfaceHolder.setFormat(PixelFormat.RGBX_8888);

                setVideoUri();

                // Runs when the source is ready. It sizes the view, starts playback, shows the
                // duration, resets the bar to a 0 to 100 range, subscribes to buffering
                // percentages and starts the position updater. An exception in these steps tries
                // the next server.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    public void onPrepared(MediaPlayer mediaPlayer) {

                        playPauseButton
                                .setImageResource(R.drawable.mediacontroller_pause);

                        try {
                            sizeVideoToScreen(mediaPlayer);

                            videoView.start();
                            progressBar.setVisibility(View.GONE);

                            mediaPlayer.setDisplay(surfaceHolder);
                            mediaPlayer.setScreenOnWhilePlaying(true);

                            totalTimeView
                                    .setText("" + formatTime((long) mediaPlayer.getDuration()));

                            seekBar.setProgress(0);
                            seekBar.setMax(100);
                            mediaPlayer.setOnBufferingUpdateListener(PlayerEntertainmentDefaultActivity.this);

                            scheduleProgressUpdate();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            tryNextServer("");
                        }
                        // Player-level listener that hides the spinner on every info event and
                        // reports each one as handled.
                        mediaPlayer.setOnInfoListener(new OnInfoListener() {

                            @Override
                            public boolean onInfo(MediaPlayer mp, int what,
                                                  int extra) {
                                progressBar.setVisibility(View.GONE);
                                return true;
                            }
                        });

                        // After the view is refitted, the controller bar is shown and its 2700 ms
                        // hide timer restarts.
                        resetVideoSize();

                        mediaController.setVisibility(View.VISIBLE);
                        scheduleControllerHide();
                    }
                });

            } catch (java.lang.NoClassDefFoundError e) {
                e.printStackTrace();
                tryNextServer("");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                tryNextServer("");
                return;
            }

            // The activity's own onInfo handles the buffering start and end events reported by the
            // view.
            videoView.setOnInfoListener(this);
            videoView.setOnCompletionListener(new OnCompletionListener() {

                // At the end of the stream the video is paused, the button switches to play and
                // the spinner is hidden; no other entry is loaded.
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        if (videoView != null) {
                            videoView.pause();

                            playPauseButton
                                    .setImageResource(R.drawable.mediacontroller_play);
                        }

                        progressBar.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Every playback error moves to the next server; returning true reports the error as
            // handled.
            videoView.setOnErrorListener(new OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    try {
                        tryNextServer("");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Moves an already-configured player to the new currentUrl. It stops the old stream, resets
     * the time label and sets the new URI, relying on the listeners preparePlayer attached. Null
     * or blank addresses go to tryNextServer instead. The popup selection then follows
     * serverIndex.
     */
    private void restartPlayback() {

        if (videoView != null) {
            videoView.stopPlayback();
            videoView.clearFocus();
        }

        currentTimeView.setText(formatTime(0L));

        if (currentUrl == null || currentUrl.trim().isEmpty()) {
            currentUrl = "";
            tryNextServer("");
        } else {
            setVideoUri();

            serverPopup.selectItemAt(serverIndex - 1);
        }
    }

    /**
     * Stretches the view to the stored screen size without looking at the video's own dimensions
     * or aspect ratio.
     */
    private void sizeVideoToScreen(MediaPlayer mp) {

        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = screenWidth;
        params.height = screenHeight;
        videoView.setLayoutParams(params);
    }

    /**
     * Buffering start pauses a playing video and shows the spinner and cleared rate labels.
     * Buffering end resumes playback unless the user paused, and hides the ad and indicators.
     * Other codes are ignored, and every code returns true.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Only a playing video is paused, so a buffering start during a user pause leaves
                // the indicators as they were.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    progressBar.setVisibility(View.VISIBLE);
                    downloadRateView.setText("");
                    loadRateView.setText("");
                    downloadRateView.setVisibility(View.VISIBLE);
                    loadRateView.setVisibility(View.VISIBLE);
                }
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:

                // userPaused keeps a user pause in force after buffering ends; the indicators are
                // hidden either way.
                if (!userPaused) {
                    hidePauseAd();

                    if (!videoView.isPlaying()) {

                        try {
                            videoView.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            tryNextServer("");
                        }
                    }
                }

                progressBar.setVisibility(View.GONE);
                downloadRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
                break;
        }

        return true;
    }

    /**
     * Handles each buffered-percentage report. Below 15 the rate labels are shown. From 15 the
     * spinner is hidden and, unless the user paused, start is called again; the pause ad is hidden
     * only above 25. Example: 20 hides the spinner and starts playback but leaves the ad; 30 also
     * hides the ad. A start that throws moves to the next server.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        loadRateView.setText(percent + "%");

        if (percent < 15) {
            downloadRateView.setVisibility(View.VISIBLE);
            loadRateView.setVisibility(View.VISIBLE);
        } else {

            progressBar.setVisibility(View.GONE);

            if (!userPaused) {

                if (percent > 25) {
                    hidePauseAd();
                }
                try {
                    videoView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    tryNextServer("");
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows a notification dialog from any thread by going through a short-lived thread to
     * runOnUiThread, so the dialog is always built on the UI thread. finishActivity is passed on
     * unchanged to showNotificationDialog.
     */
    private synchronized void showMessageAsync(final String message,
                                               final boolean finishActivity) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                PlayerEntertainmentDefaultActivity.this
                        .runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showNotificationDialog(message, finishActivity);
                            }
                        });
            }
        }).start();
    }

    /**
     * Anchors the popup to the server label. serverPopup is created in parseServerList, so this
     * needs a list to have been parsed.
     */
    private void showServerPopup() {

        serverPopup.show(serverView);
    }

    /**
     * A list position p selects serverIndex p + 1. userPaused is cleared so buffering can resume
     * the new source.
     */
    private void setupServerPopup() {
        // If the clicked item cannot be read from the adapter, tryNextServer continues from the
        // index just set, so position p leads to entry p + 2.
        serverPopup.getListView().setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                serverPopup.dismiss();

                userPaused = false;
                serverIndex = position + 1;
                serverPopup.selectItemAt(position);

                ServerItem item = null;

                try {
                    item = (ServerItem) parent.getAdapter().getItem(position);
                } catch (Exception e) {
                    e.printStackTrace();
                    item = null;
                }

                if (item == null) {
                    tryNextServer("");
                } else {
                    progressBar.setVisibility(View.VISIBLE);

                    currentUrl = item.getUrl();

                    if (videoView != null) {
                        videoView.stopPlayback();
                        videoView.clearFocus();
                    }
                    loadCurrentSource();
                }
            }
        });

        // Closing the popup hides the label at once, without the fade.
        serverPopup.getPopupWindow().setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {

                serverView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Restarts the server label's hide timer. A previous timer still in its sleep is interrupted,
     * so it ends in InterruptedException and never fades the label. Any running fade is cancelled.
     * A new thread then fades the label on the UI thread after 2700 ms. Repeated calls therefore
     * keep the label visible until 2700 ms after the last call.
     */
    private void scheduleServerHide() {

        if (serverHideThread != null) {
            serverHideThread.interrupt();
        }

        if (serverView.getAnimation() != null) {
            serverView.getAnimation().cancel();
            serverView.clearAnimation();
        }

        serverHideThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    int HIDE_PAUSED_TIMEOUT = 2700;

                    Thread.sleep(HIDE_PAUSED_TIMEOUT);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverView.startAnimation(serverFadeOut);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        serverHideThread.start();
    }

    /**
     * Uses the same timer scheme for the controller bar. Its fade end hides the bar and calls
     * resetVideoSize.
     */
    private void scheduleControllerHide() {
        if (controllerHideThread != null) {
            controllerHideThread.interrupt();
        }

        if (mediaController.getAnimation() != null) {
            mediaController.getAnimation().cancel();
            mediaController.clearAnimation();
        }

        controllerHideThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int HIDE_PAUSED_TIMEOUT = 2700;
                    Thread.sleep(HIDE_PAUSED_TIMEOUT);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mediaController
                                    .startAnimation(controllerFadeOut);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        controllerHideThread.start();
    }

    /**
     * Resolves an entry that begins with a configured category prefix by POSTing the channel to
     * the prefix's URL. A code other than 100 or a blank body moves on. The body, decrypted when
     * the prefix is marked encrypted, is handled by prefix type. Type 1 is an address fed back
     * into loadCurrentSource, which may carry another prefix. Types 2 and 3 are JSON describing a
     * page for loadPatternSource. Type 4 is JSON for loadJsonSource. Any other type moves on.
     */
    private void loadChannelSource(final CategoryPrefix prefix, final String channel) {
        channelTask = new ForegroundAsyncTask<Void, ServerResponse>(
                false, this) {

            @Override
            protected ServerResponse runTask(Void... voids) throws Exception {

                List<RequestParam> param = new ArrayList<RequestParam>();
                param.add(new RequestParam("channel", channel));

                requestClient = new HttpClient(PlayerEntertainmentDefaultActivity.this);
                return requestClient.request(prefix.getUrl(), "POST", param);
            }

            @Override
            protected void onResult(ServerResponse result) {
                if (result.getCode() != 100) {
                    tryNextServer("");
                } else {
                    String response = result.getBody();

                    if (response == null || response.trim().isEmpty()) {
                        tryNextServer("");
                    } else {

                        String link = response;

                        if (prefix.isEncrypted()) {
                            link = CryptoUtils.decryptField(response);
                        }

                        link = link.trim();

                        if (prefix.getType() == 1) {
                            try {
                                currentUrl = link;
                                loadCurrentSource();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                tryNextServer("");
                            }
                        } else if (prefix.getType() == 2) {
                            try {
                                // Type 2 JSON supplies url, pattern, user_agent and
                                // request_method. The pattern is passed on and the site type is
                                // left null.
                                JSONObject json = new JSONObject(link);

                                String url = JsonParser.getStringOrNull(json, "url");
                                String pattern = JsonParser.getStringOrNull(json, "pattern");
                                String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                                String requestMethod = JsonParser.getStringOrNull(json, "request_method");

                                loadPatternSource(prefix, url, pattern, userAgent, requestMethod, null, channel);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                tryNextServer("");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                tryNextServer("");
                            }
                        } else if (prefix.getType() == 3) {
                            try {
                                JSONObject json = new JSONObject(link);

                                String url = JsonParser.getStringOrNull(json, "url");
                                // Type 3 passes site_type in place of a pattern, and
                                // loadPatternSource then forwards the fetched page to
                                // loadSiteSource.
                                String siteValue = JsonParser.getStringOrNull(json, "site_type");
                                String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                                String requestMethod = JsonParser.getStringOrNull(json, "request_method");

                                loadPatternSource(prefix, url, null, userAgent, requestMethod, siteValue, channel);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                tryNextServer("");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                tryNextServer("");
                            }
                        } else if (prefix.getType() == 4) {

                            loadJsonSource(link);

                        } else {
                            tryNextServer("");
                        }
                    }
                }
            }
        };

        channelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void loadJsonSource(String data) {

        try {
            JSONObject json = new JSONObject(data);

            String url = JsonParser.getStringOrNull(json, "url");

            if (url == null || url.trim().isEmpty()) {

                tryNextServer("");
            } else {

                url = url.trim();
                boolean isPost = JsonParser.getBooleanOrFalse(json, "isPostMethod");
                final String siteType = JsonParser.getStringOrNull(json, "siteType");
                final String channel = JsonParser.getStringOrNull(json, "channel");

                boolean postType = JsonParser.getBooleanOrFalse(json, "jsonPostType");
                String jsonPostData = JsonParser.getStringOrNull(json, "jsonPostData");

                JSONArray paramList = JsonParser.getArray(json, "paramList");
                JSONArray headerList = JsonParser.getArray(json, "headerList");

                RequestParams params = null;
                ArrayList<Banner2> headers = null;

                // An absent array leaves params or headers null rather than empty when they are
                // passed to HttpSender.
                if (paramList != null) {

                    params = new RequestParams();

                    for (int i = 0; i < paramList.length(); i++) {
                        JSONObject jsonPara = paramList.getJSONObject(i);

                        String key = JsonParser.getStringOrNull(jsonPara ,"key");
                        String value = JsonParser.getStringOrNull(jsonPara, "value");

                        params.put(key, value);
                    }
                }

                if (headerList != null) {
                    headers = new ArrayList<Banner2>();

                    for (int i = 0; i < headerList.length(); i++) {
                        JSONObject jsonHeader = headerList.getJSONObject(i);

                        String key = JsonParser.getStringOrNull(jsonHeader, "key");
                        String value = JsonParser.getStringOrNull(jsonHeader, "value");

                        headers.add(new Banner2(key, value));
                    }
                }

                // The sender is created once and reused, so cancelTasks can cancel the request it
                // is running.
                if (jsonSourceSender == null) {
                    jsonSourceSender = new HttpSender(this);
                }

                jsonSourceSender.send(isPost, url, params, headers, postType, jsonPostData, new StatusCallback() {
                    @Override
                    public void onFailure() {
                        tryNextServer("");
                    }

                    @Override
                    public void onResult(boolean successful, String result) {
                        if (result == null || result.trim().isEmpty()) {
                            tryNextServer("");
                        } else {

                            loadSiteSource(result.trim(), siteType, channel);
                        }
                    }
                });
            }
        } catch (JSONException ex) {
            ex.printStackTrace();

            tryNextServer("");
        }
    }

    private void loadPatternSource(final CategoryPrefix prefix, final String url, final String pattern, final String userAgent, final String requestMethod, final String siteType, final String channel) {
        channelTask = new ForegroundAsyncTask<Void, ServerResponse>(
                false, this) {

            @Override
            protected ServerResponse runTask(Void... voids) throws Exception {
                channelClient = new HttpClient();
                return channelClient.requestWithUserAgent(url, requestMethod, null, userAgent);
            }

            @Override
            protected void onResult(ServerResponse result) {
                if (result.getCode() != 100) {
                    tryNextServer("");
                } else {
                    String link = result.getBody();

                    if (link == null || link.trim().isEmpty()) {
                        tryNextServer("");
                    } else {
                        if (prefix.getType() == 2) {
                            Matcher matcher = null;

                            try {
                                Pattern patternSearch = Pattern.compile(pattern);
                                matcher = patternSearch.matcher(link);
                            } catch (Exception e) {
                                e.printStackTrace();
                                tryNextServer("");
                                return;
                            }

                            if (matcher.find()) {
                                String url = matcher.group(1);

                                // set server link
                                currentUrl = url;

                                // Start player
                                if (playerStarted) {
                                    restartPlayback();
                                } else {
                                    preparePlayer();
                                }
                            } else {
                                tryNextServer("");
                            }
                        } else if (prefix.getType() == 3) {
                            loadSiteSource(link, siteType, channel);
                        } else {
                            tryNextServer("");
                        }
                    }
                }
            }
        };

        channelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }

    /**
     * Posts siteType, channel and the fetched content to the server URL from the settings store,
     * decrypts the reply and feeds it back through loadCurrentSource. The result can therefore be
     * a direct address or another prefixed entry. A missing server URL, a code other than 100, a
     * blank reply, or an exception while decrypting or loading moves on.
     */
    private void loadSiteSource(final String content, final String siteType, final String channel) {
        String serverUrl = AppController.getInstance().getSettingsStore().getServerUrl();

        if (serverUrl == null || serverUrl.isEmpty()) {
            tryNextServer("");
        } else {
            channelTask = new ForegroundAsyncTask<Void, ServerResponse>(
                    false, this) {

                @Override
                protected ServerResponse runTask(Void... voids) throws Exception {
                    List<RequestParam> param = new ArrayList<RequestParam>();
                    param.add(new RequestParam("siteType", siteType));
                    param.add(new RequestParam("channel", channel));
                    param.add(new RequestParam("content", content));

                    requestClient = new HttpClient(PlayerEntertainmentDefaultActivity.this);

                    return requestClient.request(serverUrl, "POST", param);
                }

                @Override
                protected void onResult(ServerResponse result) {
                    if (result.getCode() != 100) {
                        tryNextServer("");
                    } else {
                        String response = result.getBody();

                        if (response == null || response.trim().isEmpty()) {
                            tryNextServer("");
                        } else {
                            String link = null;

                            try {
                                link = CryptoUtils.decryptField(response);
                                currentUrl = link;

                                loadCurrentSource();
                            } catch (Exception e) {
                                e.printStackTrace();

                                tryNextServer("");
                            }
                        }
                    }
                }
            };

            channelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    private void loadVhtv1Source(final String channel) {
        final Credentials credentials = AppController.getInstance().getCredentials();

        vhtv1Task = new ForegroundAsyncTask<Void, ServerResponse>(
                false, this) {

            @Override
            protected ServerResponse runTask(Void... voids) throws Exception {

                String url = AppController.getInstance().decodeText("oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc") + channel;
                vhtv1Client = new HttpClient();

                return vhtv1Client.requestWithUserAgent(url, "GET", null, credentials.getUserAgent());
            }

            @Override
            protected void onResult(ServerResponse result) {
                if (result.getCode() != 100) {
                    tryNextServer("");
                } else {
                    String response = result.getBody();

                    if (response == null || response.trim().isEmpty()) {
                        tryNextServer("");
                    } else {
                        try {
                            currentUrl = response;

                            if (credentials.getPattern() != null && !credentials.getPattern().trim().isEmpty()) {
                                Pattern patternSearch = Pattern.compile(credentials.getPattern());
                                Matcher matcher = patternSearch.matcher(currentUrl);

                                if (matcher.find()) {
                                    String url = matcher.group(1);

                                    // set server link
                                    currentUrl = url;
                                } else {
                                    tryNextServer("");
                                    return;
                                }
                            } else {
                                // split leaves a single piece when the marker is absent, so
                                // temps[1] throws; the catch below turns that into tryNextServer.
                                String[] temps = currentUrl.split(" src='");
                                String url = temps[1].split("'")[0];

                                // set server link
                                currentUrl = url;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            tryNextServer("");
                            return;
                        }

                        // Start player
                        if (playerStarted) {
                            restartPlayback();
                        } else {
                            preparePlayer();
                        }
                    }
                }
            }
        };

        vhtv1Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Finds the playlist group whose name equals the channel, ignoring case, and uses that group's
     * URL; the first match wins. No match, a null URL, or a URL shorter than 5 characters after
     * trimming becomes "", which preparePlayer and restartPlayback pass on to tryNextServer.
     * Example: channel "news" matches a group named "NEWS".
     */
    private void loadVhtv2Source(final String channel) {

        vhtv2Task = new ForegroundAsyncTask<Void, String>(false, this) {

            @Override
            protected String runTask(Void... voids) throws Exception {

                String url = "";

                ArrayList<ChannelGroup> groups = AppController.getInstance().getPlaylist();

                if (groups != null) {
                    for (int i = 0; i < groups.size(); i++) {
                        ChannelGroup group = groups.get(i);

                        if (group.getName().equalsIgnoreCase(channel)) {
                            url = group.getUrl();
                            break;
                        }
                    }
                }

                if (url == null || url.trim().length() < 5) {
                    url = "";
                }

                return url;
            }

            @Override
            protected void onResult(String url) {
                // set server link
                currentUrl = url;

                // Start player
                if (playerStarted) {
                    restartPlayback();
                } else {
                    preparePlayer();
                }
            }
        };

        vhtv2Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Fills the settings store's format string with the channel through String.format, fetches it
     * without a User-Agent, and plays the streamPath of the reply's video object. A blank channel
     * or format, a code other than 100, a blank body, a missing video object or malformed JSON
     * moves on.
     */
    private void loadTalktvSource(final String channel) {
        final String format = AppController.getInstance().getSettingsStore().getTalkTvUrl();

        if (channel.trim().isEmpty() || format == null || format.trim().isEmpty()) {
            tryNextServer("");
        } else {
            talktvTask = new ForegroundAsyncTask<Void, ServerResponse>(
                    false, this) {

                @Override
                protected ServerResponse runTask(Void... voids) throws Exception {
                    // Locale.ENGLISH keeps any number formatting in the format string the same
                    // regardless of the device locale.
                    String url = String.format(Locale.ENGLISH, format, channel);

                    talktvClient = new HttpClient();
                    return talktvClient.requestWithUserAgent(url, "GET", null, null);
                }

                @Override
                protected void onResult(ServerResponse result) {
                    if (result.getCode() != 100) {
                        tryNextServer("");
                    } else {
                        String response = result.getBody();

                        if (response == null || response.trim().isEmpty()) {
                            tryNextServer("");
                        } else {
                            try {
                                JSONObject json = new JSONObject(response);
                                JSONObject video = JsonParser.getObject(json, "video");

                                if (video == null) {
                                    tryNextServer("");
                                    return;
                                } else {
                                    currentUrl = JsonParser.getStringOrNull(video, "streamPath");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                tryNextServer("");
                                return;
                            }

                            // Start player
                            if (playerStarted) {
                                restartPlayback();
                            } else {
                                preparePlayer();
                            }
                        }
                    }
                }
            };

            talktvTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * POSTs the pairs from getTv101Params to an address built from a decoded base string plus the
     * channel, and plays the raw reply body as the stream address. A null or blank channel, a code
     * other than 100 or a blank body moves on.
     */
    private void loadTv101Source(final String channel) {
        if (channel == null || channel.trim().isEmpty()) {
            tryNextServer("");
        } else {

            tv101Task = new ForegroundAsyncTask<Void, ServerResponse>(
                    false, this) {

                @Override
                protected ServerResponse runTask(Void... voids) throws Exception {

                    String url = AppController.getInstance().decodeText("==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR") + channel;
                    tv101Client = new HttpClient();

                    // build post
                    List<RequestParam> postData = new ArrayList<RequestParam>();
                    ArrayList<Banner2> banners = AppController.getInstance().getTv101Params();

                    if (banners != null) {
                        for (int i = 0; i < banners.size(); i++) {
                            Banner2 banner = banners.get(i);

                            if (banner != null) {
                                // Null pairs are skipped. Concatenating with "" turns a null key
                                // or value into the text "null" rather than failing.
                                postData.add(new RequestParam("" + banner.getKey(), "" + banner.getValue()));
                            }
                        }
                    }

                    return tv101Client.request(url, "POST", postData);
                }

                @Override
                protected void onResult(ServerResponse result) {
                    if (result.getCode() != 100) {
                        tryNextServer("");
                    } else {
                        String response = result.getBody();

                        if (response == null || response.trim().isEmpty()) {
                            tryNextServer("");
                        } else {
                            // set server link
                            currentUrl = response;

                            // Start player
                            if (playerStarted) {
                                restartPlayback();
                            } else {
                                preparePlayer();
                            }
                        }
                    }
                }
            };

            tv101Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Asks ApiClient for a track address for the channel and plays it. A null or empty channel, an
     * unsuccessful or empty result, or a failed request moves on. The client is built once and
     * kept for reuse and cancellation.
     */
    private void loadFptplaySource(final String channel) {
        if (channel == null || channel.isEmpty()) {
            tryNextServer("");
        } else {
            if (fptplayClient == null) {
                fptplayClient = new ApiClient(this);
            }

            fptplayClient.requestData(2, channel, new HttpCallback() {
                @Override
                public void onResult(boolean successful, String trackUrl) {
                    if (!successful || trackUrl == null || trackUrl.isEmpty()) {
                        tryNextServer("");
                    } else {
                        // set server link
                        currentUrl = trackUrl;

                        // Start player
                        if (playerStarted) {
                            restartPlayback();
                        } else {
                            preparePlayer();
                        }
                    }
                }

                @Override
                public void onRequestFailed(Request request, IOException ex) {

                    tryNextServer("");
                }
            });
        }
    }

    /**
     * Same flow through ApiClient2.sendRequest. Its client is also created lazily and kept so that
     * cancelTasks can stop it.
     */
    private void loadFptplay2Source(final String channel) {
        if (channel == null || channel.isEmpty()) {
            tryNextServer("");
        } else {
            if (fptplay2Client == null) {
                fptplay2Client = new ApiClient2(this);
            }

            fptplay2Client.sendRequest(2, channel, new HttpCallback() {
                @Override
                public void onResult(boolean successful, String trackUrl) {
                    if (!successful || trackUrl == null || trackUrl.isEmpty()) {
                        tryNextServer("");
                    } else {
                        // set server link
                        currentUrl = trackUrl;

                        // Start player
                        if (playerStarted) {
                            restartPlayback();
                        } else {
                            preparePlayer();
                        }
                    }
                }

                @Override
                public void onRequestFailed(Request request, IOException ex) {
                    tryNextServer("");
                }
            });
        }
    }

    /**
     * Resolves the channel through a new MediaLookup. The first call in this activity uses
     * requestLink; every later call uses refreshLink, as tracked by resolverStarted. A successful
     * non-empty result is played, and anything else moves on.
     */
    private void loadVmtSource(final String channel) {
        if (channel == null || channel.isEmpty()) {
            tryNextServer("");
        } else {

           MediaLookup client = new MediaLookup(this);

            if (!resolverStarted) {

                resolverStarted = true;
                client.requestLink(channel, new ResultCallback() {
                    @Override
                    public void onFailure() {
                        tryNextServer("");
                    }

                    @Override
                    public void onResult(boolean successful, String result) {
                        if (!successful || result == null || result.isEmpty()) {
                            tryNextServer("");
                        } else {
                            // set server link
                            currentUrl = result;

                            // Start player
                            if (playerStarted) {
                                restartPlayback();
                            } else {
                                preparePlayer();
                            }
                        }
                    }
                });
            } else {
                client.refreshLink(channel, new ResultCallback() {
                    @Override
                    public void onFailure() {
                        tryNextServer("");
                    }

                    @Override
                    public void onResult(boolean successful, String result) {
                        if (!successful || result == null || result.isEmpty()) {
                            tryNextServer("");
                        } else {
                            // set server link
                            currentUrl = result;

                            // Start player
                            if (playerStarted) {
                                restartPlayback();
                            } else {
                                preparePlayer();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Central dispatcher. It first cancels outstanding tasks and clients so work for the previous
     * entry stops, then chooses a loader by what currentUrl starts with. A configured category
     * prefix is checked first, then the fixed prefixes in order. Anything else is treated as a
     * direct stream, passed through rewriteStreamUrl and played. The channel is the text after the
     * prefix, trimmed except for vhtv1. Any exception, including a prefix with nothing after it,
     * moves to the next server.
     */
    private void loadCurrentSource() {
        try {
            cancelTasks();

            CategoryPrefix prefix = AppController.getInstance().findPrefixEntry(currentUrl);

            if (prefix != null) {
                // split treats the prefix as a regular expression, and element 1 is the text
                // between its first and any second occurrence.
                loadChannelSource(prefix, currentUrl.split(prefix.getPrefix())[1]);
            } else if (currentUrl.indexOf("vhtv1=") == 0) {
                String[] temps = currentUrl.split("vhtv1=");
                String channel = temps[1];

                loadVhtv1Source(channel);
            } else if (currentUrl.indexOf("vhtv2=") == 0) {
                String[] temps = currentUrl.split("vhtv2=");
                String channel = temps[1].trim();

                loadVhtv2Source(channel);
            } else if (currentUrl.indexOf("talktv=") == 0) {
                String[] temps = currentUrl.split("talktv=");
                String channel = temps[1].trim();

                loadTalktvSource(channel);
            } else if (currentUrl.indexOf("tv101=") == 0) {
                String[] temps = currentUrl.split("tv101=");
                String channel = temps[1].trim();

                loadTv101Source(channel);
            } else if (currentUrl.indexOf("fptplay=") == 0) {
                String[] temps = currentUrl.split("fptplay=");
                String channel = temps[1].trim();

                loadFptplaySource(channel);
            } else if (currentUrl.indexOf("fptplay2=") == 0) {
                String[] temps = currentUrl.split("fptplay2=");
                String channel = temps[1].trim();

                loadFptplay2Source(channel);
            } else if (currentUrl.indexOf("vmt=") == 0) {
                String[] temps = currentUrl.split("vmt=");
                String channel = temps[1].trim();

                loadVmtSource(channel);
            } else {

                // Plain addresses are rewritten, then played through preparePlayer the first time
                // or restartPlayback after that.
                currentUrl = rewriteStreamUrl(currentUrl, 2);

                // Start player
                if (playerStarted) {
                    restartPlayback();
                } else {
                    preparePlayer();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            tryNextServer("");
        }

    }

    /**
     * Only the server label is handled; it opens the popup.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textview_server:
                showServerPopup();
                break;
        }
    }

    /**
     * Remote-control keys. Back finishes, left and right seek 20 seconds, menu toggles the server
     * popup, enter and centre show the controller, and play/pause toggles playback. Unlisted keys
     * go to the superclass, and so do enter and play/pause while the controller is unbound.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();

                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (videoView != null) {
                    // The position is clamped at 0; for example, pressing left at 12000 ms seeks
                    // to 0.
                    int targetPosition = videoView.getCurrentPosition() - 20000;

                    if (targetPosition <= 0) {
                        targetPosition = 0;
                    }

                    videoView.seekTo(targetPosition);
                }

                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (videoView != null) {
                    int totalPosition = videoView.getCurrentPosition();
                    int totalDuration = videoView.getDuration();

                    int targetPosition = totalPosition + 20000;

                    // Example: at 590000 of a 600000 ms video, 610000 would pass the end, so the
                    // seek goes to 598000, 2 seconds before the end.
                    if (targetPosition >= totalDuration) {
                        targetPosition = totalDuration - 2000;
                    }

                    videoView.seekTo(targetPosition);
                }

                handled = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                // When the popup is open, menu closes it and restarts the label's hide timer. When
                // it is closed, menu shows and focuses the label and opens the popup. Nothing
                // happens before a list is parsed.
                if (serverPopup != null) {
                    if (serverPopup.getPopupWindow().isShowing()) {
                        serverPopup.getPopupWindow().dismiss();

                        scheduleServerHide();
                    } else {
                        serverView.setVisibility(View.VISIBLE);
                        serverView.requestFocus();
                        serverPopup.show(serverView);
                    }
                }

                handled = true;
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (mediaController != null) {
                    mediaController.setVisibility(View.VISIBLE);

                    scheduleControllerHide();
                    handled = true;
                } else {
                    handled = super.onKeyUp(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                if (mediaController != null) {
                    mediaController.setVisibility(View.VISIBLE);
                    togglePlayPause();

                    scheduleControllerHide();
                    handled = true;
                } else {
                    handled = super.onKeyUp(keyCode, event);
                }
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Cancels each task that exists and is not already cancelled, cancelling its HTTP client
     * first. The reusable API clients and the sender are cancelled whenever they exist.
     * channelTask is shared by three loaders, so both channelClient and requestClient are
     * cancelled with it.
     */
    private void cancelTasks() {
        if (channelTask != null && !channelTask.isCancelled()) {
            if (channelClient != null) {
                channelClient.cancel();
            }

            if (requestClient != null) {
                requestClient.cancel();
            }

            channelTask.cancel(true);
        }

        if (vhtv1Task != null && !vhtv1Task.isCancelled()) {
            if (vhtv1Client != null) {
                vhtv1Client.cancel();
            }
            vhtv1Task.cancel(true);
        }

        if (vhtv2Task != null && !vhtv2Task.isCancelled()) {
            vhtv2Task.cancel(true);
        }

        if (talktvTask != null && !talktvTask.isCancelled()) {
            if (talktvClient != null) {
                talktvClient.cancel();
            }
            talktvTask.cancel(true);
        }

        if (tv101Task != null && !tv101Task.isCancelled()) {
            if (tv101Client != null) {
                tv101Client.cancel();
            }
            tv101Task.cancel(true);
        }

        if (fptplayClient != null) {
            fptplayClient.cancel();
        }

        if (fptplay2Client != null) {
            fptplay2Client.cancel();
        }

        if (jsonSourceSender != null) {
            jsonSourceSender.cancel();
        }

        if (jsonSourceSender != null) {
            jsonSourceSender.cancel();
        }
    }

    /**
     * Stops playback and outstanding work before closing. An exception there is only logged, so
     * the updater is still removed and super.finish still runs.
     */
    @Override
    public void finish() {

        try {
            if (videoView != null) {
                videoView.stopPlayback();
                videoView.clearFocus();
            }

            cancelTasks();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressHandler.removeCallbacks(progressUpdater);

        super.finish();
    }

    /**
     * Home finishes the activity, and the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each finger lift toggles the controls, and the event still reaches the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:

                toggleControls();
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Shows or hides the controller bar and server label together. The first block flips the label
     * when the bar is hidden and playback is paused, or when the bar is shown but the label is
     * not. Then a visible bar is hidden, the video is refitted, and the label is hidden unless the
     * popup is open. A hidden bar is shown along with the label, and both timers restart. Example:
     * bar hidden while playing skips the first block, and the second block shows both.
     */
    private void toggleControls() {
        if (mediaController != null) {
            boolean isShowing = mediaController.getVisibility() == View.VISIBLE;

            if (!isShowing && !videoView.isPlaying() || (isShowing && serverView.getVisibility() != View.VISIBLE)) {
                if (serverView.getVisibility() != View.VISIBLE) {
                    serverView.setVisibility(View.VISIBLE);
                    scheduleServerHide();
                } else {
                    serverView.setVisibility(View.GONE);
                }
            }

            if (isShowing) {
                mediaController.setVisibility(View.GONE);
                resetVideoSize();

                if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
                    serverView.setVisibility(View.GONE);
                }
            } else {
                mediaController.setVisibility(View.VISIBLE);
                serverView.setVisibility(View.VISIBLE);
                scheduleServerHide();
                scheduleControllerHide();
            }
        }
    }

    /**
     * Posts the updater after 100 ms. Because progressUpdater reposts itself, each call starts a
     * chain that runs until removeCallbacks, which is why the seek listener removes it before
     * calling this.
     */
    public void scheduleProgressUpdate() {
        // Resume the progress updates
        progressHandler.postDelayed(progressUpdater, 100);
    }
}
