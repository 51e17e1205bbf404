/*
 * Plays a live channel in ExoPlayer. The channel's link decrypts to a comma-separated list of
 * server entries, and each entry is either a playable URL or a prefix-coded value such as
 * "talktv=…". playCurrent reads currentUrl, cancels pending lookups and sends prefix-coded values
 * to a resolver, which fetches the real stream address, stores it back in currentUrl and ends in
 * playResolvedUrl or playCurrent. Every failure, player errors included, goes to tryNextServer,
 * which advances the 1-based serverIndex and wraps to the first entry. The server popup and the
 * sliding channel list both reset this shared state and re-enter the same path.
 */
package com.brivalio.vn.activity;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.brivalio.vn.R;
import com.brivalio.vn.adapter.ItemLiveAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.HttpCallback;
import com.brivalio.vn.callback.JsonCallback;
import com.brivalio.vn.callback.ResultCallback;
import com.brivalio.vn.callback.StatusCallback;
import com.brivalio.vn.model.AppSettings;
import com.brivalio.vn.model.Banner2;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.Channel2;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.model.Credentials;
import com.brivalio.vn.model.ReplayInfo;
import com.brivalio.vn.model.GetLinkConfig;
import com.brivalio.vn.model.ItemLive;
import com.brivalio.vn.service.AccountManager;
import com.brivalio.vn.service.ApiClient;
import com.brivalio.vn.service.ApiClient2;
import com.brivalio.vn.service.AsyncHttpService;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpSender;
import com.brivalio.vn.service.LoginClient;
import com.brivalio.vn.service.MediaLookup;
import com.brivalio.vn.service.PlainHttpService;
import com.brivalio.vn.service.RequestParam;
import com.brivalio.vn.service.ServerResponse;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.PopupMenuHelper;
import com.brivalio.vn.util.ScreenSize;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.Request;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself in initPlayer as the player's event listener and the controller's visibility
 * listener, and as the click listener of the two overlay text views, so playback errors, state
 * changes and overlay taps all come back to methods of this class.
 */
