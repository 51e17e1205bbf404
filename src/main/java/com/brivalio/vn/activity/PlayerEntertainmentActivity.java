/*
 * Plays an entertainment video with Vitamio from a comma-separated list of fallback sources
 * carried in the launching intent, moving to the next source when a lookup or playback fails. Each
 * source string goes through resolveCurrentUrl, which either plays it directly or starts one of
 * several asynchronous lookups. Their callbacks store the address in currentUrl and call playVideo
 * the first time or resumePlayback afterwards, and some results loop back through
 * resolveCurrentUrl. The 1-based serverIndex, currentUrl and isPlayerReady are the state these
 * paths share; playNextServer, the server popup and the error listener all move serverIndex. The
 * rest drives the server button with its timed fade-out, the buffering indicators, the pause ad
 * and the D-pad and touch controls.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.HttpCallback;
import com.brivalio.vn.callback.ResultCallback;
import com.brivalio.vn.callback.StatusCallback;
import com.brivalio.vn.model.Banner2;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.model.ServerItem;
import com.brivalio.vn.model.UpdateInfo;
import com.brivalio.vn.service.ApiClient;
import com.brivalio.vn.service.ApiClient2;
import com.brivalio.vn.service.ServerResponse;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpClient;
import com.brivalio.vn.service.HttpSender;
import com.brivalio.vn.service.MediaLookup;
import com.brivalio.vn.service.RequestParam;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.PopupMenuHelper;
import com.brivalio.vn.util.ScreenSize;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.Request;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.OnPlayPauseListener;
import io.vov.vitamio.utils.OnZoomStretchListener;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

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

/**
 * Entertainment video player.
 *
 * <b>Playback blueprint</b>
 * <ol>
 *   <li>Receive the stream link and a "record-video" flag from the intent.</li>
 *   <li>Split the link on ',' — each entry is a fallback server.</li>
 *   <li>Display the first server (or a popup menu of all servers).</li>
 *   <li>If playback fails, advance to the next server.</li>
 * </ol>
 */
@SuppressLint("NewApi")
public class PlayerEntertainmentActivity extends BasePlayerActivity
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * Layout that the next zoom tap applies. It starts at 1, and taps cycle 1, 0, 2 and back to 1.
     * Only the value 1 lets resetVideoSize resize the view to the full screen.
     */
    private int zoomMode = 1;

    /**
     * Client for the resolveTv101 lookup. It is assigned inside the background task, so
     * cancelRequests can reach it only after that task has started running.
     */
    private HttpClient apiRequest;
    /**
     * Shared by resolveChannel and resolveEncrypted. Each new task overwrites it, so
     * cancelRequests can cancel only the most recent request.
     */
    private HttpClient formRequest;
    /**
     * Holds whichever of resolveChannel, resolveByPattern or resolveEncrypted started last.
     * cancelRequests cancels that one task only.
     */
    private ForegroundAsyncTask<Void, ServerResponse> resolveTask;
    /**
     * Task started by resolveTv101. It is kept apart from resolveTask so cancelRequests can also
     * cancel its apiRequest client.
     */
    private ForegroundAsyncTask<Void, ServerResponse> fetchTask;
    /**
     * Client created by resolveByPattern's background task and cancelled together with
     * resolveTask.
     */
    private HttpClient siteRequest;
    /**
     * Filled in loadIntentData from the update info, or from the package name when there is no
     * update info.
     */
    private String userAgent;
    /**
     * Taken from the video view in playVideo and set again as the display in onPrepared.
     */
    private SurfaceHolder surfaceHolder;
    private ProgressBar progressBar;
    private TextView downloadRateText;
    private TextView loadRateText;
    private VideoView videoView;
    private MediaController mediaController;

    /**
     * serverIndex will start from 1. It indicates the number of server being displayed.
     */
    private int serverIndex = 1;
    /**
     * Played on serverText by the hide thread. The listener attached by setupServerButton hides
     * the button when the animation ends.
     */
    private Animation fadeOutAnimation;

    /**
     * Pending delayed fade of the server button. scheduleHideInfo interrupts it before starting a
     * new one, so only the latest request fades the button.
     */
    private Thread hideThread;
    /**
     * False until the first vmt lookup. It makes resolveVmt use requestLink once and refreshLink
     * on every later lookup.
     */
    private boolean vmtRequested = false;
    /**
     * Created lazily by resolveJsonSource and reused by later calls. cancelRequests cancels it.
     */
    private HttpSender streamRequest;
    /**
     * Set from the controller's play/pause button and cleared when a server is picked. While it is
     * true, the buffering callbacks do not restart playback.
     */
    private boolean userPaused = false;
    /**
     * Set by playVideo. From then on every resolver hands its result to resumePlayback, which only
     * swaps the source, so the player listeners are registered once.
     */
    private boolean isPlayerReady = false;
    /**
     * When true, parseServerList uses the link as plain text and skips decryptField.
     */
    private boolean isRecordVideo = false;
    private int bufferThreshold = 35;   // percent
    private ArrayList<String> serverUrls;// servers separated by a comma in the <video_link> intent extra
    private TextView serverText;         // displays the current server, click to choose another one
    private PopupMenuHelper serverPopup = null;// the popup menu which contains the list of servers to choose from
    private int screenHeight = 0;        // The height of the device's screen
    private ApiClient2 serviceRequestAlt;
    private ApiClient serviceRequest;
    private int screenWidth;            // The width of the device's screen
    private ScreenSize screenInfo;
    /**
     * Starts as one raw server entry. Each resolution stage overwrites it until it holds an
     * address that setVideoSource can play.
     */
    private String currentUrl;
    /**
     * Pairs of URL prefix and user agent. setVideoSource sends the agent of the first pair whose
     * key begins currentUrl.
     */
    private ArrayList<Banner2> headerList;
    private String videoTitle;
    private String videoLink;

    // navigationBarSize will be 0 if the navigation bar is not present
    // on the device (e.g. has a menu button)
    private int navigationBarSize = 0;
    /**
     * Takes the session's VIP flag. When it is true, the pause ad is hidden in onCreate and the
     * play/pause listener never shows it again.
     */
    private boolean isFullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base activity must be created before any dialog can be shown or any layout set.
        super.onCreate(savedInstanceState);

        try {
            // If Vitamio is not initialized, onCreate returns before setContentView, so no views
            // are bound and nothing is resolved.
            if (!Vitamio.isInitialized(getApplicationContext())) {
                return;
            }
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
            // Each failure shows its own message and returns early, leaving every view field null.
            showNotificationDialog(getString(R.string.txt_msg_error_not_init_vitamio), true);
            return;
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            showNotificationDialog(getString(R.string.txt_msg_error_not_init_vitamio), false);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            showNotificationDialog(getString(R.string.txt_msg_error_occurred), true);
            return;
        }

        setContentView(R.layout.activity_player_entertainment);

        // Without a network connection no views are bound and no server is resolved; only the
        // dialog is shown.
        if (!AppController.getInstance().isInternetAvailable()) {
            showNotificationDialog(getString(R.string.text_unavailable_network_finish), true);
        } else {
            ChannelProgram currProgram = AppController.getInstance().getCurrentSession();
            if (currProgram != null) {
                // A null session leaves isFullscreen false, so the pause ad is prepared and shown.
                isFullscreen = currProgram.isVipUser();
            }
            if (!isFullscreen) {
                preparePauseAd();
                showPauseAd();
            } else {
                hidePauseAd();
            }

            // The prefix-to-agent list must be loaded before the first setVideoSource, which
            // loadIntentData can trigger.
            headerList = AppController.getInstance().getPlayUserAgents();
            checkAppController();

            // Order matters: this binds the views and reads the screen size, measureNavBar
            // then enlarges that size, and loadIntentData starts resolving the first server.
            bindViews();
            measureNavBar();
            loadIntentData();
            setupServerButton();

            // The device-info view is handed to the base class receiver once the layout is in
            // place.
            TextView settingInfoText = (TextView) findViewById(R.id.textDeviceInfo);
            setupInfoReceiver(settingInfoText);
        }
    }

    /**
     * Adds the navigation bar size to the screen size that bindViews read. It does nothing on
     * devices without a navigation bar, and the size is looked up only while navigationBarSize is
     * still 0.
     */
    private void measureNavBar() {
        if (hasNavigationBar()) {
            hideNavigationBar();
            if (navigationBarSize == 0) {
                // get navigation bar's size
                int orientation = getResources().getConfiguration().orientation;
                Resources resources = getResources();

                // Tablets use the bar height for both orientations, while phones use the bar width
                // in landscape, where the bar sits at the side.
                int substituteResId = 0;
                if (AppController.getInstance().isTablet(this)) {
                    substituteResId = resources.getIdentifier(
                            orientation == Configuration.ORIENTATION_PORTRAIT
                                    ? "navigation_bar_height"
                                    : "navigation_bar_height_landscape", "dimen", "android");
                } else {
                    substituteResId = resources.getIdentifier(
                            orientation == Configuration.ORIENTATION_PORTRAIT
                                    ? "navigation_bar_height" : "navigation_bar_width", "dimen",
                            "android");
                }

                // getIdentifier returns 0 when the platform lacks the named dimension;
                // navigationBarSize then stays 0 and the addition below changes nothing.
                if (substituteResId > 0) {
                    navigationBarSize = getResources().getDimensionPixelSize(substituteResId);
                }
            }

            // Adds again on every call; onCreate calls this only once, after bindViews has read
            // the base size. On phones the size always goes to the width, e.g. width 1794 plus a
            // 126-pixel bar gives 1920.
            if (AppController.getInstance().isTablet(this)) {
                screenHeight += navigationBarSize;
            } else {
                screenWidth += navigationBarSize;
            }
        }
    }

    /**
     * Resets the video view to the screen size.
     */
    private void resetVideoSize() {
        // Without a navigation bar the view keeps its layout size, and nothing is done before
        // bindViews has run.
        if (!hasNavigationBar() || videoView == null) {
            return;
        }
        hideNavigationBar();
        // Zoom modes 0 and 2 keep the layout that the zoom listener chose, so a hidden controller
        // does not undo a zoom tap.
        if (zoomMode == 1) {
            ViewGroup.LayoutParams surfaceViewLayoutParams = videoView.getLayoutParams();

            // reset the width and height to the screen size
            surfaceViewLayoutParams.width = screenWidth;
            surfaceViewLayoutParams.height = screenHeight;
            videoView.setLayoutParams(surfaceViewLayoutParams);
        }
    }

    /**
     * Binds the widgets and records the base screen size. It must run before measureNavBar, which
     * enlarges that size, and before loadIntentData, which can start playback.
     */
    private void bindViews() {
        videoView = (VideoView) findViewById(R.id.video_player);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_player);
        downloadRateText = (TextView) findViewById(R.id.textview_download_rate);
        loadRateText = (TextView) findViewById(R.id.textview_load_rate);
        serverText = (TextView) findViewById(R.id.textview_server);
        setInfoView((TextView) findViewById(R.id.brightnessInfo));

        // A single controller is reused across every server switch; playVideo attaches it to the
        // video view.
        mediaController = new MediaController(this, true);

        // screenWidth and screenHeight are the base values used by resetVideoSize and
        // adjustVideoLayout.
        screenInfo = new ScreenSize(this);
        screenWidth = screenInfo.getWidth();
        screenHeight = screenInfo.getHeight();
    }

    private void loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        // The link may hold several servers separated by commas. It is decrypted later unless the
        // record-video flag is set.
        videoLink = bundle.getString("video_link");
        videoTitle = bundle.getString("video_title");
        isRecordVideo = bundle.getBoolean("is_record_video");

        if (videoLink == null) {
            try {
                showNotificationDialog(getString(R.string.txt_updating_data), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Besides returning the list, parseServerList also builds serverPopup, which
            // playNextServer and resumePlayback later need.
            serverUrls = parseServerList(videoLink);

            if (serverUrls == null || serverUrls.size() == 0) {
                try {
                    showNotificationDialog(getString(R.string.txt_updating_data), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // No usable server means the activity ends right after the dialog is queued.
                finish();
            } else {
                // start with the first server
                currentUrl = serverUrls.get(0);
                // The controller listeners are registered before the first resolution, so taps
                // work while the first lookup is still pending.
                setupControllerListeners();
                UpdateInfo userInfo = AppController.getInstance().getUpdateInfo();
                if (userInfo != null) {
                    userAgent = userInfo.getUserAgent();
                } else {
                    userAgent = getPackageName();
                }
                // Starts resolving server 1; serverIndex is still at its initial value 1, matching
                // currentUrl.
                resolveCurrentUrl();
            }
        }
    }

    /**
     * Attempt to get an url from the server list. If the end of the list is reached, start again from the first server.
     *
     * @param msg is unused
     * @return if successfully
     */
    private boolean playNextServer(String msg) {
        // Advances serverIndex and resolves that server. Returns true when a server was started in
        // this call; when the index wraps, the outer call returns false even though the recursive
        // call restarts from the first server.
        boolean isStarted = false;

        // A finishing or destroyed activity stops the chain of retries here.
        if (!isFinishing() && !isDestroyed()) {
            // display progress-bar
            progressBar.setVisibility(View.VISIBLE);
            // set the next serverIndex
            serverIndex++;

            // Stopping is posted to the UI thread because resolver callbacks and the error
            // listener can call this method.
            if (videoView != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        videoView.stopPlayback();
                        videoView.clearFocus();
                    }
                });
            }

            // Past the end of the list the index is reset to 0 and the method calls itself, which
            // increments it to 1. With 3 servers and serverIndex 3, the increment gives 4, which
            // is beyond the list, so playback wraps back to server 1.
            if (serverUrls == null
                    || serverUrls.size() < serverIndex || serverIndex <= 0// index out of range
                    ) {
                // restart from the first server
                serverIndex = 0;

                // An empty or null list ends the recursion at once, so no retry loop starts.
                if (serverUrls != null && !serverUrls.isEmpty()) {
                    playNextServer("");
                }
            } else {
                // serverIndex is 1-based, so server 2 reads element 1.
                currentUrl = serverUrls.get(serverIndex - 1);
                // Keeps the popup's highlight in step with the server now being tried.
                serverPopup.selectItemAt(serverIndex - 1);
                resolveCurrentUrl();
                isStarted = true;
            }
        }

        return isStarted;
    }

    /**
     * Parsing the server information received from the intent
     *
     * @param myLink The intent information.
     * @return the server urls. NULL if <i>myLink</i> is NULL or empty.
     */
    private ArrayList<String> parseServerList(String myLink) {
        // Stays null for a null or blank link, a failed decryption, or a link made only of commas,
        // which splits into zero parts.
        ArrayList<String> result = null;

        if (myLink == null || myLink.trim().trim().isEmpty()) {
            return result;
        }

        String link = myLink;

        // Links for recorded videos arrive in plain text; all other links are decrypted first.
        if (!isRecordVideo) {
            link = CryptoUtils.decryptField(link);
        }

        if (link == null || link.trim().length() == 0) {
            return result;
        }

        // Each comma-separated part is one server, tried in list order.
        String[] servers = link.split(",");

        // number of servers
        int numServers = servers.length;

        // Writes the serverUrls field directly and returns the same list, so both references point
        // to it.
        if (numServers != 0) {
            serverUrls = new ArrayList<String>();
            ArrayList<ServerItem> menuItems = new ArrayList<ServerItem>();

            for (int i = 0; i < numServers; i++) {
                String aServerUrl = servers[i].trim();
                // server's url's minimum length is 2
                if (aServerUrl.length() < 2) {
                    continue;
                }

                serverUrls.add(aServerUrl);

                // Titles are numbered by the count of kept servers, so skipped parts leave no
                // gaps: the second kept entry is titled with 2.
                String title = String.format(Locale.ENGLISH, getString(R.string.server_name),
                        serverUrls.size());

                ServerItem aMenuItem = new ServerItem(title, aServerUrl);
                menuItems.add(aMenuItem);
            }

            // The popup is rebuilt each time the link is parsed; setupServerPopup then attaches
            // its click and dismiss listeners.
            serverPopup = new PopupMenuHelper(this, menuItems);

            // serverIndex starts from 1
            serverPopup.selectItemAt(serverIndex - 1);
            setupServerPopup();

            // The list may be empty when every part was too short; loadIntentData treats that like
            // null.
            result = serverUrls;
        }

        return result;
    }

    /**
     * Asks ApiClient, request type 2, for a playable address. An empty id, an unsuccessful or
     * empty response, or a network failure each move to the next server.
     */
    private void resolveFptPlay(String url) {
        if (url != null && !url.isEmpty()) {
            if (serviceRequest == null) {
                serviceRequest = new ApiClient(this);
            }

            // The client is created once and reused, so cancelRequests can cancel the pending
            // call.
            serviceRequest.requestData(2, url, new HttpCallback() {
                @Override
                public void onResult(boolean success, String content) {
                    if (!success || content == null || content.isEmpty()) {
                        playNextServer("");
                    } else {
                        // The response body is used as the playable address with no further
                        // resolution.
                        currentUrl = content;
                        if (isPlayerReady) {
                            resumePlayback();
                        } else {
                            playVideo();
                        }
                    }
                }

                @Override
                public void onRequestFailed(Request request, IOException exception) {
                    playNextServer("");
                }
            });
        } else {
            playNextServer("");
        }
    }

    /**
     * Same flow as resolveFptPlay, but through ApiClient2.sendRequest with request type 2.
     */
    private void resolveFptPlay2(String url) {
        if (url != null && !url.isEmpty()) {
            if (serviceRequestAlt == null) {
                serviceRequestAlt = new ApiClient2(this);
            }
            serviceRequestAlt.sendRequest(2, url, new HttpCallback() {
                @Override
                public void onResult(boolean success, String content) {
                    if (success && content != null && !content.isEmpty()) {
                        currentUrl = content;
                        if (isPlayerReady) {
                            resumePlayback();
                        } else {
                            playVideo();
                        }
                    } else {
                        playNextServer("");
                    }
                }

                @Override
                public void onRequestFailed(Request request, IOException exception) {
                    playNextServer("");
                }
            });
        } else {
            playNextServer("");
        }
    }

    /**
     * The first vmt= lookup uses requestLink and every later one uses refreshLink. onFailure also
     * moves to the next server.
     */
    private void resolveVmt(String url) {
        // A new MediaLookup is created for every call, so only vmtRequested carries state between
        // lookups.
        if (url != null && !url.isEmpty()) {
            MediaLookup apiClient = new MediaLookup(this);
            if (vmtRequested) {
                apiClient.refreshLink(url, new ResultCallback() {
                    @Override
                    public void onResult(boolean success, String result) {
                        if (success && result != null && !result.isEmpty()) {
                            currentUrl = result;
                            if (isPlayerReady) {
                                resumePlayback();
                            } else {
                                playVideo();
                            }
                        } else {
                            playNextServer("");
                        }
                    }

                    @Override
                    public void onFailure() {
                        playNextServer("");
                    }
                });
            } else {
                // The flag is set before the request returns, so a retry made while the first call
                // is pending already uses refreshLink.
                vmtRequested = true;
                apiClient.requestLink(url, new ResultCallback() {
                    @Override
                    public void onResult(boolean success, String result) {
                        if (success && result != null && !result.isEmpty()) {
                            currentUrl = result;
                            if (isPlayerReady) {
                                resumePlayback();
                            } else {
                                playVideo();
                            }
                        } else {
                            playNextServer("");
                        }
                    }

                    @Override
                    public void onFailure() {
                        playNextServer("");
                    }
                });
            }
        } else {
            playNextServer("");
        }
    }

    /**
     * Routes currentUrl by its prefix. A prefix registered in AppController wins over the built-in
     * ones; otherwise the literal prefixes are checked at position 0, and any other text is
     * rewritten and played as it is. For example "vmt=abc" sends "abc" to resolveVmt.
     */
    private void resolveCurrentUrl() {
        try {
            // Earlier lookups are cancelled first, so a slow older response cannot overwrite
            // currentUrl after the user or a retry has moved on.
            cancelRequests();

            // Registered prefixes are matched first, so one of them can shadow a built-in prefix.
            CategoryPrefix channelInfo = AppController.getInstance().findPrefixEntry(
                    currentUrl);

            // split takes the text after the first occurrence of the prefix; the prefix string is
            // used as a regular expression.
            if (channelInfo != null) {
                resolveChannel(channelInfo, currentUrl.split(channelInfo.getPrefix())[1]);
            } else if (currentUrl.indexOf("tv101=") == 0) {//TV101
                resolveTv101(currentUrl.split("tv101=")[1].trim());
            } else if (currentUrl.indexOf("fptplay=") == 0) {//FPTPlay
                resolveFptPlay(currentUrl.split("fptplay=")[1].trim());
            } else if (currentUrl.indexOf("fptplay2=") == 0) {//FPTPlay 2
                resolveFptPlay2(currentUrl.split("fptplay2=")[1].trim());
            } else if (currentUrl.indexOf("vmt=") == 0) {//VMT
                resolveVmt(currentUrl.split("vmt=")[1].trim());
            } else {
                // Plain addresses are rewritten with mode 2 before playing; the rewrite happens in
                // rewriteStreamUrl.
                currentUrl = rewriteStreamUrl(currentUrl, 2);
                if (isPlayerReady) {
                    resumePlayback();
                } else {
                    playVideo();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets currentUrl as the video source, adding a User-Agent header when a configured prefix
     * matches. A finishing activity sets no source.
     */
    private void setVideoSource() {
        if (!isFinishing()) {
            boolean isValid = false;
            Map<String, String> headers = new HashMap<>();
            String curHeader, curPrefix;

            if (headerList != null) {
                for (int i = 0; i < headerList.size(); i++) {
                    Banner2 header = headerList.get(i);
                    curPrefix = header.getKey();
                    curHeader = header.getValue();
                    // Matching is a plain prefix test and the first match wins, so a more specific
                    // prefix must come earlier in headerList.
                    if (currentUrl.indexOf(curPrefix) == 0) {
                        // Vitamio reads raw header lines from the "headers" entry, so an agent "X"
                        // becomes "User-Agent: X" followed by CRLF.
                        headers.put("headers", "User-Agent: " + curHeader + "\r\n");
                        isValid = true;
                        break;
                    }
                }
            }

            // Without a match the source is set with no extra headers.
            if (isValid) {
                videoView.setVideoURI(Uri.parse(currentUrl), headers);
            } else {
                videoView.setVideoURI(Uri.parse(currentUrl));
            }
            videoView.requestFocus();
        }
    }

    /**
     * Playing the resolved video
     */
    private void playVideo() {
        // A blank address still marks the player ready, so the next server goes through
        // resumePlayback instead of setting up the listeners again.
        if (currentUrl == null || currentUrl.trim().isEmpty()) {
            currentUrl = "";
            isPlayerReady = true;
            playNextServer("");
            return;
        }

        // Set before the setup below, so a resolver callback arriving later uses resumePlayback.
        isPlayerReady = true;

        try {
            // The quality and pixel format are set on the view before the source is given.
            videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);

            surfaceHolder = videoView.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);

            // Listeners are attached after the source is set; onPrepared fires once the player has
            // loaded this source.
            setVideoSource();

            videoView.setMediaController(mediaController);
            videoView.setOnInfoListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnBufferingUpdateListener(this);
            // On prepare, playback is set to normal speed, the layout is fitted to the video, the
            // title is shown in the controller and the controller is displayed.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // set playback speed to normal
                    mp.setPlaybackSpeed(1.0f);

                    // Reattaches the holder taken in playVideo as the display.
                    mp.setDisplay(surfaceHolder);

                    // Fits portrait videos by aspect ratio; resetVideoSize then may widen the view
                    // to the full screen while zoomMode is 1.
                    adjustVideoLayout(mp);

                    String videoTitleStr = getString(R.string.txt_watching) + " " + videoTitle;
                    mediaController.setIsHtmlFileName(true);
                    mediaController.setFileName(videoTitleStr);
                    mediaController.setFileNameTextSize(20);

                    // Keeps the screen awake while the video plays.
                    mp.setScreenOnWhilePlaying(true);
                    resetVideoSize();
                    mediaController.show();
                }
            });
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the source on an already set-up player: it stops the old stream, sets the new address
     * and moves the popup highlight. Listeners registered by playVideo stay in place.
     */
    private void resumePlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.clearFocus();
        }

        // A blank result moves on to the next server instead of setting an empty source.
        if (currentUrl == null || currentUrl.trim().isEmpty()) {
            currentUrl = "";
            playNextServer("");
            return;
        }
        setVideoSource();
        // serverIndex may have changed since the popup was last updated, for example after a wrap
        // in playNextServer.
        serverPopup.selectItemAt(serverIndex - 1);
    }

    /**
     * Runs a POST on a background executor to a base URL produced by decodeText, with the id
     * appended. Parameters come from the TV101 settings; response code 100 with a non-blank body
     * gives the playable address.
     */
    private void resolveTv101(final String myUrl) {
        if (myUrl == null || myUrl.trim().isEmpty()) {
            playNextServer("");
            return;
        }

        fetchTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                // The base address is decoded at run time; the id from the server entry is
                // appended after it.
                String baseUrl = AppController.getInstance().decodeText("==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR");
                String tv101Url = baseUrl + myUrl;
                apiRequest = new HttpClient();
                List<RequestParam> paramList = new ArrayList<>();
                Banner2 curParam;

                // Null entries are skipped; a null key or value becomes the text "null" because of
                // the string concatenation.
                ArrayList<Banner2> curHeaderList = AppController.getInstance().getTv101Params();
                if (curHeaderList != null) {
                    for (int i = 0; i < curHeaderList.size(); i++) {
                        curParam = curHeaderList.get(i);
                        if (curParam == null) {
                            continue;
                        }
                        paramList.add(new RequestParam(curParam.getKey() + "", curParam.getValue() + ""));
                    }
                }

                // This runs off the UI thread; onResult receives its response on the UI thread.
                return apiRequest.request(tv101Url, "POST", paramList);
            }

            @Override
            protected void onResult(ServerResponse apiResponse) {
                // Any code other than 100 counts as a failure and moves on to the next server.
                if (apiResponse.getCode() != 100) {
                    playNextServer("");
                } else {
                    String result = apiResponse.getBody();
                    if (result == null || result.trim().isEmpty()) {
                        playNextServer("");
                    } else {
                        currentUrl = result;
                        if (isPlayerReady) {
                            resumePlayback();
                        } else {
                            playVideo();
                        }
                    }
                }
            }
        };
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * POSTs the channel id to the prefix's URL and reads the reply according to the prefix type: 1
     * is a link to resolve again, 2 a page with a pattern, 3 an encrypted page, 4 a JSON request
     * description. Any other type, or a failure, moves to the next server.
     */
    private void resolveChannel(final CategoryPrefix prefix, final String channel) {
        resolveTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                List<RequestParam> paramList = new ArrayList<>();
                // The channel value is the text that followed the prefix in the server entry.
                paramList.add(new RequestParam("channel", channel));

                // The client is stored in formRequest before the request is sent, so
                // cancelRequests can cancel it.
                formRequest = new HttpClient(PlayerEntertainmentActivity.this);

                return formRequest
                        .request(prefix.getUrl(), "POST",
                                paramList);
            }

            @Override
            protected void onResult(ServerResponse apiResponse) {
                // Code 100 is the success code used by every ServerResponse check here.
                if (apiResponse.getCode() != 100) {
                    playNextServer("");
                    return;
                }

                String result = apiResponse.getBody();
                if (result == null || result.trim().isEmpty()) {
                    playNextServer("");
                    return;
                }

                // Encrypted prefixes return a ciphertext that decrypts to the same forms as the
                // plain replies.
                if (prefix.isEncrypted()) {
                    result = CryptoUtils.decryptField(result).trim();
                } else {
                    result = result.trim();
                }

                // Type 1 feeds the reply back into resolveCurrentUrl, so one prefix can chain into
                // another prefix or into a direct address.
                if (prefix.getType() == 1// result is another link to resolve
                        ) {
                    try {
                        currentUrl = result;
                        resolveCurrentUrl();
                    } catch (Exception e) {
                        e.printStackTrace();
                        playNextServer("");
                    }
                } else if (prefix.getType() == 2// page url with a regex pattern
                        ) {
                    try {
                        // The reply must be a JSON object with url, pattern, user_agent and
                        // request_method; a parse error moves to the next server.
                        JSONObject jsonObj = new JSONObject(result);

                        String myUrl = JsonParser.getStringOrNull(jsonObj, "url");
                        String pRegexPatternString = JsonParser.getStringOrNull(jsonObj, "pattern");
                        String pAgentString = JsonParser.getStringOrNull(jsonObj, "user_agent");
                        String pRequestMethod = JsonParser.getStringOrNull(jsonObj,
                                "request_method");

                        resolveByPattern(prefix, myUrl, pRegexPatternString, pAgentString,
                                pRequestMethod, null, channel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        playNextServer("");
                    } catch (Exception e) {
                        e.printStackTrace();
                        playNextServer("");
                    }
                } else if (prefix.getType() == 3// encrypted video
                        ) {
                    try {
                        // Type 3 carries site_type instead of a pattern; resolveByPattern then
                        // passes the page body to resolveEncrypted.
                        JSONObject jsonObj = new JSONObject(result);

                        String curResolvedUrl = JsonParser.getStringOrNull(jsonObj, "url");
                        String siteType = JsonParser.getStringOrNull(jsonObj, "site_type");
                        String pAgentString = JsonParser.getStringOrNull(jsonObj, "user_agent");
                        String pRequestMethod =
                                JsonParser.getStringOrNull(jsonObj, "request_method");
                        resolveByPattern(prefix, curResolvedUrl, null, pAgentString,
                                pRequestMethod, siteType, channel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        playNextServer("");
                    } catch (Exception e) {
                        e.printStackTrace();
                        playNextServer("");
                    }
                } else if (prefix.getType() == 4// json link source
                        ) {
                    // Type 4 describes the whole HTTP request in JSON; resolveJsonSource carries
                    // it out.
                    resolveJsonSource(result);
                } else {
                    playNextServer("");
                }
            }
        };
        resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds an HTTP request from a JSON description (url, isPostMethod, siteType, channel,
     * jsonPostType, jsonPostData, paramList, headerList), sends it through HttpSender and passes
     * the trimmed reply to resolveEncrypted. A missing url, a JSON error or an empty reply moves
     * to the next server.
     */
    private void resolveJsonSource(final String result) {
        try {
            JSONObject jsonObj = new JSONObject(result);

            String dataJSON = null;
            final String myUrl = JsonParser.getStringOrNull(jsonObj, "url");

            if (myUrl == null || myUrl.trim().isEmpty()) {
                playNextServer("");
                return;
            }

            // The trimmed URL is the one that is sent.
            final String validUrl = myUrl.trim();

            // Missing boolean keys read as false, so the default is a non-JSON GET-style request
            // as HttpSender defines it.
            boolean isPostMethod = JsonParser.getBooleanOrFalse(jsonObj, "isPostMethod");
            final String siteType = JsonParser.getStringOrNull(jsonObj, "siteType");
            final String channel = JsonParser.getStringOrNull(jsonObj, "channel");
            boolean jsonPostType = JsonParser.getBooleanOrFalse(jsonObj, "jsonPostType");

            dataJSON = JsonParser.getStringOrNull(jsonObj, "jsonPostData");

            // Parameters and headers stay null when their arrays are absent, and HttpSender
            // receives null in that case.
            JSONArray paramList = JsonParser.getArray(jsonObj, "paramList");
            JSONArray headerList = JsonParser.getArray(jsonObj, "headerList");

            JSONObject obj;
            String key, value;
            RequestParams params = null;
            ArrayList<Banner2> headers = null;

            // Each array entry is an object with key and value; a non-object entry throws
            // JSONException and moves to the next server.
            if (paramList != null) {
                params = new RequestParams();
                for (int i = 0; i < paramList.length(); i++) {
                    obj = paramList.getJSONObject(i);
                    key = JsonParser.getStringOrNull(obj, "key");
                    value = JsonParser.getStringOrNull(obj, "value");
                    params.put(key, value);
                }
            }

            if (headerList != null) {
                headers = new ArrayList<>();
                for (int i = 0; i < headerList.length(); i++) {
                    obj = headerList.getJSONObject(i);
                    key = JsonParser.getStringOrNull(obj, "key");
                    value = JsonParser.getStringOrNull(obj, "value");
                    headers.add(new Banner2(key, value));
                }
            }

            // Created once and reused across calls, so cancelRequests can cancel the pending send.
            if (streamRequest == null) {
                streamRequest = new HttpSender(this);
            }

            // The content of the reply decides the outcome; the success flag passed to onResult is
            // not checked.
            streamRequest.send(isPostMethod, validUrl, params, headers,
                    jsonPostType, dataJSON, new StatusCallback() {
                        @Override
                        public void onFailure() {
                            playNextServer("");
                        }

                        @Override
                        public void onResult(boolean success, String content) {
                            if (content == null || content.trim().isEmpty()) {
                                playNextServer("");
                            } else {
                                // siteType and channel come from this JSON, not from the prefix
                                // that started the chain.
                                resolveEncrypted(content.trim(), siteType, channel);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            playNextServer("");
        }
    }

    /**
     * Fetches a page with the given user agent and request method. For prefix type 2 it extracts
     * the playable address with the regular expression's first group; for type 3 it passes the
     * page to resolveEncrypted. A failed fetch or a missing match moves to the next server.
     */
    private void resolveByPattern(final CategoryPrefix prefix, final String url,
                                  final String pPattern, final String pUserAgent,
                                  final String pRequestMethod, final String siteType,
                                  final String channel) {
        resolveTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                // The client is kept in siteRequest so cancelRequests can cancel it together with
                // resolveTask.
                siteRequest = new HttpClient();

                // A null request method or user agent is passed on to requestWithUserAgent
                // unchanged.
                return siteRequest.requestWithUserAgent(url, pRequestMethod, null,
                        pUserAgent);
            }

            @Override
            protected void onResult(ServerResponse apiResponse) {
                if (apiResponse.getCode() != 100) {
                    playNextServer("");
                    return;
                }

                String result = apiResponse.getBody();
                if (result == null || result.trim().isEmpty()) {
                    playNextServer("");
                    return;
                }

                // Type 2 needs a pattern with at least one capturing group; the first match's
                // group 1 becomes the address.
                if (prefix.getType() == 2// result contains the playable video url
                        ) {
                    Matcher matcher;
                    try {
                        // A null or invalid pattern fails here and moves to the next server
                        // instead of crashing.
                        Pattern pattern = Pattern.compile(pPattern);
                        matcher = pattern.matcher(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        playNextServer("");
                        return;
                    }
                    if (matcher.find()) {
                        currentUrl = matcher.group(1);
                        if (isPlayerReady) {
                            resumePlayback();
                        } else {
                            playVideo();
                        }
                    } else {
                        playNextServer("");
                    }
                } else if (prefix.getType() == 3// encrypted video
                        ) {
                    // get result for encrypted video file
                    resolveEncrypted(result, siteType, channel);
                } else {
                    playNextServer("");
                }
            }
        };
        resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * POSTs siteType, channel and the fetched content to the server URL from the settings store,
     * decrypts the reply and runs it through resolveCurrentUrl again. The reply may therefore be
     * another prefixed entry or a direct address.
     */
    private void resolveEncrypted(final String content, final String siteType, final String channel) {
        // Without a configured server URL no request is made and the next server is tried.
        String serviceUrl = AppController.getInstance().getSettingsStore().getServerUrl();

        if (serviceUrl == null || serviceUrl.isEmpty()) {
            playNextServer("");
        } else {
            resolveTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
                @Override
                protected ServerResponse runTask(Void... params) throws Exception {
                    List<RequestParam> paramList = new ArrayList<>();
                    paramList.add(new RequestParam("siteType", siteType));
                    paramList.add(new RequestParam("channel", channel));
                    paramList.add(new RequestParam("content", content));

                    formRequest = new HttpClient(PlayerEntertainmentActivity.this);

                    return formRequest
                            .request(serviceUrl, "POST",
                                    paramList);
                }

                @Override
                protected void onResult(ServerResponse apiResponse) {
                    if (apiResponse.getCode() != 100) {
                        playNextServer("");
                        return;
                    }

                    String result = apiResponse.getBody();
                    if (result == null || result.trim().isEmpty()) {
                        playNextServer("");
                        return;
                    }
                    try {
                        // A failure in decryption or routing moves to the next server instead of
                        // leaving playback stalled.
                        result = CryptoUtils.decryptField(result);
                        currentUrl = result;
                        resolveCurrentUrl();
                    } catch (Exception e) {
                        e.printStackTrace();
                        playNextServer("");
                    }
                }
            };
            resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Landscape videos are left to the video view's own layout. Portrait and square videos are
     * fitted inside screenWidth by screenHeight while keeping their aspect ratio.
     */
    private void adjustVideoLayout(MediaPlayer mp) {
        // Adjust the size of the video
        // so it fits on the screen
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();

        // landscape video: let the video view lay it out
        if (videoHeight < videoWidth) {
            videoView.setVideoLayout(2, 0);
        } else {
            // A 720x1280 video has a ratio of 0.5625; a 1920x1080 screen has a ratio of about
            // 1.78.
            float videoProportion = (float) videoWidth / (float) videoHeight;
            float screenProportion = (float) screenWidth / (float) screenHeight;

            ViewGroup.LayoutParams lp = videoView.getLayoutParams();

            // A video wider than the screen's ratio fills the width. Otherwise it fills the
            // height: the 0.5625 example becomes 607 by 1080.
            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) screenHeight);
                lp.height = screenHeight;
            }
            videoView.setLayoutParams(lp);
        }
    }

    /**
     * The fade animation created here is replaced by setupServerButton, which onCreate runs
     * afterwards.
     */
    private void setupControllerListeners() {
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Nothing to do.
            }

            public void onAnimationRepeat(Animation animation) {
                // Nothing to do.
            }

            public void onAnimationEnd(Animation animation) {
                // Nothing to do.
            }
        });

        // Fired when user taps the zoom button; cycles through the video layouts
        mediaController.setOnZoomStretchListener(new OnZoomStretchListener() {
            @Override
            public void setOnClickZoomStretchListener() {
                // Each tap applies the layout stored in zoomMode and then stores the next one.
                switch (zoomMode) {
                    case 0:
                        videoView.setVideoLayout(0, 0);
                        zoomMode = 2;
                        break;
                    case 1:
                        videoView.setVideoLayout(1, 0);
                        zoomMode = 0;
                        break;
                    case 2:
                        videoView.setVideoLayout(2, 0);
                        zoomMode = 1;
                        break;
                    // An unexpected value applies layout 2 and stores 2, so the following tap goes
                    // on to layout 2 and then to 1.
                    default:
                        videoView.setVideoLayout(2, 0);
                        zoomMode = 2;
                        break;
                }
            }
        });

        // Fired when user taps the play/pause button
        mediaController.setOnPlayPauseListener(new OnPlayPauseListener() {
            @Override
            public void setOnClickPlayPauseListener(boolean isPlaying) {
                // isPlaying is the state reported by the controller at the tap, so a pause sets
                // userPaused and blocks the buffering auto-restart.
                userPaused = !isPlaying;
                // VIP sessions never toggle the pause ad.
                if (!isFullscreen) {
                    if (isPlaying) {
                        hidePauseAd();
                    } else {
                        showPauseAd();
                    }
                }
            }
        });

        // Fired when the controller is being hidden
        mediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                // The server button stays visible while its popup is open, so the list keeps its
                // anchor.
                if (serverPopup != null
                        && !serverPopup.getPopupWindow().isShowing()// the popup is NOT showing
                        ){
                    // Hide the server button
                    serverText.setVisibility(View.GONE);
                }
                // Restores the full-screen size each time the controller hides, as long as
                // zoomMode is 1.
                resetVideoSize();
            }
        });

        // Fired when the controller-view appears on screen
        mediaController.setOnShownListener(new MediaController.OnShownListener() {
            @Override
            public void onShown() {
                // Display the server button
                serverText.setVisibility(View.VISIBLE);

                // Restarts the 2.7-second countdown that fades the server button.
                scheduleHideInfo();
            }
        });
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering pauses the video and shows the spinner and statistics; the end of buffering
        // restarts playback unless the user paused. Rate changes update the text.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {// buffering started
                // Only a playing video is paused here, so a user pause is not reported as
                // buffering.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    progressBar.setVisibility(View.VISIBLE);
                    downloadRateText.setText("");
                    loadRateText.setText("");
                    downloadRateText.setVisibility(View.VISIBLE);
                    loadRateText.setVisibility(View.VISIBLE);
                }
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {// buffering ended
                // After a user pause the buffering indicators stay as they are and playback is not
                // resumed.
                if (!userPaused) {
                    hidePauseAd();
                    if (!videoView.isPlaying()) {
                        try {
                            videoView.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                    downloadRateText.setVisibility(View.GONE);
                    loadRateText.setVisibility(View.GONE);
                }
                break;
            }
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED: {// download rate
                // extra carries the download rate, shown as for example "512kb/s".
                downloadRateText.setText(extra + "kb/s" + "  ");
                break;
            }
            default:
                break;
        }
        // Reports every info event as handled.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Below 15 % only the statistics are shown. From 15 % on, the spinner hides and playback
        // starts unless the user paused. Above bufferThreshold (35), hidePauseAd is also
        // called. E.g. 20 % starts playback only; 40 % does both.
        loadRateText.setText(percent + "%");
        // just display info to download
        if (percent < 15) {
            // show download rate + buffer percent
            downloadRateText.setVisibility(View.VISIBLE);
            loadRateText.setVisibility(View.VISIBLE);
        } else {// play
            progressBar.setVisibility(View.GONE);
            if (!userPaused) {
                if (percent > bufferThreshold) {
                    hidePauseAd();
                }
                try {
                    // start is called on every update at or above 15 percent while the user has
                    // not paused.
                    videoView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished video is paused, not released, so the last frame stays on screen.
        try {
            if (videoView != null) {
                videoView.pause();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            // There is an error for this server, so try the next server
            playNextServer("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true to report the error as handled once the next server has been requested.
        return true;
    }

    /**
     * This method sets up the server button
     */
    private void setupServerButton() {
        // Tapping the button opens the server list anchored to it, once a popup exists.
        serverText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (serverPopup != null) {
                    serverPopup.show(serverText);
                }
            }
        });

        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // Nothing to do.
            }

            public void onAnimationRepeat(Animation animation) {
                // Nothing to do.
            }

            public void onAnimationEnd(Animation animation) {
                // Keep the server button while the popup is showing
                if (!serverPopup.getPopupWindow().isShowing()) {
                    serverText.setVisibility(View.GONE);
                }
            }
        });
        // The first hide countdown starts as soon as the button is set up.
        scheduleHideInfo();
    }

    /**
     * This method creates and binds a listener on the server popup
     */
    private void setupServerPopup() {
        // A tap on a server stops the current stream and resolves the chosen entry from scratch,
        // then clears userPaused so buffering can restart playback.
        serverPopup.getListView()
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        serverPopup.dismiss();

                        userPaused = false;

                        // serverIndex is 1-based, so list position 0 becomes server 1; a later
                        // playNextServer continues from the chosen server.
                        serverIndex = position + 1;
                        serverPopup.selectItemAt(position);

                        ServerItem item = null;
                        try {
                            item = (ServerItem) parent.getAdapter().getItem(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // If the item cannot be read, the server after the chosen one is tried.
                        if (item == null) {
                            playNextServer("");
                        } else {
                            progressBar.setVisibility(View.VISIBLE);

                            // The popup item holds the raw server entry, which resolveCurrentUrl
                            // resolves again.
                            currentUrl = item.getUrl();

                            if (videoView != null) {
                                videoView.stopPlayback();
                                videoView.clearFocus();
                            }

                            resolveCurrentUrl();
                        }
                    }
                });

        // Closing the popup always hides the button, even if the controller is still shown.
        serverPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // The displaying of the info is dependant on the visibility of
                // the button, so simply hide it
                serverText.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This method cancels any previous hide request, if any, and schedules a new one
     */
    private void scheduleHideInfo() {
        // Interrupting the sleeping thread makes it throw InterruptedException and skip its fade.
        if (hideThread != null) {
            hideThread.interrupt();
        }

        // A fade still running is stopped so the button shows fully again.
        if (serverText.getAnimation() != null) {
            serverText.getAnimation().cancel();
            serverText.clearAnimation();
        }

        hideThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The button fades 2.7 seconds after the last call.
                    Thread.sleep(2700);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            serverText.startAnimation(fadeOutAnimation);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        // Schedule a new one
        hideThread.start();
    }

    /**
     * Cancels every pending lookup: the last resolve task and its clients, the TV101 task and the
     * reusable service clients. It runs before each new resolution and on finish.
     */
    private void cancelRequests() {
        // A task already cancelled is skipped, so its clients are not cancelled again.
        if (resolveTask != null && !resolveTask.isCancelled()) {
            if (siteRequest != null) {
                siteRequest.cancel();
            }
            if (formRequest != null) {
                formRequest.cancel();
            }
            resolveTask.cancel(true);
        }

        if (fetchTask != null && !fetchTask.isCancelled()) {
            if (apiRequest != null) {
                apiRequest.cancel();
            }
            fetchTask.cancel(true);
        }

        // These clients are cancelled whether or not a request is pending.
        if (serviceRequest != null) {
            serviceRequest.cancel();
        }

        if (serviceRequestAlt != null) {
            serviceRequestAlt.cancel();
        }
        if (streamRequest != null) {
            streamRequest.cancel();
        }
    }

    /*
     * Terminate the activity and back to the previous activity
     */
    @Override
    public void finish() {
        // The stream is stopped only if it is playing; pending lookups are cancelled in every
        // case.
        super.finish();
        try {
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
                videoView.clearFocus();
            }
            cancelRequests();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Home finishes the activity and still passes the item to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        long curr;
        boolean result = false;// handling this keyCode or not

        // Returns true when the key was handled here; other keys go to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (mediaController != null) {
                    mediaController.show();
                    result = true;
                    break;
                }
                // Without a controller the key is handled by the base class.
                result = super.onKeyUp(keyCode, event);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center and Enter toggle play and pause and then show the controller.
                if (videoView == null) {
                    result = super.onKeyUp(keyCode, event);
                    break;
                } else if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                mediaController.show();
                result = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (videoView != null) {
                    // At 50 s of a 60 s video, 70 s would pass the end, so the seek goes to 58 s.
                    curr = videoView.getCurrentPosition();
                    long duration = videoView.getDuration();
                    // seek forward 20 seconds, but stay 2 seconds before the end
                    if ((curr + 20000) >= duration) {
                        curr = (duration - 2000);
                    } else {
                        curr += 20000;
                    }
                    videoView.seekTo(curr);
                }
                result = true;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (videoView != null) {
                    curr = videoView.getCurrentPosition();
                    // Seeking back from 15 s would go below zero, so the seek goes to 0.
                    if ((curr - 20000) > 0) {
                        curr -= 20000;
                    } else {
                        curr = 0;
                    }
                    videoView.seekTo(curr);
                }
                result = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                finish();
                result = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                // Menu toggles the server list. Closing it restarts the hide countdown; opening it
                // shows and focuses the button so the list can be used with the D-pad.
                if (serverPopup != null) {
                    if (serverPopup.getPopupWindow().isShowing()) {
                        serverPopup.getPopupWindow().dismiss();
                        this.scheduleHideInfo();
                    } else {
                        // Focus on the server selector to be able
                        // to work on the list
                        serverText.setVisibility(View.VISIBLE);
                        serverText.requestFocus();
                        serverPopup.show(serverText);
                    }
                }
                result = true;
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;

        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mediaController == null) {
                    return result;
                }

                boolean isMediaControllerShowing = mediaController.isShowing();

                // As && binds tighter than ||, the toggle runs either when the controller is
                // hidden and the video is not playing, or when the controller is shown and the
                // button is hidden.
                if (!isMediaControllerShowing && !videoView.isPlaying()
                        || isMediaControllerShowing
                        && serverText.getVisibility() != View.VISIBLE) {
                    if (serverText.getVisibility() != View.VISIBLE) {
                        serverText.setVisibility(View.VISIBLE);
                        this.scheduleHideInfo();
                    } else {
                        serverText.setVisibility(View.GONE);
                    }
                }
                break;
        }

        // result is never set to true above, so every touch also reaches the base class.
        if (result == false) {
            result = super.onTouchEvent(event);
        }

        return result;
    }
}