public class LiveExoPlayerActivity extends BasePlayerActivity implements View.OnClickListener, Player.EventListener,
        PlaybackControlView.VisibilityListener {

    /**
     * Shared by every instance of the activity and made the process-wide default CookieHandler in
     * onCreate. ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that sent
     * them, so cookies set during resolution stay available to later requests to that same host.
     */
    private static final CookieManager cookieManager;
    /**
     * Static, so bandwidth estimates carry over between player instances and between launches in
     * the same process. It feeds both the adaptive track selection in initPlayer and every data
     * source factory built with useBandwidthMeter set to true.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * Server entries of the current channel in popup order. parseServerList rebuilds the list, and
     * tryNextServer indexes it with serverIndex - 1.
     */
    private ArrayList<String> serverUrls;
    /**
     * Holds either a playable stream address or a prefix-coded value that playCurrent still has to
     * resolve. Each resolver overwrites it with its result, so its meaning depends on where in the
     * chain the code is.
     */
    private String currentUrl;
    private ArrayList<ItemLive> liveItems;
    /**
     * Kept as fields only so cancelTasks can cancel a lookup still running when the user switches
     * server or channel.
     */
    private ForegroundAsyncTask<Void, String> urlTask;
    private ForegroundAsyncTask<Void, ServerResponse> serverTask;
    private AuthHttpService authHttpService;
    private PlainHttpService plainHttpService;
    private LoginClient loginClient;
    private ApiClient apiClient;
    private ApiClient2 apiClient2;
    private AccountManager accountManager;
    private HttpSender httpSender;
    /**
     * Used only for URIs whose scheme is exactly "rtmp". Every other source uses
     * dataSourceFactory.
     */
    private RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();

    // server popup
    private int serverIndex = 1;
    /**
     * Null until parseServerList first builds it, and replaced on every channel change.
     * serverIndex above is 1-based, so the popup row of the active server is serverIndex - 1.
     */
    private PopupMenuHelper serverPopup = null;

    /**
     * True while playback was started from the sliding channel list. playResolvedUrl then leaves
     * the popup selection alone, because parseServerList has already selected the row.
     */
    private boolean fromChannelList = false;

    static {
        // Runs once per class load. Every instance therefore shares one cookie store.
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Rebuilt in playCurrentUrl before each prepare, after the user agent for the URL has been
     * chosen.
     */
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayerView playerView;
    private ProgressBar progressBar;
    private TextView serverTextView;
    private TextView openMenuView;
    private Animation fadeOutAnimation;
    private SlidingMenu slidingMenu;
    private ScreenSize screenSize;

    /**
     * Mirrors the controller's visibility from onVisibilityChange. The menu-closed listener reads
     * it to decide whether the open-menu label stays visible.
     */
    private boolean controlsVisible;
    /**
     * The pending auto-hide thread. scheduleHideOverlay interrupts it so that only the most recent
     * timer can fade the overlay.
     */
    private Thread hideThread;
    private ItemLive currentLive;
    private ListView channelListView;
    /**
     * Start as the ScreenSize values from findViews. measureNavBar then enlarges one of them by
     * the navigation bar size.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Key/value pairs from the app controller. In playCurrentUrl the key is matched as a prefix of
     * the stream URL and the value becomes the user agent.
     */
    private ArrayList<Banner2> banners;
    /**
     * Stays 0 until measureNavBar finds the platform dimension. It is never recomputed once it is
     * non-zero.
     */
    private int navBarHeight = 0;
    /**
     * Given to each media source as its event handler. It is created before initPlayer and before
     * any media source is built.
     */
    private Handler handler;

    /**
     * True only when the current session reports a VIP user. In that case the pause ad is hidden
     * at once instead of after the countdown.
     */
    private boolean directPlay = false;

    /**
     * Setup order matters here. findViews must run before measureNavBar and initPlayer, because
     * both use its views and sizes. The cookie handler is installed before loadIntentChannel
     * starts any request. setupSlidingMenu runs after loadIntentChannel, because fetchLiveItems
     * returns nothing while currentLive is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exo_player);

        // With no network, the method returns right after the layout is set. showMessage(…, true)
        // later shows the dialog and finishes the activity, and none of the player fields are
        // created.
        if (!AppController.getInstance().isInternetAvailable()) {
            showMessage(getString(R.string.text_unavailable_network_finish), true);

            return;
        }
        // When there is no session, directPlay stays false and the ad path below runs.
        ChannelProgram session = AppController.getInstance().getCurrentSession();
        if (session != null) {
            directPlay = session.isVipUser();
        }

        // Shows the pause ad and starts a timer of adDelay that hides it. onPlayerStateChanged
        // also hides the ad as soon as playback is ready, whichever comes first.
        if (!directPlay) {
            preparePauseAd();
            showPauseAd();
            startCountdown();
        } else {
            hidePauseAd();
        }

        banners = AppController.getInstance().getPlayUserAgents();

        checkAppController();

        findViews();

        // Needs screenWidth and screenHeight from findViews, because it adds the navigation bar
        // size to one of them.
        measureNavBar();

        dataSourceFactory = buildDataSourceFactory(true);
        handler = new Handler();

        // Installs the shared manager only if a different handler is the default, so repeated
        // launches don't reset it.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        // Creates the player and attaches it to playerView, so findViews must already have run.
        initPlayer();

        setupOverlay();
        // Reads the channel from the intent, builds the server list and popup, creates the HTTP
        // services and starts playback of the first server.
        loadIntentChannel();
        setupPlaceholder();

        // Uses screenWidth after measureNavBar has adjusted it, and loads the channel list that
        // fetchLiveItems only returns once currentLive is set.
        setupSlidingMenu();
        setupInfoReceiver((TextView) findViewById(R.id.textDeviceInfo));

        showLogo(null, currentLive, 1);
    }

    /**
     * Hides the navigation bar and adds its size to the screen extent it covers. Tablets use the
     * height dimension for the current orientation, and their screenHeight grows. Phones use
     * navigation_bar_width in landscape, where the bar sits at the side, and their screenWidth
     * grows. The platform lookup is done only while navBarHeight is still 0.
     */
    private void measureNavBar() {
        if (hasNavigationBar()) {
            hideNavigationBar();

            if (navBarHeight == 0) {
                Configuration config = this.getResources().getConfiguration();
                int orientation = config.orientation;
                Resources resources = this.getResources();

                int identifier;

                if (AppController.getInstance().isTablet(this)) {
                    identifier = resources.getIdentifier(
                            (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                                    "navigation_bar_height" :
                                    "navigation_bar_height_landscape",
                            "dimen", "android");
                } else {
                    identifier = resources.getIdentifier(
                            (orientation == Configuration.ORIENTATION_PORTRAIT) ?
                                    "navigation_bar_height" :
                                    "navigation_bar_width",
                            "dimen", "android");
                }

                // getIdentifier returns 0 when the platform has no such dimension. navBarHeight
                // then stays 0, the screen sizes are unchanged, and the lookup is tried again on a
                // later call.
                if (identifier > 0) {
                    navBarHeight = getResources().getDimensionPixelSize(identifier);
                }
            }

            if (AppController.getInstance().isTablet(this)) {
                screenHeight += navBarHeight;
            } else {
                screenWidth += navBarHeight;
            }
        }
    }

    /**
     * Applies the navigation bar hiding again. It is called after menu and enter key handling and
     * when the player controls hide.
     */
    private void refreshNavBar() {
        if (hasNavigationBar()) {
            hideNavigationBar();
        }
    }

    /**
     * Switches playback to the channel in currentLive, reusing the HTTP services that
     * loadIntentChannel created. It sets fromChannelList before parsing, so playResolvedUrl skips
     * the popup selection that parseServerList has already made.
     */
    private void startFromServerList() {
        fromChannelList = true;

        // parseServerList also replaces serverPopup and binds its listeners, so the popup always
        // lists the new channel's servers.
        serverUrls = parseServerList(currentLive.getLink());

        if (serverUrls == null || serverUrls.size() == 0) {
            try {
                showMessage(getString(R.string.txt_error_channel), true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // showMessage shows its dialog asynchronously through a new thread, so finish()
            // usually runs before the dialog appears.
            finish();
        } else {
            // mặc định sử dụng link 1
            currentUrl = serverUrls.get(0);

            playCurrent();
        }
    }

    /**
     * Attaches a left sliding menu holding the channel list. It is half the adjusted screen width
     * wide and opens by touching the margin. The open and close listeners keep the open-menu label
     * and the auto-hide timer in step with the menu.
     */
    private void setupSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow_left);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_offset);
        int width = screenWidth / 2;
        slidingMenu.setBehindWidth(width);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

        slidingMenu.setMenu(R.layout.layout_player_channel_list);
        LinearLayout listLayout = (LinearLayout) slidingMenu.findViewById(R.id.layoutChannelList);
        listLayout.setVisibility(View.VISIBLE);

        listLayout.setBackgroundResource(R.color.white_dark);
        TextView title = (TextView) slidingMenu.findViewById(R.id.textCategoryTitle);
        title.setText(R.string.live_list);

        channelListView = (ListView) slidingMenu.findViewById(R.id.listChannel);

        channelListView.setFastScrollEnabled(true);

        // On open, the label turns into "close menu" and stays visible, the player controls hide,
        // and the list takes focus so remote D-pad keys move through the channels.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                openMenuView.setText(getString(R.string.txt_close_menu));
                openMenuView.setVisibility(View.VISIBLE);

                playerView.hideController();

                channelListView.requestFocus();
            }
        });

        // On close, the label is hidden only if the player controls are hidden too. The auto-hide
        // timer restarts either way, so the label fades later.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                openMenuView.setText(getString(R.string.txt_open_menu));

                if (!controlsVisible) {
                    openMenuView.setVisibility(View.GONE);
                }

                scheduleHideOverlay();
            }
        });

        loadChannelList();

        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int channelIndex, long id) {
                // liveItems is never null here, because the adapter is set only after
                // loadChannelList has replaced a null list with an empty one. Items with a blank
                // link show a dialog and leave playback unchanged.
                ItemLive live = liveItems.get(channelIndex);
                if (live == null || live.getLink() == null || live.getLink().trim().isEmpty()) {
                    showMessageDialog(getString(R.string.notification), getString(R.string.txt_updating_data_tab_live_no_update));
                    return;
                }

                // Closes the menu first, so the menu-closed listener restarts the overlay
                // auto-hide.
                if (slidingMenu != null && slidingMenu.isMenuShowing()) {
                    slidingMenu.toggle();
                }

                progressBar.setVisibility(View.VISIBLE);

                // serverIndex goes back to 1 before parseServerList runs, because parseServerList
                // selects popup row serverIndex - 1. A channel switch therefore always starts on
                // server 1, row 0.
                serverIndex = 1;
                currentLive = live;
                fromChannelList = false;

                startFromServerList();

                showLogo(null, currentLive, 1);
            }
        });
    }

    /**
     * Reads the live item list on a pool thread and then fills the channel ListView on the UI
     * thread.
     */
    private void loadChannelList() {
        ForegroundAsyncTask<Void, Void> load = new ForegroundAsyncTask<Void, Void>(false, this) {
            @Override
            protected Void runTask(Void... params) throws Exception {
                fetchLiveItems();

                return null;
            }

            @Override
            protected void onResult(Void result) {
                // fetchLiveItems leaves liveItems null when currentLive is null or the controller
                // has no list. An empty list keeps the adapter and the click handler from dealing
                // with null.
                if (liveItems == null) {
                    liveItems = new ArrayList<>();
                }

                // The adapter is set inside runOnUiThread, so views are touched only on the UI
                // thread whatever thread onResult is delivered on.
                LiveExoPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ItemLiveAdapter adapter = new ItemLiveAdapter(LiveExoPlayerActivity.this, liveItems);
                        channelListView.setAdapter(adapter);
                    }
                });
            }
        };

        load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null without touching liveItems when no channel is loaded. Otherwise it stores the
     * controller's list in the field and returns the same reference.
     */
    private ArrayList<ItemLive> fetchLiveItems() {
        if (currentLive == null) {
            return null;
        }

        liveItems = AppController.getInstance().getLiveItems();

        return liveItems;
    }


    /**
     * Moves to the next server entry after any failure. The argument is not read. Example with
     * three servers and serverIndex 3: it becomes 4, the bounds check fails, serverIndex is set to
     * 0, and the recursive call raises it to 1 and plays server 1 again. Failures therefore cycle
     * through the list. The method returns true only when it started the next entry directly, and
     * false when it wrapped or had no list.
     */
    @TargetApi(17)
    private boolean tryNextServer(String failedUrl) {
        if (isFinishing()) {
            return false;
        } else {
            // Returns at once while the activity is finishing, so late callbacks from cancelled
            // lookups can't restart playback.
            progressBar.setVisibility(View.VISIBLE);
        }

        serverIndex++;

        // Stopping the player is posted to the UI thread. Resolver callbacks that call this method
        // are not assumed to be on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    player.stop();
                    playerView.clearFocus();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // có danh sách link
        if (serverUrls != null && serverUrls.size() >= serverIndex && serverIndex > 0) {
            // serverIndex is 1-based, so entry n sits at list index n - 1 and at popup row n - 1.
            currentUrl = serverUrls.get(serverIndex - 1);

            serverPopup.selectItemAt(serverIndex - 1);

            playCurrent();

            return true;
        }

        // Wraps around. When the list is non-empty, the recursive call raises the index from 0 to
        // 1 and replays the first entry.
        serverIndex = 0;

        if (serverUrls != null && !serverUrls.isEmpty()) {
            tryNextServer("");
        }

        return false;
    }

    // decrypted value is a comma separated list of server urls
    private ArrayList<String> parseServerList(String serverValue) {
        // Returns null for a null or empty input or an empty decryption. Otherwise each
        // comma-separated part is trimmed, and parts shorter than 2 characters are dropped. ",x,
        // a/b " yields only "a/b", titled with the server_name format and number 1. If every part
        // is dropped, the method returns an empty list rather than null, so callers check the
        // size. As a side effect it replaces the serverUrls field and the popup.
        if (serverValue == null || serverValue.isEmpty()) {
            return null;
        }

        String server = CryptoUtils.decryptField(serverValue);

        if (server == null || server.trim().length() == 0) {
            return null;
        }

        String[] list = server.split(",");
        if (list.length == 0) {
            return null;
        }

        serverUrls = new ArrayList<>();

        ArrayList<com.brivalio.vn.model.ServerItem> items = new ArrayList<>();

        for (int i = 0; i < list.length; i++) {
            String url = list[i].trim();

            if (url.length() < 2) {
                continue;
            }

            serverUrls.add(url);

            // The number in the title is the 1-based position among kept entries, not among raw
            // parts, so skipped parts leave no gap in the numbering.
            String title = String.format(Locale.ENGLISH, getString(R.string.server_name), serverUrls.size());
            items.add(new com.brivalio.vn.model.ServerItem(title, url));
        }

        serverPopup = new PopupMenuHelper(this, items);

        // Selects the row for the current serverIndex. The channel switch resets it to 1 first,
        // which selects row 0.
        serverPopup.selectItemAt(serverIndex - 1);

        bindServerPopup();

        return serverUrls;
    }

    private void setupPlaceholder() {
    }

    /**
     * Fills the view fields and takes the screen size once. measureNavBar adjusts the size
     * afterwards.
     */
    private void findViews() {
        playerView = (SimpleExoPlayerView) findViewById(R.id.video_player);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_player);
        serverTextView = (TextView) findViewById(R.id.textview_server);
        openMenuView = (TextView) findViewById(R.id.textview_open_menu);
        setInfoView((TextView) findViewById(R.id.brightnessInfo));

        screenSize = new ScreenSize(this);

        screenHeight = screenSize.getHeight();
        screenWidth = screenSize.getWidth();
    }

    /**
     * Makes both overlay labels clickable and loads the fade-out animation that the auto-hide
     * timer plays. It then starts the first auto-hide countdown.
     */
    private void setupOverlay() {
        serverTextView.setOnClickListener(this);
        openMenuView.setOnClickListener(this);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the fade finishes, each label is removed unless what it controls is open:
                // the server label stays while its popup shows, and the menu label stays while the
                // sliding menu shows. A null popup leaves the server label as it is.
                if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
                    serverTextView.setVisibility(View.GONE);
                }
                if (slidingMenu != null && !slidingMenu.isMenuShowing()) {
                    openMenuView.setVisibility(View.GONE);
                }
            }
        });

        scheduleHideOverlay();
    }

    /**
     * A null "live" extra shows an error dialog and returns without finishing, and without
     * creating the HTTP services. An empty server list shows the channel error and finishes. Only
     * after both checks are the two HTTP services created, which every resolver in playCurrent
     * uses.
     */
    private void loadIntentChannel() {
        currentLive = getIntent().getExtras().getParcelable("live");
        if (currentLive == null) {
            try {
                showMessage(getString(R.string.txt_msg_error_occurred), true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The return value is ignored. The check below reads the serverUrls field that
        // parseServerList assigned, which is still null when the link is empty.
        parseServerList(currentLive.getLink());
        if (serverUrls == null || serverUrls.size() == 0) {
            try {
                showMessage(getString(R.string.txt_error_channel), true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            finish();

            return;
        }

        // mặc định sử dụng link 1
        currentUrl = serverUrls.get(0);
        plainHttpService = new PlainHttpService(this);
        authHttpService = new AuthHttpService(this);

        playCurrent();
    }

    /**
     * Builds a media source for currentUrl and prepares the player with it. It releases the player
     * and does nothing while the activity is finishing, or on API 17+ when it is already
     * destroyed, so a late resolver callback can't start playback on a dead activity.
     */
    @TargetApi(17)
    private void playCurrentUrl() {
        if (isFinishing()) {
            try {
                releasePlayer();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        } else if (AppController.getInstance().getSdkVersion() >= 17 && isDestroyed()) {
            try {
                releasePlayer();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // player is null after releasePlayer, so a new one is created before use.
        if (player == null) {
            initPlayer();
        }

        player.stop();

        String ua = "";
        boolean found = false;
        if (banners != null) {
            for (int i = 0; i < banners.size(); i++) {
                Banner2 banner = banners.get(i);
                if (currentUrl.indexOf(banner.getKey()) == 0) {
                    ua = banner.getValue();
                    found = true;
                    break;
                }
            }
        }

        // reset to default user agent
        if (found) {
            AppController.getInstance().setUserAgent(ua);
        } else {
            AppController.getInstance().initUserAgent();
        }

        // The factory is rebuilt after the user-agent update, rather than reused from onCreate.
        dataSourceFactory = buildDataSourceFactory(true);

        Uri uri = Uri.parse(currentUrl);
        // An empty extension override means the stream type is inferred from the URI itself.
        MediaSource mediaSource = buildMediaSource(uri, "");

        try {
            // Both flags reset the position and the state, so nothing from the previous source
            // carries over. Exceptions here are only logged. Later load failures arrive in
            // onPlayerError instead.
            player.prepare(mediaSource, true, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        playerView.requestFocus();
    }

    /**
     * A null or blank currentUrl counts as a failed resolution and moves to the next server.
     * Unlike playCurrent, it does not look for prefixes again, so resolvers call it once they hold
     * a final stream address.
     */
    private void playResolvedUrl() {
        if (currentUrl == null || currentUrl.trim().isEmpty()) {
            tryNextServer("");
        } else {
            playCurrentUrl();

            // After a server change from the popup or by failover, the popup row follows
            // serverIndex. After a channel switch, parseServerList has already selected the row.
            if (!fromChannelList) {
                serverPopup.selectItemAt(serverIndex - 1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * showNotificationDialog is posted to the UI thread, so this can be called from any thread. finishAfter
     * ends the activity after the message.
     */
    synchronized private void showMessage(final String message, final boolean finishAfter) {
        Thread messageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LiveExoPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotificationDialog(message, finishAfter);
                    }
                });
            }
        });

        messageThread.start();
    }

    /**
     * Assumes serverPopup exists. The label can only be clicked after setupOverlay, and by then
     * loadIntentChannel has built the popup for any channel with servers.
     */
    private void showServerPopup() {
        serverPopup.show(serverTextView);
    }

    /**
     * Wires the popup's row clicks and dismissal. A tap plays the chosen entry through
     * playCurrent, so prefix-coded entries are resolved just as in failover.
     */
    private void bindServerPopup() {
        serverPopup.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                serverPopup.dismiss();

                fromChannelList = false;

                // Popup rows are 0-based and serverIndex is 1-based: tapping the third row
                // (position 2) sets serverIndex to 3, so a later failure continues from the fourth
                // entry.
                serverIndex = position + 1;

                serverPopup.selectItemAt(position);

                com.brivalio.vn.model.ServerItem item;

                try {
                    item = (com.brivalio.vn.model.ServerItem) parent.getAdapter().getItem(position);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    item = null;
                }

                if (item == null) {
                    Toast.makeText(LiveExoPlayerActivity.this, getString(R.string.txt_error_channel), Toast.LENGTH_LONG).show();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    currentUrl = item.getUrl();

                    // The player is stopped before resolving, so the old stream does not keep
                    // playing during a slow lookup.
                    player.stop();
                    playerView.clearFocus();
                    playCurrent();
                }
            }
        });

        // Dismissing the popup hides both labels at once, without waiting for the fade timer.
        serverPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                serverTextView.setVisibility(View.GONE);
                openMenuView.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Restarts the 2.7 second auto-hide. Interrupting the previous thread makes its sleep throw,
     * and it then exits without fading, so only the latest call fades the labels. A running fade
     * is cancelled too, so the labels show fully again.
     */
    private void scheduleHideOverlay() {
        if (hideThread != null) {
            hideThread.interrupt();
        }

        if (serverTextView.getAnimation() != null) {
            Animation anim = serverTextView.getAnimation();

            if (anim != null) {
                anim.cancel();
                serverTextView.clearAnimation();
            }
        }

        // Sleeps on its own thread and posts the animation back to the UI thread. Both labels
        // share one Animation instance, so the single end callback in setupOverlay hides both.
        hideThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2700);

                    LiveExoPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverTextView.startAnimation(fadeOutAnimation);
                            openMenuView.startAnimation(fadeOutAnimation);
                        }
                    });
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });

        hideThread.start();
    }

    /**
     * POSTs the channel name to the prefix's URL and reads the reply by the prefix type. Type 1 is
     * a direct value, types 2 and 3 are JSON page requests handled by requestPageStream, and type
     * 4 is a JSON request description handled by handleJsonStream. Any other type, an empty reply
     * or a request failure moves to the next server.
     */
    private void requestChannelUrl(final CategoryPrefix prefix, final String channel) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("channel", channel);

        authHttpService.send(prefix.getUrl(), "POST", requestParams, new AuthHttpService.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response == null || response.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                String url;

                // Encrypted prefixes get their reply decrypted first. A null decryption result is
                // treated like an empty reply.
                if (prefix.isEncrypted()) {
                    url = CryptoUtils.decryptField(response);
                } else {
                    url = response;
                }

                if (url == null) {
                    tryNextServer("");

                    return;
                }

                url = url.trim();

                // chính xác link -> redirect
                if (prefix.getType() == 1) {
                    // The value goes through playCurrent, not playResolvedUrl, so it may itself be
                    // another prefix-coded value and is dispatched again.
                    try {
                        currentUrl = url;

                        playCurrent();
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        tryNextServer("");
                    }

                    return;
                    // trả về json để get thủ công -> get bằng regex -> redirect
                } else if (prefix.getType() == 2) {
                    // The JSON supplies a page URL, a regex, a user agent and an HTTP method.
                    // requestPageStream fetches the page and takes group 1 of the regex as the
                    // stream. The site type is passed as null because type 2 doesn't use it.
                    try {
                        JSONObject jsonObject = null;

                        jsonObject = new JSONObject(url);

                        String jsonUrl = JsonParser.getStringOrNull(jsonObject, "url");
                        String pattern = JsonParser.getStringOrNull(jsonObject, "pattern");
                        String ua = JsonParser.getStringOrNull(jsonObject, "user_agent");
                        String method = JsonParser.getStringOrNull(jsonObject, "request_method");

                        requestPageStream(prefix, jsonUrl, pattern, ua, method, null, channel);
                    } catch (JSONException ex) {
                        ex.printStackTrace();

                        tryNextServer("");
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        tryNextServer("");
                    }

                    return;
                    // trả về json để get thủ công -> send tới server -> redirect
                } else if (prefix.getType() == 3) {
                    // Like type 2, but the fetched page is sent to the settings server together
                    // with site_type and the channel, with no regex applied.
                    try {
                        JSONObject jsonObject = null;

                        jsonObject = new JSONObject(url);

                        String jsonUrl = JsonParser.getStringOrNull(jsonObject, "url");
                        String siteType = JsonParser.getStringOrNull(jsonObject, "site_type");
                        String ua = JsonParser.getStringOrNull(jsonObject, "user_agent");
                        String method = JsonParser.getStringOrNull(jsonObject, "request_method");

                        requestPageStream(prefix, jsonUrl, null, ua, method, siteType, channel);
                    } catch (JSONException ex) {
                        ex.printStackTrace();

                        tryNextServer("");
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        tryNextServer("");
                    }

                    return;
                    // trả về json chưa decode điều kiện, get thủ công -> send tới server -> redirect
                } else if (prefix.getType() == 4) {
                    // The JSON reply describes the whole request, and handleJsonStream performs
                    // it.
                    handleJsonStream(url);

                    return;
                }

                // Reached only for a type other than 1 to 4.
                tryNextServer("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                tryNextServer("");
            }
        });
    }

    /**
     * Builds an HTTP request from a JSON description and forwards the response body to
     * sendStreamContent. paramList and headerList are arrays of {key, value} objects. A missing or
     * blank "url", a JSON parse error or an empty response moves to the next server.
     */
    private void handleJsonStream(final String jsonContent) {
        try {
            JSONObject jsonObject = new JSONObject(jsonContent);

            String jsonUrl = JsonParser.getStringOrNull(jsonObject, "url");
            if (jsonUrl == null || jsonUrl.trim().isEmpty()) {
                tryNextServer("");

                return;
            }

            jsonUrl = jsonUrl.trim();

            boolean isPostMethod = JsonParser.getBooleanOrFalse(jsonObject, "isPostMethod");
            final String siteType = JsonParser.getStringOrNull(jsonObject, "siteType");
            final String channel = JsonParser.getStringOrNull(jsonObject, "channel");
            boolean jsonPostType = JsonParser.getBooleanOrFalse(jsonObject, "jsonPostType");
            String jsonPostData = JsonParser.getStringOrNull(jsonObject, "jsonPostData");
            JSONArray paramList = JsonParser.getArray(jsonObject, "paramList");
            JSONArray headerList = JsonParser.getArray(jsonObject, "headerList");

            // Stays null when the JSON has no paramList, and headers stays null when it has no
            // headerList. HttpSender receives null in those cases, not empty collections.
            RequestParams params = null;
            if (paramList != null) {
                params = new RequestParams();

                for (int i = 0; i < paramList.length(); i++) {
                    JSONObject object = paramList.getJSONObject(i);

                    String key = JsonParser.getStringOrNull(object, "key");
                    String value = JsonParser.getStringOrNull(object, "value");

                    params.put(key, value);
                }
            }

            ArrayList<Banner2> headers = null;
            if (headerList != null) {
                headers = new ArrayList<>();

                for (int i = 0; i < headerList.length(); i++) {
                    JSONObject object = headerList.getJSONObject(i);

                    String key = JsonParser.getStringOrNull(object, "key");
                    String value = JsonParser.getStringOrNull(object, "value");

                    headers.add(new Banner2(key, value));
                }
            }

            // Created once and kept in the field, so cancelTasks can cancel its request on the
            // next server or channel change.
            if (httpSender == null) {
                httpSender = new HttpSender(this);
            }

            httpSender.send(isPostMethod, jsonUrl, params, headers, jsonPostType, jsonPostData, new StatusCallback() {
                @Override
                public void onFailure() {
                    tryNextServer("");
                }

                @Override
                public void onResult(boolean success, String html) {
                    // An empty body counts as failure. Otherwise the trimmed HTML is sent on with
                    // the site type and the channel from the JSON, not from the original prefix.
                    if (html == null || html.trim().isEmpty()) {
                        tryNextServer("");

                        return;
                    }

                    html = html.trim();

                    // resolve channel url
                    sendStreamContent(html, siteType, channel);
                }
            });

        } catch (JSONException ex) {
            ex.printStackTrace();

            tryNextServer("");

            return;
        }
    }

    /**
     * Fetches the page named by a prefix's JSON with the given method and user agent. For type 2,
     * group 1 of the first regex match becomes the stream address. For type 3, the page goes to
     * sendStreamContent. An invalid regex, no match, another type or a failed request all move to
     * the next server.
     */
    private void requestPageStream(final CategoryPrefix prefix, String url, final String pattern, String ua, String method, final String siteType, final String channel) {
        plainHttpService.send(url, method, null, ua, new AuthHttpService.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response == null || response.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                if (prefix.getType() == 2) {
                    Matcher m;

                    try {
                        m = Pattern.compile(pattern).matcher(response);
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        tryNextServer("");

                        return;
                    }

                    if (m.find()) {
                        currentUrl = m.group(1);

                        // Calls playResolvedUrl, so the extracted address is played as it is and
                        // not checked for prefixes again.
                        playResolvedUrl();

                        return;
                    }
                } else if (prefix.getType() == 3) {
                    sendStreamContent(response, siteType, channel);

                    return;
                }

                tryNextServer("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                tryNextServer("");
            }
        });
    }

    /**
     * POSTs fetched content, site type and channel to the settings server, which replies with an
     * encrypted address. A missing server URL, an empty reply or a request failure moves to the
     * next server.
     */
    private void sendStreamContent(String streamContent, String siteType, String channel) {
        String dest = AppController.getInstance().getSettingsStore().getServerUrl();

        if (dest == null || dest.isEmpty()) {
            tryNextServer("");

            return;
        }

        RequestParams params = new RequestParams();
        params.put("siteType", siteType);
        params.put("channel", channel);
        params.put("content", streamContent);

        authHttpService.send(dest, "POST", params, new AuthHttpService.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response == null || response.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                try {
                    // The decrypted reply goes through playCurrent, so it can be another
                    // prefix-coded value. playCurrent catches its own exceptions and fails over.
                    currentUrl = CryptoUtils.decryptField(response);

                    playCurrent();
                } catch (Exception ex) {
                    ex.printStackTrace();

                    tryNextServer("");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                tryNextServer("");
            }
        });
    }

    /**
     * Requests the decoded base link plus the channel with the credentials' user agent. With a
     * non-empty credentials pattern, group 1 of its first match is the stream. Otherwise the text
     * between the first " src='" and the next quote is used, so "<x src='a.m3u8'>" gives "a.m3u8".
     * A reply with no " src='" throws on the array index and is caught, which moves to the next
     * server.
     */
    private void resolveHtvLink(final String channel) {
        final Credentials credentials = AppController.getInstance().getCredentials();

        String link = AppController.getInstance().decodeText("oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc");

        String url = link + channel;

        plainHttpService.send(url, "GET", null, credentials.getUserAgent(), new AuthHttpService.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response == null || response.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                try {
                    currentUrl = response;

                    if (credentials.getPattern() != null && !credentials.getPattern().isEmpty()) {
                        Matcher m = Pattern.compile(credentials.getPattern()).matcher(currentUrl);

                        if (!m.find()) {
                            tryNextServer("");

                            return;
                        }

                        currentUrl = m.group(1);
                    } else {
                        String[] arr = currentUrl.split(" src='")[1].split("'");

                        currentUrl = arr[0];
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    tryNextServer("");

                    return;
                }

                playResolvedUrl();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                tryNextServer("");
            }
        });
    }

    /**
     * Looks up the channel by case-insensitive group name in the playlist on a pool thread. A
     * missing URL, or one shorter than 5 characters after trimming, becomes "", which
     * playResolvedUrl treats as a failure.
     */
    private void resolveFromPlaylist(final String channel) {
        urlTask = new ForegroundAsyncTask<Void, String>(false, this) {
            @Override
            protected String runTask(Void... params) throws Exception {
                String url = "";

                ArrayList<ChannelGroup> channelGroups = AppController.getInstance().getPlaylist();
                if (channelGroups != null) {
                    for (int i = 0; i < channelGroups.size(); i++) {
                        ChannelGroup group = channelGroups.get(i);

                        // Names are compared case-insensitively, and the first matching group
                        // wins.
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
            protected void onResult(String result) {
                // The result is "" for an unknown channel, so playResolvedUrl moves to the next
                // server.
                currentUrl = result;

                playResolvedUrl();
            }
        };

        urlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the TalkTv URL from settings as a format string with the id as its only argument, then
     * reads "video" and its "streamPath" from the JSON reply. A blank id or a missing setting
     * fails over without any request.
     */
    private void resolveTalkTv(String id) {
        String dest = AppController.getInstance().getSettingsStore().getTalkTvUrl();

        if (id.isEmpty() || dest == null || dest.isEmpty()) {
            tryNextServer("");

            return;
        }

        String url = String.format(Locale.ENGLISH, dest, id);

        plainHttpService.send(url, "GET", null, null, new AuthHttpService.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response == null || response.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    jsonObject = JsonParser.getObject(jsonObject, "video");
                    if (jsonObject == null) {
                        tryNextServer("");

                        return;
                    }

                    // A missing streamPath leaves currentUrl null, and playResolvedUrl then moves
                    // to the next server.
                    currentUrl = JsonParser.getStringOrNull(jsonObject, "streamPath");
                } catch (JSONException ex) {
                    ex.printStackTrace();

                    tryNextServer("");

                    return;
                }

                playResolvedUrl();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                tryNextServer("");
            }
        });
    }

    /**
     * ApiClient is created once and kept, so cancelTasks can cancel it. On success the whole
     * response text is the stream address.
     */
    private void resolveFptPlay(final String eventUrl) {
        if (eventUrl == null || eventUrl.isEmpty()) {
            tryNextServer("");

            return;
        }

        if (apiClient == null) {
            apiClient = new ApiClient(this);
        }

        apiClient.requestData(1, eventUrl, new HttpCallback() {
            @Override
            public void onRequestFailed(Request request, IOException e) {
                tryNextServer("");
            }

            @Override
            public void onResult(boolean status, String responseText) {
                if (status && responseText != null && !responseText.isEmpty()) {
                    currentUrl = responseText;

                    playResolvedUrl();
                } else {
                    tryNextServer("");
                }
            }
        });
    }

    /**
     * Logs in first only when the config exists and is enabled and ApiClient2 is not yet
     * authorized. Both login callbacks go on to the request, so a failed login still tries the
     * lookup. A disabled or missing config skips the login.
     */
    private void resolveFptPlay2(final String eventUrl) {
        ReplayInfo loginConfig = AppController.getInstance().getSettingsStore().getFptPlayConfig();
        if (loginConfig != null && loginConfig.isEnabled()) {
            if (ApiClient2.authorized) {
                resolveFptPlayAuthed(eventUrl);
            } else {
                new ApiClient2(this).login(new HttpCallback() {
                    @Override
                    public void onRequestFailed(Request request, IOException e) {
                        resolveFptPlayAuthed(eventUrl);
                    }

                    @Override
                    public void onResult(boolean status, String responseText) {
                        resolveFptPlayAuthed(eventUrl);
                    }
                });
            }
        } else {
            resolveFptPlayAuthed(eventUrl);
        }
    }

    /**
     * An empty event URL fails over at once. apiClient2 is created once and kept for cancelTasks,
     * separately from the client that does the login in resolveFptPlay2.
     */
    private void resolveFptPlayAuthed(String eventUrl) {
        if (eventUrl == null || eventUrl.isEmpty()) {
            tryNextServer("");

            return;
        }

        if (apiClient2 == null) {
            apiClient2 = new ApiClient2(LiveExoPlayerActivity.this);
        }

        apiClient2.sendRequest(1, eventUrl, new HttpCallback() {
            @Override
            public void onRequestFailed(Request request, IOException e) {
                tryNextServer("");
            }

            @Override
            public void onResult(boolean status, String responseText) {
                if (status && responseText != null && !responseText.isEmpty()) {
                    currentUrl = responseText;

                    playResolvedUrl();
                } else {
                    tryNextServer("");
                }
            }
        });
    }

    /**
     * Per activity instance. The first resolveVmt call uses requestLink and every later one uses
     * refreshLink, even for a different channel.
     */
    private boolean mediaLookupStarted = false;

    /**
     * A new MediaLookup is made on every call. Only the boolean field records whether a lookup has
     * already been started in this activity.
     */
    private void resolveVmt(final String eventUrl) {
        if (eventUrl == null || eventUrl.isEmpty()) {
            tryNextServer("");

            return;
        }

        final MediaLookup mediaLookup = new MediaLookup(this);

        // chưa khởi tạo
        if (!mediaLookupStarted) {
            mediaLookupStarted = true;

            mediaLookup.requestLink(eventUrl, new ResultCallback() {
                @Override
                public void onFailure() {
                    tryNextServer("");
                }

                @Override
                public void onResult(boolean status, String responseText) {
                    if (!status || responseText == null || responseText.isEmpty()) {
                        tryNextServer("");

                        return;
                    }

                    currentUrl = responseText;

                    playResolvedUrl();
                }
            });
        }
        // đã khởi tạo -> chỉ cần get lại
        else {
            mediaLookup.refreshLink(eventUrl, new ResultCallback() {
                @Override
                public void onResult(boolean status, String responseText) {
                    if (!status || responseText == null || responseText.isEmpty()) {
                        tryNextServer("");

                        return;
                    }

                    currentUrl = responseText;

                    playResolvedUrl();
                }

                @Override
                public void onFailure() {
                    tryNextServer("");
                }
            });
        }
    }

    /**
     * Requires both the Hplus config URL and key to be non-empty, and fails over without a request
     * otherwise. The key is only checked for presence here. The encrypted reply is JSON with a
     * page URL, a regex and a user agent, and resolveVip handles it.
     */
    private void resolveHplus(final String channel) {
        GetLinkConfig linkConfig = AppController.getInstance().getSettingsStore().getHplusConfig();
        if (linkConfig == null || linkConfig.getUrl() == null || linkConfig.getKey() == null || linkConfig.getUrl().isEmpty() || linkConfig.getKey().isEmpty()) {
            tryNextServer("");

            return;
        }

        final RequestParams params = new RequestParams();
        params.put("channel", channel);

        authHttpService.post(linkConfig.getUrl(), params, new AuthHttpService.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response == null || response.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                // Decryption runs before parsing. A JSONException or any other failure on the
                // result moves to the next server.
                response = CryptoUtils.decryptField(response);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String jsonUrl = JsonParser.getStringOrNull(jsonObject, "url");
                    String pattern = JsonParser.getStringOrNull(jsonObject, "pattern");
                    String ua = JsonParser.getStringOrNull(jsonObject, "user_agent");

                    resolveVip(channel, jsonUrl, pattern, ua);
                } catch (JSONException ex) {
                    ex.printStackTrace();

                    tryNextServer("");
                } catch (Exception ex) {
                    ex.printStackTrace();

                    tryNextServer("");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                tryNextServer("");
            }
        });
    }

    /**
     * Only channels starting with "vip_" need a LoginClient login, and only while
     * LoginClient.loggedIn is false. The login's result is not checked: the pattern request
     * follows in every case.
     */
    private void resolveVip(final String channel, final String url, final String pattern, final String ua) {
        // Created once so that the login path and cancelTasks have an instance to use.
        if (loginClient == null) {
            loginClient = new LoginClient();
        }

        if (channel.indexOf("vip_") != 0) {
            resolveAsyncPattern(url, pattern, ua);

            return;
        }

        // logged in
        if (LoginClient.loggedIn) {
            resolveAsyncPattern(url, pattern, ua);
        }
        // no login
        else {
            loginClient.setContext(this);
            loginClient.login(new StatusCallback() {
                @Override
                public void onFailure() {
                    resolveAsyncPattern(url, pattern, ua);
                }

                @Override
                public void onResult(boolean status, String response) {
                    resolveAsyncPattern(url, pattern, ua);
                }
            });
        }
    }

    /**
     * Fetches the page with GET and the given user agent on a pool thread. Group 1 of the first
     * match of the pattern is then posted back to the same URL by fetchAndPlay. A response code
     * other than 100, no match, or an invalid pattern moves to the next server.
     */
    private void resolveAsyncPattern(final String eventUrl, final String pattern, final String ua) {
        serverTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                // Replaces the field with a fresh client. fetchAndPlay and cancelTasks then use
                // this instance, not the one that did the login.
                loginClient = new LoginClient();

                return loginClient.requestWithUserAgent(eventUrl, "GET", null, ua);
            }

            @Override
            protected void onResult(ServerResponse response) {
                // Code 100 is the only code treated as success here, for this request and in
                // fetchAndPlay.
                if (response.getCode() != 100) {
                    tryNextServer("");

                    return;
                }

                try {
                    String url = "";
                    String responseText = response.getBody();

                    Pattern patternRegex = Pattern.compile(pattern);
                    Matcher m = patternRegex.matcher(responseText);
                    if (m.find()) url = m.group(1);

                    if (url == null || url.isEmpty()) {
                        tryNextServer("");

                        return;
                    }

                    fetchAndPlay(url, eventUrl, ua);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    tryNextServer("");
                }
            }
        };

        serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * POSTs the extracted value as "url" with "type" = "1" to the event URL, using the loginClient
     * set in resolveAsyncPattern. A non-empty body is taken as the final stream address.
     */
    private void fetchAndPlay(final String url, final String eventUrl, final String ua) {
        ForegroundAsyncTask<Void, ServerResponse> task = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                List<RequestParam> paramList = new ArrayList<>();

                paramList.add(new RequestParam("url", url));
                paramList.add(new RequestParam("type", "1"));

                return loginClient.requestWithUserAgent(eventUrl, "POST", paramList, ua);
            }

            @Override
            protected void onResult(ServerResponse response) {
                if (response.getCode() != 100) {
                    tryNextServer("");

                    return;
                }

                try {
                    String body = response.getBody();

                    if (body == null || body.isEmpty()) {
                        tryNextServer("");

                        return;
                    }

                    currentUrl = body;

                    playResolvedUrl();
                } catch (Exception ex) {
                    ex.printStackTrace();

                    tryNextServer("");
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Expects "name&sv=N". "abc&sv=2" looks up channel "abc" in the settings list and takes its
     * comma-separated server number 2, counted from 0. A missing or non-numeric N falls back to 0,
     * and "abc&sv=" splits into one part, so it also uses 0. An entry starting with "tv=" is
     * resolved through resolveTvLink. Any other entry is played as it is.
     */
    private void resolveTv101(final String value) {
        if (value == null || value.isEmpty()) {
            tryNextServer("");

            return;
        }

        if (!value.contains("&sv=")) {
            tryNextServer("");

            return;
        }

        String[] channelArr = value.split("&sv=");
        String channelRaw = channelArr[0];

        // A local variable that shadows the field. Choosing a server here never changes the
        // activity's serverIndex or popup selection.
        int serverIndex = 0;
        if (channelArr.length == 2) {
            try {
                serverIndex = Integer.parseInt(channelArr[1]);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();

                serverIndex = 0;
            }
        }

        ArrayList<Channel2> tv101List = AppController.getInstance().getSettingsStore().getTv101Channels();
        if (tv101List == null || tv101List.size() == 0) {
            tryNextServer("");

            return;
        }

        String channels = null;
        for (int i = 0; i < tv101List.size(); i++) {
            Channel2 channel2 = tv101List.get(i);
            // Names must match exactly, case included, and the first match wins.
            if (channel2.getName().equals(channelRaw)) {
                channels = channel2.getServers();

                break;
            }
        }

        if (channels == null || channels.isEmpty()) {
            tryNextServer("");

            return;
        }

        String servers[] = channels.trim().split(",");
        // An index past the end, such as 3 for a two-entry list, moves to the next server.
        if (serverIndex >= servers.length) {
            tryNextServer("");

            return;
        }

        String server = servers[serverIndex].trim();

        if (server.indexOf("tv=") != 0) {
            currentUrl = server;

            playResolvedUrl();

            return;
        }

        // For "tv=foo" the split gives ["", "foo"], so parts[1] is the channel passed on.
        String parts[] = server.split("tv=");

        if (parts.length < 2) {
            tryNextServer("");

            return;
        }

        resolveTvLink(parts[1]);
    }

    /**
     * POSTs form fields from the controller's Tv101 parameter list to the decoded base link plus
     * the channel. The whole response body is the stream address. Null parameter entries are
     * skipped.
     */
    private void resolveTvLink(final String channel) {
        if (channel == null || channel.isEmpty()) {
            tryNextServer("");

            return;
        }

        String link = AppController.getInstance().decodeText("==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR");

        String dest = link + channel;

        RequestParams params = new RequestParams();

        ArrayList<Banner2> headers = AppController.getInstance().getTv101Params();
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                Banner2 entry = headers.get(i);
                if (entry == null) {
                    continue;
                }

                params.put(entry.getKey(), entry.getValue());
            }
        }

        plainHttpService.addHeader("Content-Type", "application/x-www-form-urlencoded");
        plainHttpService.send(dest, "POST", params, null, new AuthHttpService.ResponseCallback() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response == null || response.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                currentUrl = response;

                playResolvedUrl();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                tryNextServer("");
            }
        });
    }

    /**
     * POSTs fixed form fields with a fixed client user agent, using a new AsyncHttpService on each
     * call. JsonParser.getContentLink reads the stream address from the JSON reply. If it returns
     * null, playResolvedUrl moves to the next server.
     */
    private void resolveHplusId(final String id) {
        if (id == null || id.isEmpty()) {
            tryNextServer("");

            return;
        }

        String link = AppController.getInstance().decodeText("=gGd0BXJzEUJyYUJyYUYwlmLoBHb1NnLj9WbuYnblIjRkVGdhlGb");

        AsyncHttpService service = new AsyncHttpService(this);
        service.clientWithUserAgent("Apache-HttpClient/UNAVAILABLE (java 1.4)");

        RequestParams params = new RequestParams();

        params.put("lang_id", "2");
        params.put("id", id);
        params.put("device", "android");
        params.put("version", "1.4");

        service.post(link, params, new StatusCallback() {
            @Override
            public void onFailure() {
                tryNextServer("");
            }

            @Override
            public void onResult(boolean success, String data) {
                if (data == null || data.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    currentUrl = JsonParser.getContentLink(jsonObject);

                    playResolvedUrl();
                } catch (JSONException ex) {
                    ex.printStackTrace();

                    tryNextServer("");
                }
            }
        });
    }

    /**
     * Expects "id&cate=c" and requires the "&cate=" marker. When nothing follows it, the split
     * drops the empty part and the category stays "-10". The request takes the category first and
     * the id second.
     */
    private void resolveSctv(final String value) {
        if (value == null || value.isEmpty()) {
            tryNextServer("");

            return;
        }

        if (!value.contains("&cate=")) {
            tryNextServer("");

            return;
        }

        String[] arr = value.split("&cate=");

        final String id = arr[0];
        String idCate = "-10";

        if (arr.length == 2) {
            idCate = arr[1];
        }

        new com.brivalio.vn.service.api.ServiceConstants(this).requestStream(idCate, id, new JsonCallback() {
            @Override
            public void onResponse(JSONObject channelObj) {
                handleSctvResponse(channelObj);
            }

            @Override
            public void onError(VolleyError error) {
                tryNextServer("");
            }
        });
    }

    /**
     * Only the first element of the "data" array is used, and its RESULT_URL must be non-empty. A
     * null object, a missing or empty array and a parse error all move to the next server.
     */
    private void handleSctvResponse(JSONObject channelObj) {
        if (channelObj == null) {
            tryNextServer("");

            return;
        }

        final JSONArray urlArr = JsonParser.getArray(channelObj, "data");

        if (urlArr == null || urlArr.length() == 0) {
            tryNextServer("");

            return;
        }

        try {
            JSONObject url = urlArr.getJSONObject(0);

            String streamUrl = JsonParser.getStringOrNull(url, "RESULT_URL");
            if (streamUrl == null || streamUrl.isEmpty()) {
                tryNextServer("");

                return;
            }

            currentUrl = streamUrl;

            playResolvedUrl();
        } catch (JSONException ex) {
            ex.printStackTrace();

            tryNextServer("");
        }
    }

    private void resolveVtv(final String value) {
        if (value == null || value.isEmpty()) {
            tryNextServer("");

            return;
        }

        String idEncode = CryptoUtils.base64Encode(value);

        String link = AppController.getInstance().decodeText("==Aa0RHclMTQlIjRlIjRwxWY55ycvhWY0ZnL25WJyYUJzYkdlMDR");

        String url = link + idEncode;

        AsyncHttpService service = new AsyncHttpService(this);
        service.clientWithDefaultAgent();

        service.get(url, new RequestParams(), new StatusCallback() {
            @Override
            public void onFailure() {
                tryNextServer("");
            }

            @Override
            public void onResult(boolean success, String data) {
                if (data == null || data.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                Matcher m;

                try {
                    m = Pattern.compile("&live=(.*?)&").matcher(data);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    tryNextServer("");

                    return;
                }

                if (m.find()) {
                    String link = m.group(1);

                    try {
                        link = "http:" + URLDecoder.decode(link, "utf-8");
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    }

                    currentUrl = link;

                    playResolvedUrl();
                } else {
                    tryNextServer("");
                }
            }
        });
    }

    /**
     * AccountManager is created once per activity. It logs in first only when the config is
     * enabled and AccountManager.loggedIn is false. Both login callbacks go on to the lookup, so
     * the request is made whatever the login result.
     */
    private void resolveVtvPlay(final String channel) {
        if (accountManager == null) {
            accountManager = new AccountManager(this);
        }

        AppSettings settings = AppController.getInstance().getSettingsStore().getVtvPlayConfig();
        if (settings != null && settings.isEnabled()) {
            if (AccountManager.loggedIn) {
                resolveVtvPlayer(channel);
            } else {
                accountManager.login(new StatusCallback() {
                    @Override
                    public void onFailure() {
                        resolveVtvPlayer(channel);
                    }

                    @Override
                    public void onResult(boolean success, String html) {
                        resolveVtvPlayer(channel);
                    }
                });
            }
        } else {
            resolveVtvPlayer(channel);
        }
    }

    /**
     * A blank channel fails over at once. Otherwise the data returned by fetchWithBasicAuth on
     * success is played as the stream address.
     */
    private void resolveVtvPlayer(final String channel) {
        if (channel == null || channel.isEmpty()) {
            tryNextServer("");

            return;
        }

        accountManager.fetchWithBasicAuth(channel, new StatusCallback() {
            @Override
            public void onFailure() {
                tryNextServer("");
            }

            @Override
            public void onResult(boolean success, String data) {
                if (!success || data == null || data.isEmpty()) {
                    tryNextServer("");

                    return;
                }

                currentUrl = data;

                playResolvedUrl();
            }
        });
    }

    /**
     * Resolves currentUrl by its leading marker. Each indexOf(...) == 0 test needs the marker at
     * the very start, so "fptplay2=x" does not match "fptplay=" and the order of tests decides
     * nothing. A marker with nothing after it makes split drop the empty tail, and [1] throws. The
     * catch below turns that, and any other exception, into a move to the next server.
     */
    private void playCurrent() {
        try {
            // Lookups still running for the previous entry are cancelled first, so their callbacks
            // don't overwrite currentUrl or fail over a second time.
            cancelTasks();

            CategoryPrefix prefix = AppController.getInstance().findPrefixEntry(currentUrl);

            if (prefix != null) {
                // split reads the prefix as a regular expression, and the channel is the text
                // between its first and second occurrence.
                String channel = currentUrl.split(prefix.getPrefix())[1];

                requestChannelUrl(prefix, channel);
            } else if (currentUrl.indexOf("vhtv1=") == 0) {
                resolveHtvLink(currentUrl.split("vhtv1=")[1]);
            } else if (currentUrl.indexOf("htv1=") == 0) {
                resolveHtvLink(currentUrl.split("htv1=")[1]);
            } else if (currentUrl.indexOf("vhtv2=") == 0) {
                resolveFromPlaylist(currentUrl.split("vhtv2=")[1].trim());
            } else if (currentUrl.indexOf("htv2=") == 0) {
                resolveFromPlaylist(currentUrl.split("htv2=")[1].trim());
            } else if (currentUrl.indexOf("talktv=") == 0) {
                resolveTalkTv(currentUrl.split("talktv=")[1].trim());
            } else if (currentUrl.indexOf("tv101=") == 0) {
                resolveTv101(currentUrl.split("tv101=")[1].trim());
            } else if (currentUrl.indexOf("fptplay=") == 0) {
                resolveFptPlay(currentUrl.split("fptplay=")[1].trim());
            } else if (currentUrl.indexOf("fptplay2=") == 0) {
                resolveFptPlay2(currentUrl.split("fptplay2=")[1].trim());
            } else if (currentUrl.indexOf("vmt=") == 0) {
                resolveVmt(currentUrl.split("vmt=")[1].trim());
            } else if (currentUrl.indexOf("hplus=") == 0) {
                resolveHplus(currentUrl.split("hplus=")[1].trim());
            } else if (currentUrl.indexOf("hplusid=") == 0) {
                resolveHplusId(currentUrl.split("hplusid=")[1].trim());
            } else if (currentUrl.indexOf("sctv=") == 0) {
                resolveSctv(currentUrl.split("sctv=")[1].trim());
            } else if (currentUrl.indexOf("vtv=") == 0) {
                resolveVtv(currentUrl.split("vtv=")[1].trim());
            } else if (currentUrl.indexOf("vtvplay=") == 0) {
                resolveVtvPlay(currentUrl.split("vtvplay=")[1].trim());
            } else { // normal stream
                // Everything without a known marker is taken as a direct stream address.
                playResolvedUrl();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            tryNextServer("");
        }
    }

    /**
     * The server label opens the server popup and the menu label opens or closes the sliding
     * channel list. Other views are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textview_server:
                showServerPopup();
                break;
            case R.id.textview_open_menu:
                if (slidingMenu != null) {
                    slidingMenu.toggle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back closes the channel menu if it is open, and finishes otherwise. Menu opens or closes the
     * server popup. Center and Enter open the channel menu only when it is closed and the server
     * label is hidden, and otherwise fall to the default handling. Play/pause toggles playback and
     * shows the controls. Returns true for every key it handles itself.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (slidingMenu != null && slidingMenu.isMenuShowing()) {
                    slidingMenu.toggle();
                } else {
                    finish();
                }
                break;

            // The controls are hidden first so they don't cover the popup. Closing the popup
            // restarts the label fade, and opening it makes the label visible and focused so the
            // popup anchors to it.
            case KeyEvent.KEYCODE_MENU:
                playerView.hideController();

                if (serverPopup != null) {
                    if (serverPopup.getPopupWindow().isShowing()) {
                        serverPopup.getPopupWindow().dismiss();
                        scheduleHideOverlay();
                    } else {
                        serverTextView.setVisibility(View.VISIBLE);
                        serverTextView.requestFocus();
                        serverPopup.show(serverTextView);
                    }
                }

                refreshNavBar();

                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (slidingMenu != null && !slidingMenu.isMenuShowing() &&
                        serverTextView.getVisibility() != View.VISIBLE) {
                    slidingMenu.toggle();

                    refreshNavBar();
                } else {
                    handled = super.onKeyUp(keyCode, event);
                }

                break;
            case android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                player.setPlayWhenReady(!player.getPlayWhenReady());
                playerView.showController();

                break;
            default:
                handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Stops every lookup that can still call back. Clients that were never created are skipped,
     * and tasks already cancelled are not cancelled twice. The account manager is logged out on
     * each call, so each server or channel change starts without that login.
     */
    private void cancelTasks() {
        if (authHttpService != null) {
            authHttpService.cancelRequests();
        }

        if (plainHttpService != null) {
            plainHttpService.cancelRequests();
        }

        if (urlTask != null && !urlTask.isCancelled()) {
            urlTask.cancel(true);
        }

        if (apiClient != null) {
            apiClient.cancel();
        }

        if (apiClient2 != null) {
            apiClient2.cancel();
        }

        // loginClient is always set here, because resolveVip creates it before resolveAsyncPattern
        // assigns serverTask.
        if (serverTask != null && !serverTask.isCancelled()) {
            loginClient.cancel();
            serverTask.cancel(true);
        }

        if (httpSender != null) {
            httpSender.cancel();
        }

        if (accountManager != null) {
            accountManager.logout();
        }
    }

    /**
     * The player is released before the lookups are cancelled, and exceptions from either step are
     * only logged, so super.finish() always runs.
     */
    @Override
    public void finish() {
        try {
            releasePlayer();

            cancelTasks();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.finish();
    }

    /**
     * The home button finishes the activity, then the superclass still sees the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    /**
     * Any playback error, such as a dead URL or an unsupported stream, triggers failover.
     * Exceptions thrown by tryNextServer itself are only logged.
     */
    @Override
    public void onPlayerError(ExoPlaybackException ex) {
        try {
            tryNextServer("");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

    }

    /**
     * Only the first result is checked. An empty or denied result shows a toast and finishes the
     * activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            showToast(R.string.storage_permission_denied);
            finish();
        }
    }

    /**
     * Showing the controls also shows both labels and restarts their fade timer. Hiding them hides
     * the navigation bar again and hides each label unless its popup or menu is open.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            controlsVisible = true;
            serverTextView.setVisibility(View.VISIBLE);
            openMenuView.setVisibility(View.VISIBLE);

            scheduleHideOverlay();
        } else {
            controlsVisible = false;

            refreshNavBar();

            if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
                serverTextView.setVisibility(View.GONE);
            }

            if (!slidingMenu.isMenuShowing()) {
                openMenuView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates a player with adaptive track selection driven by the shared bandwidth meter and with
     * extension renderers turned off. It attaches the player to playerView, stretches video to
     * fill the view, and sets play-when-ready, so each prepare starts playback without a separate
     * play call.
     */
    private void initPlayer() {
        playerView.setControllerVisibilityListener(this);
        playerView.requestFocus();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this, null,
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector);
        player.addListener(this);

        player.setVideoListener(new SimpleExoPlayer.VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            }

            @Override
            public void onRenderedFirstFrame() {
            }
        });

        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        player.setPlayWhenReady(true);
    }

    /**
     * Picks the source type from the URI or the override extension. DASH and SmoothStreaming load
     * their manifest through an unmetered factory and their chunks through the metered one. HLS
     * uses the metered factory. Other types use RTMP for the "rtmp" scheme, HLS when currentUrl
     * contains ".php", and a progressive extractor otherwise. Any unlisted type throws
     * IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type;
        if (TextUtils.isEmpty(overrideExtension)) {
            type = Util.inferContentType(uri);
        } else {
            type = Util.inferContentType("." + overrideExtension);
        }

        MediaSource mediaSource = null;

        switch (type) {
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(dataSourceFactory), handler, null);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(dataSourceFactory), handler, null);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource(uri, dataSourceFactory, handler, null);
                break;
            case C.TYPE_OTHER:
                if (uri.getScheme() != null && uri.getScheme().equals("rtmp")) {
                    mediaSource = new ExtractorMediaSource(uri, rtmpDataSourceFactory, new DefaultExtractorsFactory(), handler, null);
                } else if (currentUrl.contains(".php")) {
                    mediaSource = new HlsMediaSource(uri, dataSourceFactory, handler, null);
                } else {
                    mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), handler, null);
                }

                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }

        return mediaSource;
    }

    /**
     * Clearing the field makes playCurrentUrl build a fresh player the next time it runs, and a
     * second release call does nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /**
     * Returns a new DataSource factory.
     *
     * @param useBandwidthMeter Whether to set {@link #bandwidthMeter} as a listener to the new
     *                          DataSource factory.
     * @return A new DataSource factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return AppController.getInstance().createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * STATE_READY is the only state handled. It hides the progress spinner shown during resolution
     * and removes the pause ad, even when the countdown has not finished.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_READY:
                player.setPlayWhenReady(true);
                progressBar.setVisibility(View.GONE);

                hidePauseAd();
                break;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    /**
     * One-shot timer of adDelay with ignored ticks. On finish it does what the
     * directPlay path in onCreate does immediately.
     */
    private void startCountdown() {
        // Ticks come every second but are ignored, so the timer only hides the ad after adDelay if
        // playback has not already done so.
        CountDownTimer countDownTimer = new CountDownTimer(adDelay, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                hidePauseAd();
            }
        };
        countDownTimer.start();
    }
}
