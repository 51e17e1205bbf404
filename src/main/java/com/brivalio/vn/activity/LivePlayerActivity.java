/*
 * Plays one live channel full screen in a Vitamio VideoView and keeps it playing by moving between
 * the channel's servers when one fails. The "live" item from the intent carries an encrypted,
 * comma-separated list of stream entries. parseStreamList turns that list into streamUrls and a
 * numbered server popup, and the 1-based streamIndex marks the entry in use. resolveStreamUrl
 * either sends currentUrl straight to the player or, when it starts with a configured prefix or a
 * known marker, hands it to a resolver; the resolver fetches a playable URL asynchronously, writes
 * it back to currentUrl and calls startVideoPlayback the first time or restartPlayback after that.
 * Every failure path calls tryNextStream, which advances streamIndex and resolves the next entry,
 * and a sliding menu of other live items restarts the same flow for the item picked.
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
import com.brivalio.vn.model.Banner2;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.Channel2;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.model.AppSettings;
import com.brivalio.vn.model.Credentials;
import com.brivalio.vn.model.GetLinkConfig;
import com.brivalio.vn.model.ItemLive;
import com.brivalio.vn.model.ReplayInfo;
import com.brivalio.vn.model.ServerItem;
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
import com.brivalio.vn.service.api.ServiceConstants;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.PopupMenuHelper;
import com.brivalio.vn.util.ScreenSize;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.Request;

import cz.msebera.android.httpclient.Header;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.OnPlayPauseListener;
import io.vov.vitamio.utils.OnZoomStretchListener;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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
 * The activity is its own Vitamio info, completion, error and buffering listener;
 * startVideoPlayback registers it once on the VideoView, and restartPlayback relies on those
 * registrations staying in place.
 */
@SuppressLint("NewApi")
public class LivePlayerActivity extends BasePlayerActivity implements
        View.OnClickListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {
    /**
     * Holds the layout that the next zoom click applies, not the one on screen: clicks apply
     * layouts 1, 0, 2 in that order and then repeat. resetVideoSize forces a full-screen size only
     * while this is 1, which is the starting value and the value after layout 2 has been applied.
     */
    private int zoomMode = 1;
    /**
     * 1-based position in streamUrls of the entry being played or resolved; the server popup is
     * indexed with streamIndex - 1. tryNextStream briefly sets it to 0 as a wrap marker before
     * moving back to 1.
     */
    private int streamIndex = 1;
    /**
     * Shared by fetchVipStream, fetchHtmlPage and fetchVipLink; fetchHtmlPage replaces it with a
     * fresh instance before the page request, and fetchVipLink then posts through that same
     * instance.
     */
    private LoginClient vipManager;
    /**
     * Created on first use in parseStreamConfig and kept, so cancelPendingRequests can cancel its
     * request when a new resolution starts.
     */
    private HttpSender streamResolver;
    /**
     * Created in loadIntentItem together with httpRequester; resolveChannelUrl, postSiteRequest
     * and fetchHplusStream send through it without a null check.
     */
    private AuthHttpService apiClient;
    private PlainHttpService httpRequester;
    /**
     * Kept only so cancelPendingRequests can cancel a preset lookup that is still running.
     */
    private ForegroundAsyncTask<Void, String> channelLookupTask;
    /**
     * Stream entries of the current item in list order, each at least two characters long after
     * trimming; rebuilt by parseStreamList whenever an item is loaded.
     */
    private ArrayList<String> streamUrls;
    /**
     * Holds either an entry that still has to be resolved (a marker or prefix followed by a key)
     * or a final playable URL. Each resolver overwrites it before calling back into
     * resolveStreamUrl or the playback methods.
     */
    private String currentUrl;
    /**
     * Pairs of URL prefix and user agent; setVideoSource sends the agent of the first pair whose
     * key starts currentUrl.
     */
    private ArrayList<Banner2> userAgents;
    private AccountManager accountManager;
    private ApiClient2 fptPlayClient;
    private ApiClient streamFetcher;
    /**
     * Tracks the page request of fetchHtmlPage so cancelPendingRequests can cancel it along with
     * vipManager.
     */
    private ForegroundAsyncTask<Void, ServerResponse> responseTask;
    /**
     * Time of the last ACTION_UP in milliseconds, compared by toggleMenuOnDoubleTap.
     */
    private long lastTouchTime;
    /**
     * Rebuilt each time parseStreamList finds at least one entry; tryNextStream, restartPlayback
     * and the fade-out listener call it without a null check.
     */
    private PopupMenuHelper serverSelector = null;
    private VideoView videoView;
    private TextView downloadRateText;
    private TextView bufferRateText;
    private TextView serverText;
    private TextView openMenuText;
    private ProgressBar loadingBar;
    /**
     * Decides which playback path a resolved URL takes: false means the VideoView still needs its
     * listeners and goes through startVideoPlayback, true means restartPlayback only swaps the
     * source.
     */
    private boolean playerStarted = false;
    private Animation fadeOutAnimation;
    private MediaController mediaController;
    private SurfaceHolder surfaceHolder;
    /**
     * Measured once and reused; stays 0 when the platform has no matching dimension resource.
     */
    private int navigationBarSize = 0;
    /**
     * Set from ScreenSize in bindViews, then widened by measureNavBar; resetVideoSize,
     * fitVideoToPlayer and the channel menu width all read these values.
     */
    private int screenWidth = 0, screenHeight;
    /**
     * The single pending timer that fades out the server and menu labels; scheduleHideControls
     * interrupts it before starting a new one.
     */
    private Thread hideThread;
    private SlidingMenu channelMenu;
    private ListView channelListView;
    private ScreenSize screenInfo;
    /**
     * Set when the user pauses with the controller button and cleared when a new channel or server
     * is picked; while set, the buffering callbacks do not call start.
     */
    private boolean userPaused = false;
    /**
     * Shared by every fetchVmtStream call in this activity, not kept per key: the first call uses
     * requestLink and every later call uses refreshLink.
     */
    private boolean hasLoadedOnce = false;
    private ArrayList<ItemLive> channelItems;
    /**
     * True when the current session reports a VIP user; while true the pause ad is never shown,
     * either at start or on pause.
     */
    private boolean isPremiumBlocked = false;
    private ItemLive currentItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each problem with the Vitamio library returns before setContentView, so none of the
        // views or listeners below exist. The error kinds differ only in the message and in the
        // boolean passed to showNotificationDialog.
        try {
            if (!Vitamio.isInitialized(getApplicationContext())) {
                return;
            }
        } catch (ExceptionInInitializerError ex) {
            ex.printStackTrace();
            showNotificationDialog(getString(R.string.txt_msg_error_not_init_vitamio), true);
            return;
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
            showNotificationDialog(getString(R.string.txt_msg_error_not_init_vitamio), false);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            showNotificationDialog(getString(R.string.txt_msg_error_occurred), true);
            return;
        }
        setContentView(R.layout.activity_player);
        // Without a network the activity only shows the message (with finish set to true) and
        // builds no player.
        if (!AppController.getInstance().isInternetAvailable()) {
            showMessageAsync(getString(R.string.text_unavailable_network_finish), true);
        } else {
            // A null session leaves isPremiumBlocked false, so the pause ad is prepared and shown.
            ChannelProgram session = AppController.getInstance()
                    .getCurrentSession();
            if (session != null) {
                isPremiumBlocked = session.isVipUser();
            }
            if (!isPremiumBlocked) {
                preparePauseAd();
                showPauseAd();
            } else {
                hidePauseAd();
            }
            userAgents = AppController.getInstance().getPlayUserAgents();
            // The order matters. bindViews sets the screen size that measureNavBar adjusts
            // and that setupChannelMenu halves. loadIntentItem sets currentItem, and
            // fetchChannelItems returns nothing without it.
            checkAppController();
            bindViews();
            measureNavBar();
            setupAnimations();
            loadIntentItem();
            setupControllerListeners();
            setupChannelMenu();
            // This text view is handed to setupInfoReceiver, separate from the brightness view
            // that bindViews passes to setInfoView.
            final TextView tvInfo = (TextView) findViewById(R.id.textDeviceInfo);
            setupInfoReceiver(tvInfo);
            // Called after loadIntentItem has set currentItem, which it receives here.
            showLogo(null, currentItem, 1);
        }
    }

    /**
     * Enlarges the stored screen size by the navigation bar, because hideNavigationBar lets the
     * video use that area. Tablets add the size to screenHeight and phones to screenWidth, where
     * the landscape bar sits at the side and is measured as navigation_bar_width. For example, a
     * phone in landscape at 1920 wide with a 126-pixel bar ends with screenWidth 2046.
     */
    private void measureNavBar() {
        if (hasNavigationBar()) {
            hideNavigationBar();
            if (navigationBarSize == 0) {
                // check is navigation exists & get its size
                int orientation = getResources().getConfiguration().orientation;
                Resources resources = getResources();
                int id;
                if (AppController.getInstance().isTablet(this)) {
                    id = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
                            : "navigation_bar_height_landscape", "dimen", "android");
                } else {
                    id = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
                            : "navigation_bar_width", "dimen", "android");
                }
                // getIdentifier returns 0 when the resource is missing, leaving the size at 0 so
                // the additions below change nothing.
                if (id > 0) {
                    navigationBarSize = getResources().getDimensionPixelSize(id);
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
     * Only acts when a navigation bar exists and the next zoom layout is 1; it then sets the view
     * to the stored full screen size, so after onPrepared it also replaces the proportional size
     * that fitVideoToPlayer computed.
     */
    private void resetVideoSize() {
        if (hasNavigationBar() && videoView != null) {
            hideNavigationBar();
            if (zoomMode == 1) {
                ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
                layoutParams.width = screenWidth;
                layoutParams.height = screenHeight;
                videoView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Loads currentItem after a pick from the channel menu. playerStarted is set first, so the
     * resolved URL goes through restartPlayback. The caller has to set streamIndex before this
     * call, because parseStreamList selects the server at streamIndex - 1.
     */
    private void startFromServerList() {
        playerStarted = true;
        streamUrls = parseStreamList(currentItem.getLink());
        if (streamUrls == null || streamUrls.size() == 0) {
            try {
                showMessageAsync(getString(R.string.txt_error_channel), true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // An item whose link gives no usable entry closes the player after the error message
            // is queued.
            finish();
        } else {
            currentUrl = streamUrls.get(0);
            resolveStreamUrl();
        }
    }

    /**
     * The channel list slides in from the left and takes half of screenWidth, which already
     * includes the navigation bar added by measureNavBar. The open and close listeners keep the
     * open-menu label and the controller consistent with the menu state.
     */
    private void setupChannelMenu() {
        channelMenu = new SlidingMenu(this);
        channelMenu.setMode(SlidingMenu.LEFT);
        channelMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        channelMenu.setShadowWidthRes(R.dimen.shadow_width);
        channelMenu.setShadowDrawable(R.drawable.shadow_left);
        channelMenu.setBehindOffsetRes(R.dimen.sliding_offset);
        final int width = screenWidth / 2;
        channelMenu.setBehindWidth(width);
        channelMenu.setFadeDegree(0.35f);
        // SLIDING_WINDOW attaches the menu to the whole window, so it also slides over the video
        // and the overlay labels.
        channelMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        channelMenu.setMenu(R.layout.layout_player_channel_list);
        LinearLayout layout = (LinearLayout) channelMenu
                .findViewById(R.id.layoutChannelList);
        layout.setVisibility(View.VISIBLE);
        layout.setBackgroundResource(R.color.white_dark);
        ((TextView) channelMenu.findViewById(R.id.textCategoryTitle)).setText(R.string.live_list);
        channelListView = (ListView) channelMenu
                .findViewById(R.id.listChannel);
        channelListView.setFastScrollEnabled(true);
        channelMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                openMenuText.setText(getString(R.string.txt_close_menu));
                openMenuText.setVisibility(View.VISIBLE);
                mediaController.hide();
                channelListView.requestFocus();
            }
        });

        channelMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                openMenuText.setText(getString(R.string.txt_open_menu));
                // The label stays visible when the controller is still showing, because onHidden
                // hides it later.
                if (!mediaController.isShowing()) {
                    openMenuText.setVisibility(View.GONE);
                }
                scheduleHideControls();
            }
        });

        // The list is filled asynchronously, so channelListView may have no adapter until the task
        // ends.
        loadChannelsAsync();
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ItemLive item = channelItems.get(position);
                // Items with a blank link are reported but do not interrupt what is playing.
                if (item == null || item.getLink() == null || item.getLink().trim().isEmpty()) {
                    showMessageDialog(getString(R.string.notification), getString(R.string.txt_updating_data_tab_live_no_update));
                } else {
                    if (channelMenu != null && channelMenu.isMenuShowing()) {
                        channelMenu.toggle();
                    }
                    loadingBar.setVisibility(View.VISIBLE);
                    // A new channel starts again from its first server and clears any manual
                    // pause.
                    streamIndex = 1;
                    currentItem = item;
                    userPaused = false;
                    startFromServerList();
                    showLogo(null, currentItem, 1);
                }
            }
        });

    }

    /**
     * Reads the live items on a pool thread and binds them in onResult through runOnUiThread. An
     * item-less result becomes an empty list, so the adapter never gets null.
     */
    private void loadChannelsAsync() {
        new ForegroundAsyncTask<Void, Void>(false, this) {
            @Override
            protected Void runTask(Void... voids) throws Exception {
                fetchChannelItems();
                return null;
            }

            @Override
            protected void onResult(Void result) {
                if (channelItems == null) {
                    channelItems = new ArrayList<>();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ItemLiveAdapter adapter = new ItemLiveAdapter(LivePlayerActivity.this, channelItems);
                        channelListView.setAdapter(adapter);
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the shared live item list in channelItems as a side effect; loadChannelsAsync ignores
     * the return value and reads the field. Nothing is loaded while currentItem is null.
     */
    private ArrayList<ItemLive> fetchChannelItems() {
        if (currentItem == null) {
            return null;
        }
        channelItems = AppController.getInstance().getLiveItems();
        return channelItems;
    }

    /**
     * Failover step called from every error path. It stops the current playback on the UI thread,
     * because callers may run on worker threads, then advances to the next entry. Past the last
     * entry it sets streamIndex to 0 and calls itself once, which moves to entry 1, so failures
     * cycle through the list for as long as the activity is alive. The message argument is not
     * read.
     */
    private boolean tryNextStream(String message) {
        // Stops the failover loop once the activity is finishing or destroyed, so late network
        // callbacks do nothing.
        if (isFinishing() || isDestroyed()) {
            return false;
        }
        loadingBar.setVisibility(View.VISIBLE);
        streamIndex++;
        if (videoView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoView.stopPlayback();
                        videoView.clearFocus();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        // Worked case with three entries: streamIndex 3 becomes 4, which is past the end, so it is
        // reset to 0 and the recursive call raises it to 1 and plays the first entry. This outer
        // call still returns false.
        if (streamUrls == null || streamUrls.size() < streamIndex || streamIndex <= 0) {
            streamIndex = 0;
            if (streamUrls != null && !streamUrls.isEmpty()) {
                tryNextStream("");
            }
            return false;
        } else {
            // Keeps the popup selection in step with the entry being tried.
            currentUrl = streamUrls.get(streamIndex - 1);
            serverSelector.selectItemAt(streamIndex - 1);
            resolveStreamUrl();
            return true;
        }
    }

    /**
     * Decrypts the link with CryptoUtils.decryptField, splits it on commas and keeps trimmed
     * entries of two or more characters. Servers are numbered by the count kept so far, so a
     * skipped blank leaves no gap: entries "p1", "", "p2" give servers 1 and 2. It sets the
     * streamUrls field as well as returning it, and builds a new popup whose listeners
     * setupServerMenu installs.
     */
    private ArrayList<String> parseStreamList(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        String decodedUri = CryptoUtils.decryptField(uri);
        if (decodedUri == null || decodedUri.trim().length() == 0) {
            return null;
        }
        String[] streams = decodedUri.split(",");
        // split always yields at least one element for a non-blank string, so the list can only
        // end up empty when every entry is shorter than two characters; it is then returned empty
        // and without a new popup.
        if (streams.length == 0) {
            return null;
        }
        streamUrls = new ArrayList<>();
        String stream;
        String name;
        ArrayList<ServerItem> menuItems = new ArrayList<>();
        for (int i = 0; i < streams.length; i++) {
            stream = streams[i].trim();
            if (stream.length() < 2) {
                continue;
            }
            streamUrls.add(stream);
            name = String.format(Locale.ENGLISH, getString(R.string.server_name), streamUrls.size());
            menuItems.add(new ServerItem(name, stream));
        }
        serverSelector = new PopupMenuHelper(this, menuItems);
        // Selection uses the current streamIndex, which loadIntentItem leaves at its initial 1 and
        // startFromServerList's caller resets to 1.
        serverSelector.selectItemAt(streamIndex - 1);
        setupServerMenu();
        return streamUrls;
    }

    private void setupControllerListeners() {
        mediaController.setOnZoomStretchListener(new OnZoomStretchListener() {
            @Override
            public void setOnClickZoomStretchListener() {
                // Each case applies one layout and stores the next one: mode 1 applies layout 1
                // and moves to 0, mode 0 applies 0 and moves to 2, mode 2 applies 2 and moves back
                // to 1. Any other value applies layout 2 and stores 2.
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
                    default:
                        videoView.setVideoLayout(2, 0);
                        zoomMode = 2;
                        break;
                }
            }
        });

        mediaController.setOnPlayPauseListener(new OnPlayPauseListener() {
            @Override
            public void setOnClickPlayPauseListener(boolean playing) {
                // The controller reports the new state, so pausing sets userPaused and stops the
                // buffering callbacks from restarting playback.
                userPaused = !playing;
                if (!isPremiumBlocked) {
                    if (playing) {
                        hidePauseAd();
                    } else {
                        showPauseAd();
                    }
                }
            }
        });
        // setup listeners for controller media
        mediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {
            // The server label stays while its popup is open and the menu label stays while the
            // channel menu is open; otherwise both go with the controller.
            @Override
            public void onHidden() {
                resetVideoSize();
                if (serverSelector != null && !serverSelector.getPopupWindow().isShowing()) {
                    serverText.setVisibility(View.GONE);
                }
                if (!channelMenu.isMenuShowing()) {
                    openMenuText.setVisibility(View.GONE);
                }
            }
        });

        mediaController.setOnShownListener(new MediaController.OnShownListener() {
            @Override
            public void onShown() {
                serverText.setVisibility(View.VISIBLE);
                openMenuText.setVisibility(View.VISIBLE);
                // Starts the fade timer so the labels go away again even while the controller
                // stays up.
                scheduleHideControls();
            }
        });
    }

    /**
     * Must run before measureNavBar and setupChannelMenu, since it sets the screen size they
     * adjust and read. The controller is created here but attached to the VideoView only in
     * startVideoPlayback.
     */
    private void bindViews() {
        videoView = (VideoView) findViewById(R.id.video_player);
        loadingBar = (ProgressBar) findViewById(R.id.progress_bar_player);
        downloadRateText = (TextView) findViewById(R.id.textview_download_rate);
        bufferRateText = (TextView) findViewById(R.id.textview_load_rate);
        serverText = (TextView) findViewById(R.id.textview_server);
        openMenuText = (TextView) findViewById(R.id.textview_open_menu);
        final TextView tvInfo = (TextView) findViewById(R.id.brightnessInfo);
        setInfoView(tvInfo);
        mediaController = new MediaController(this, false);
        screenInfo = new ScreenSize(this);
        screenHeight = screenInfo.getHeight();
        screenWidth = screenInfo.getWidth();
    }

    /**
     * Besides the animation, it registers the two overlay labels as click targets for onClick and
     * starts the first hide timer.
     */
    private void setupAnimations() {
        serverText.setOnClickListener(this);
        openMenuText.setOnClickListener(this);
        fadeOutAnimation = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);
        fadeOutAnimation
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        // serverSelector must already exist when the fade ends; loadIntentItem
                        // builds it on the normal start path before this animation can run.
                        if (!serverSelector.getPopupWindow().isShowing()) {
                            serverText.setVisibility(View.GONE);
                        }
                        if (channelMenu != null && !channelMenu.isMenuShowing()) {
                            openMenuText.setVisibility(View.GONE);
                        }
                    }
                });
        scheduleHideControls();
    }

    /**
     * Reads the "live" item from the intent. The two HTTP clients are created only here, before
     * the first resolution, and every later resolver (including startFromServerList) relies on them.
     */
    private void loadIntentItem() {
        // A missing item only queues an error dialog with finish set to true; no stream is
        // resolved.
        currentItem = getIntent().getExtras().getParcelable("live");
        if (currentItem == null) {
            try {
                showMessageAsync(getString(R.string.txt_msg_error_occurred), true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The return value is not needed because parseStreamList also stores the list in
            // streamUrls.
            parseStreamList(currentItem.getLink());
            if (streamUrls == null || streamUrls.size() == 0) {
                try {
                    showMessageAsync(getString(R.string.txt_error_channel), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finish();
            } else {
                currentUrl = streamUrls.get(0);
                httpRequester = new PlainHttpService(this);
                apiClient = new AuthHttpService(this);
                resolveStreamUrl();
            }
        }
    }

    /**
     * Chooses the user agent by prefix: the first userAgents entry whose key starts currentUrl is
     * sent as a raw header line, "User-Agent: " plus the value plus CRLF, under the key "headers".
     * When none matches, the URI is set without headers. Nothing here calls start; the buffering
     * callbacks start the view once enough data is buffered.
     */
    private void setVideoSource() {
        if (isFinishing()) {
            return;
        }
        boolean found = false;
        Map<String, String> headers = new HashMap<String, String>();
        Banner2 entry;
        if (userAgents != null) {
            for (int i = 0; i < userAgents.size(); i++) {
                entry = userAgents.get(i);
                // indexOf(...) == 0 is a prefix test, so a key found later in the URL does not
                // count.
                if (currentUrl.indexOf(entry.getKey()) == 0) {
                    found = true;
                    headers.put("headers", "User-Agent: " + entry.getValue() + "\r\n");
                    break;
                }
            }
        }
        try {
            if (found) {
                videoView.setVideoURI(Uri.parse(currentUrl), headers);
            } else {
                videoView.setVideoURI(Uri.parse(currentUrl));
            }
            videoView.requestFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
            tryNextStream("");
        }
    }

    /**
     * First playback of the activity: it configures the surface, sets the source and installs the
     * controller and all player listeners. An empty or null URL still sets playerStarted and fails
     * over, so later entries go through restartPlayback.
     */
    private void startVideoPlayback() {
        if (currentUrl == null || currentUrl.isEmpty()) {
            currentUrl = "";
            playerStarted = true;
            tryNextStream("");
            return;
        }
        // From here on playerStarted is true. Every later resolution goes through restartPlayback,
        // which only swaps the source and reuses the listeners installed below.
        playerStarted = true;
        try {
            videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
            surfaceHolder = videoView.getHolder();
            // RGBX_8888 is set on the holder that onPrepared later passes to setDisplay.
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);

            setVideoSource();

            videoView.setMediaController(mediaController);
            videoView.setOnInfoListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnBufferingUpdateListener(this);
            videoView
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(final MediaPlayer mp) {
                            // Forces normal speed and attaches the display each time a source is
                            // prepared, including sources swapped in by restartPlayback.
                            mp.setPlaybackSpeed(1.0f);
                            mp.setDisplay(surfaceHolder);

                            fitVideoToPlayer(mp);

                            // The title shows the two team names from currentItem and is marked as
                            // HTML for the controller.
                            String title = getString(R.string.txt_watching) + " "
                                    + currentItem.getTeam1() + " - "
                                    + currentItem.getTeam2();
                            mediaController.setIsHtmlFileName(true);
                            mediaController.setFileName(title);
                            mp.setScreenOnWhilePlaying(true);
                            resetVideoSize();
                            mediaController.show();
                        }
                    });
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
            tryNextStream("");
        } catch (Exception ex) {
            ex.printStackTrace();
            tryNextStream("");
        }
    }

    /**
     * Swaps the source on a VideoView that already has its listeners; a null or empty URL is
     * normalized to "" and skips to the next server. The popup selection is updated to streamIndex
     * - 1 after the new source is set.
     */
    private void restartPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.clearFocus();
        }
        if (currentUrl == null || currentUrl.isEmpty()) {
            currentUrl = "";
            tryNextStream("");
            return;
        }
        setVideoSource();
        serverSelector.selectItemAt(streamIndex - 1);
    }

    /**
     * Landscape video, with height less than width, gets layout 2 and no explicit size. Other
     * video is fitted inside the screen while keeping its proportion. Example: a 720x1280 video
     * has proportion 0.5625, smaller than 1920/1080 = 1.78, so the view becomes about 607 wide and
     * 1080 high.
     */
    private void fitVideoToPlayer(final MediaPlayer mp) {
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        if (videoHeight < videoWidth) {
            videoView.setVideoLayout(2, 0);
            return;
        }
        final float videoProportion = (float) videoWidth
                / (float) videoHeight;
        final float screenProportion = (float) screenWidth
                / (float) screenHeight;
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        if (videoProportion > screenProportion) {
            layoutParams.width = screenWidth;
            layoutParams.height = (int) ((float) screenWidth / videoProportion);
        } else {
            layoutParams.width = (int) (videoProportion * (float) screenHeight);
            layoutParams.height = screenHeight;
        }
        videoView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // The view is paused while the buffer refills, and the rate labels are cleared
                // until new values arrive.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    loadingBar.setVisibility(View.VISIBLE);
                    downloadRateText.setText("");
                    bufferRateText.setText("");
                    downloadRateText.setVisibility(View.VISIBLE);
                    bufferRateText.setVisibility(View.VISIBLE);

                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // After buffering, play resumes only when the user has not paused; a failing start
                // counts as a broken stream.
                if (!userPaused) {
                    hidePauseAd();
                    if (!videoView.isPlaying()) {
                        try {
                            videoView.start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            tryNextStream("");
                        }
                    }
                }
                loadingBar.setVisibility(View.GONE);
                downloadRateText.setVisibility(View.GONE);
                bufferRateText.setVisibility(View.GONE);
                break;
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                // extra carries the rate reported by the player and is shown as it is, followed by
                // "kb/s".
                downloadRateText.setText(extra + "kb/s" + "  ");
                break;
        }
        // Returning true marks every info event as handled, including kinds not listed.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferRateText.setText(percent + "%");
        if (percent < 15) {
            downloadRateText.setVisibility(View.VISIBLE);
            bufferRateText.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
            if (!userPaused) {
                if (percent > 25) {
                    hidePauseAd();
                }
                try {
                    videoView.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    tryNextStream("");
                }
            }
        }
    }

    /**
     * The end of a stream pauses the view and does not fail over or restart.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if (videoView != null) {
                videoView.pause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The dialog is posted from a new thread, so it appears after the current UI callback returns;
     * that lets onCreate and loadIntentItem finish before it shows. The lock only covers starting
     * the thread.
     */
    private synchronized void showMessageAsync(final String msg, final boolean finishIntent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotificationDialog(msg, finishIntent);
                    }
                });
            }
        }).start();
    }

    /**
     * Every player error moves to the next server; returning true tells the player the error was
     * handled.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            tryNextStream("");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    private void showServerMenu() {
        serverSelector.show(serverText);
    }

    /**
     * Must run on each new popup that parseStreamList builds. A pick makes streamIndex point at
     * the chosen server, so later failover continues from there, and clears any manual pause
     * before resolving.
     */
    private void setupServerMenu() {
        serverSelector.getListView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                        serverSelector.dismiss();
                        userPaused = false;
                        streamIndex = position + 1;
                        serverSelector.selectItemAt(position);
                        ServerItem menuItem;
                        try {
                            // A failing cast or lookup leaves menuItem null, which is reported
                            // with a toast and keeps the current stream.
                            menuItem = (ServerItem) adapterView.getAdapter().getItem(position);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            menuItem = null;
                        }
                        if (menuItem == null) {
                            Toast.makeText(LivePlayerActivity.this,
                                    getString(R.string.txt_error_channel),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            loadingBar.setVisibility(View.VISIBLE);
                            currentUrl = menuItem.getUrl();
                            if (videoView != null) {
                                videoView.stopPlayback();
                                videoView.clearFocus();
                            }
                            resolveStreamUrl();
                        }
                    }
                });
        // Dismissing the popup hides both labels at once, whatever state the controller is in.
        serverSelector.getPopupWindow().setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        serverText.setVisibility(View.GONE);
                        openMenuText.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Restarts the 2.7-second countdown for fading out the labels. The previous timer is
     * interrupted, so its sleep throws and it never posts; only the newest call fades the labels.
     * A fade already running on serverText is cancelled first.
     */
    private void scheduleHideControls() {
        if (hideThread != null) {
            hideThread.interrupt();
        }
        if (serverText.getAnimation() != null) {
            serverText.getAnimation().cancel();
            serverText.clearAnimation();
        }
        hideThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2700);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverText.startAnimation(fadeOutAnimation);
                            openMenuText.startAnimation(fadeOutAnimation);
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
     * Resolves an entry that starts with a configured prefix by posting the channel name to the
     * prefix URL, decrypting the reply when the prefix says so. The prefix type picks the next
     * step: 1 treats the reply as a new entry and resolves it again, 2 and 3 read a scrape
     * description, 4 reads a request config, and any other type fails over.
     */
    private void resolveChannelUrl(final CategoryPrefix prefix, final String channelname) {
        RequestParams params = new RequestParams();
        params.put("channel", channelname);
        apiClient.send(prefix.getUrl(), "POST", params,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        tryNextStream("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if (response == null || response.isEmpty()) {
                            tryNextStream("");
                            return;
                        }
                        response = prefix.isEncrypted() ? CryptoUtils.decryptField(response) : response;
                        if (response == null) {
                            tryNextStream("");
                            return;
                        }
                        response = response.trim();
                        if (prefix.getType() == 1) {
                            try {
                                // Type 1 replies go back through resolveStreamUrl, so a reply may
                                // itself carry a marker or another prefix.
                                currentUrl = response;
                                resolveStreamUrl();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                tryNextStream("");
                            }
                        } else if (prefix.getType() == 2) {
                            try {
                                // Type 2 replies describe a page to fetch and a pattern whose
                                // first group holds the stream URL.
                                JSONObject json = new JSONObject(response);
                                String url = JsonParser.getStringOrNull(json, "url");
                                String pattern = JsonParser.getStringOrNull(json, "pattern");
                                String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                                String httpMethod = JsonParser.getStringOrNull(json, "request_method");
                                fetchScrapedStream(prefix, url, pattern, userAgent, httpMethod, null, channelname);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                tryNextStream("");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                tryNextStream("");
                            }
                        } else if (prefix.getType() == 3) {
                            try {
                                // Type 3 replies carry "site_type" instead of a pattern; the
                                // fetched page is later posted with this value to the settings
                                // server.
                                JSONObject json = new JSONObject(response);
                                String url = JsonParser.getStringOrNull(json, "url");
                                String siteType = JsonParser.getStringOrNull(json, "site_type");
                                String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                                String httpMethod = JsonParser.getStringOrNull(json, "request_method");
                                fetchScrapedStream(prefix, url, null, userAgent, httpMethod, siteType, channelname);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                tryNextStream("");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                tryNextStream("");
                            }
                        } else if (prefix.getType() == 4) {
                            parseStreamConfig(response);
                        } else {
                            tryNextStream("");
                        }
                    }
                });
    }

    /**
     * Reads a request description with "url", "isPostMethod", "siteType", "channel",
     * "jsonPostType", "jsonPostData", "paramList" and "headerList", where both lists are arrays of
     * key/value objects. The request goes through streamResolver, and the trimmed reply is posted
     * to the settings server with siteType and channel. A blank url or malformed JSON fails over.
     */
    private void parseStreamConfig(String config) {
        try {
            JSONObject payload = new JSONObject(config);
            String targetUrl = JsonParser.getStringOrNull(payload, "url");
            if (targetUrl == null || targetUrl.trim().isEmpty()) {
                tryNextStream("");
                return;
            } else {
                targetUrl = targetUrl.trim();
            }
            final boolean useHttpPost = JsonParser.getBooleanOrFalse(payload, "isPostMethod");
            final String siteFlag = JsonParser.getStringOrNull(payload, "siteType");
            final String key = JsonParser.getStringOrNull(payload, "channel");
            final boolean isJsonType = JsonParser.getBooleanOrFalse(payload, "jsonPostType");
            String jsonBody = JsonParser.getStringOrNull(payload, "jsonPostData");
            JSONArray params = JsonParser.getArray(payload, "paramList");
            JSONArray headers = JsonParser.getArray(payload, "headerList");
            RequestParams httpParams = null;
            ArrayList<Banner2> customHeaders = null;
            JSONObject item;
            // Without "paramList" httpParams stays null, and without "headerList" customHeaders
            // stays null; both are passed to the send as they are.
            if (params != null) {
                httpParams = new RequestParams();
                for (int i = 0; i < params.length(); i++) {
                    item = params.getJSONObject(i);
                    httpParams.put(JsonParser.getStringOrNull(item, "key"),
                            JsonParser.getStringOrNull(item, "value"));
                }
            }
            if (headers != null) {
                customHeaders = new ArrayList<>();
                for (int i = 0; i < headers.length(); i++) {
                    item = headers.getJSONObject(i);
                    String headerKey = JsonParser.getStringOrNull(item, "key");
                    String headerValue = JsonParser
                            .getStringOrNull(item, "value");
                    customHeaders.add(new Banner2(headerKey, headerValue));
                }
            }

            if (streamResolver == null) {
                streamResolver = new HttpSender(this);
            }

            streamResolver.send(useHttpPost, targetUrl, httpParams, customHeaders, isJsonType, jsonBody,
                    new StatusCallback() {
                        @Override
                        public void onFailure() {
                            tryNextStream("");
                        }

                        @Override
                        public void onResult(boolean success, String result) {
                            if (result == null || result.trim().isEmpty()) {
                                tryNextStream("");
                            } else {
                                postSiteRequest(result.trim(), siteFlag, key);
                            }
                        }
                    });
        } catch (JSONException ex) {
            ex.printStackTrace();
            tryNextStream("");
        }
    }

    /**
     * Fetches the described page with the given method and user agent. Type 2 takes the first
     * capture group of the first match as the final URL and plays it without resolving it again;
     * type 3 posts the whole page to the settings server. A pattern that does not compile, or no
     * match, moves to the next server.
     */
    private void fetchScrapedStream(final CategoryPrefix prefix, final String url, final String pattern,
                                    final String userAgent, final String httpMethod, final String siteFlag,
                                    final String key) {
        httpRequester.send(url,
                httpMethod,
                null,
                userAgent,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        tryNextStream("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if (response == null || response.isEmpty()) {
                            tryNextStream("");
                            return;
                        }
                        if (prefix.getType() == 2) {
                            Matcher matcher;
                            try {
                                matcher = Pattern.compile(pattern).matcher(response);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                tryNextStream("");
                                return;
                            }
                            if (!matcher.find()) {
                                tryNextStream("");
                            } else {
                                // The pattern needs at least one capture group, since group 1 is
                                // used as the stream URL.
                                currentUrl = matcher.group(1);
                                if (playerStarted) {
                                    restartPlayback();
                                } else {
                                    startVideoPlayback();
                                }
                            }
                        } else if (prefix.getType() == 3) {
                            postSiteRequest(response, siteFlag, key);
                        } else {
                            tryNextStream("");
                        }
                    }
                });
    }

    /**
     * Posts page content, site type and channel to the server URL from settings, then decrypts the
     * reply with CryptoUtils.decryptField and resolves it again through resolveStreamUrl. A
     * missing server URL or an empty reply fails over.
     */
    private void postSiteRequest(final String content, final String site, final String key) {
        String url = AppController.getInstance().getSettingsStore().getServerUrl();
        if (url == null || url.isEmpty()) {
            tryNextStream("");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("siteType", site);
        params.put("channel", key);
        params.put("content", content);
        apiClient.send(url, "POST", params,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        tryNextStream("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if (response == null || response.isEmpty()) {
                            tryNextStream("");
                        } else {
                            try {
                                currentUrl = CryptoUtils.decryptField(response);
                                resolveStreamUrl();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                tryNextStream("");
                            }
                        }
                    }
                });
    }

    private void fetchRegexStream(final String key) {
        final Credentials credentials = AppController.getInstance().getCredentials();
        final String CHANNEL_BASE_URL = AppController.getInstance().decodeText("oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc");
        String requestUrl = CHANNEL_BASE_URL + key;
        httpRequester.send(requestUrl, "GET", null, credentials.getUserAgent(),
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        tryNextStream("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if (response == null || response.isEmpty()) {
                            tryNextStream("");
                            return;
                        }
                        try {
                            currentUrl = response;
                            if (credentials.getPattern() == null || credentials.getPattern().isEmpty()) {
                                String[] parts;
                                // A reply without the " src='" marker has no element 1, so the
                                // index exception is caught below and the next server is tried.
                                parts = currentUrl.split(" src='")[1]
                                        .split("'");
                                currentUrl = parts[0];
                            } else {
                                Matcher matcher = Pattern.compile(credentials.getPattern())
                                        .matcher(currentUrl);
                                if (!matcher.find()) {
                                    tryNextStream("");
                                    return;
                                }
                                currentUrl = matcher.group(1);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            tryNextStream("");
                            return;
                        }
                        if (playerStarted) {
                            restartPlayback();
                        } else {
                            startVideoPlayback();
                        }
                    }
                });
    }

    /**
     * Looks up the playlist group whose name matches presetName, ignoring case, on a pool thread.
     * A missing group, a missing playlist or a trimmed URL shorter than five characters yields "",
     * which the playback methods then treat as a failed stream.
     */
    private void loadPresetUrl(final String presetName) {
        channelLookupTask = new ForegroundAsyncTask<Void, String>(false, LivePlayerActivity.this) {
            @Override
            protected String runTask(Void... voids) throws Exception {
                String url = "";
                ArrayList<ChannelGroup> channels = AppController.getInstance().getPlaylist();
                if (channels != null) {
                    for (int i = 0; i < channels.size(); i++) {
                        ChannelGroup group = channels.get(i);
                        if (group.getName().equalsIgnoreCase(presetName)) {
                            url = group.getUrl();
                            if (url == null || url.trim().length() < 5) {
                                return "";
                            }
                            return url;
                        }
                    }
                }
                return url;
            }

            @Override
            protected void onResult(String result) {
                // An empty result is not checked here; startVideoPlayback and restartPlayback both
                // fail over on "".
                currentUrl = result;
                if (playerStarted) {
                    restartPlayback();
                } else {
                    startVideoPlayback();
                }
            }
        };
        channelLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The settings URL is a format string that receives the key. The reply's "video" object must
     * contain "streamPath"; if that field is missing, currentUrl becomes null and the playback
     * methods fail over.
     */
    private void fetchTalkTvStream(final String key) {
        String url = AppController.getInstance().getSettingsStore().getTalkTvUrl();
        if (key.isEmpty() || url == null || url.isEmpty()) {
            tryNextStream("");
            return;
        }
        url = String.format(Locale.ENGLISH, url, key);
        httpRequester.send(url, "GET", null, null,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        tryNextStream("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if (response == null || response.isEmpty()) {
                            tryNextStream("");
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            JSONObject jsonObject = JsonParser.getObject(json, "video");
                            if (jsonObject == null) {
                                tryNextStream("");
                                return;
                            }
                            currentUrl = JsonParser.getStringOrNull(jsonObject, "streamPath");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            tryNextStream("");
                            return;
                        }
                        if (playerStarted) {
                            restartPlayback();
                        } else {
                            startVideoPlayback();
                        }
                    }
                });
    }

    /**
     * Asks the lazily created streamFetcher for a URL with request type 1; an unsuccessful or
     * empty result fails over, and a non-empty one is played as it is.
     */
    private void fetchFptStream(final String key) {
        if (key == null || key.isEmpty()) {
            tryNextStream("");
            return;
        }
        if (streamFetcher == null) {
            streamFetcher = new ApiClient(this);
        }
        streamFetcher.requestData(1, key, new HttpCallback() {
            @Override
            public void onRequestFailed(Request request, IOException e) {
                tryNextStream("");
            }

            @Override
            public void onResult(boolean success, String result) {
                if (!success || result == null || result.isEmpty()) {
                    tryNextStream("");
                } else {
                    currentUrl = result;
                    if (playerStarted) {
                        restartPlayback();
                    } else {
                        startVideoPlayback();
                    }
                }
            }
        });
    }

    /**
     * Logs in first only when the config is enabled and ApiClient2.authorized is not yet set. The
     * stream request runs after the login whether it succeeds or fails, so a failed login only
     * shows up as a failed stream request.
     */
    private void fetchFptPlay2Stream(final String key) {
        ReplayInfo replayInfo = AppController.getInstance().getSettingsStore().getFptPlayConfig();
        if (replayInfo == null || !replayInfo.isEnabled()) {
            fetchFptSecondaryStream(key);
            return;
        }
        if (ApiClient2.authorized) {
            fetchFptSecondaryStream(key);
        } else {
            new ApiClient2(this).login(new HttpCallback() {
                @Override
                public void onRequestFailed(Request request, IOException e) {
                    fetchFptSecondaryStream(key);
                }

                @Override
                public void onResult(boolean success, String result) {
                    fetchFptSecondaryStream(key);
                }
            });
        }
    }

    /**
     * Uses the lazily created fptPlayClient with request type 1 and plays a non-empty result as it
     * is.
     */
    private void fetchFptSecondaryStream(final String key) {
        if (key == null || key.isEmpty()) {
            tryNextStream("");
            return;
        }
        if (fptPlayClient == null) {
            fptPlayClient = new ApiClient2(this);
        }
        fptPlayClient.sendRequest(1, key, new HttpCallback() {
            @Override
            public void onRequestFailed(Request request, IOException e) {
                tryNextStream("");
            }

            @Override
            public void onResult(boolean success, String result) {
                if (!success || result == null || result.isEmpty()) {
                    tryNextStream("");
                } else {
                    currentUrl = result;
                    if (playerStarted) {
                        restartPlayback();
                    } else {
                        startVideoPlayback();
                    }
                }
            }
        });
    }

    /**
     * A new MediaLookup is made on each call. Only the first call in this activity uses
     * requestLink; every later one, including calls for other keys, uses refreshLink with the same
     * handling of the result.
     */
    private void fetchVmtStream(final String key) {
        if (key == null || key.isEmpty()) {
            tryNextStream("");
            return;
        }
        final MediaLookup lookup = new MediaLookup(this);
        if (!hasLoadedOnce) {
            hasLoadedOnce = true;
            lookup.requestLink(key, new ResultCallback() {
                @Override
                public void onFailure() {
                    tryNextStream("");
                }

                @Override
                public void onResult(boolean success, String result) {
                    if (!success || result == null || result.isEmpty()) {
                        tryNextStream("");
                    } else {
                        currentUrl = result;
                        if (playerStarted) {
                            restartPlayback();
                        } else {
                            startVideoPlayback();
                        }
                    }
                }
            });
        } else {
            lookup.refreshLink(key, new ResultCallback() {
                @Override
                public void onFailure() {
                    tryNextStream("");
                }

                @Override
                public void onResult(boolean success, String result) {
                    if (!success || result == null || result.isEmpty()) {
                        tryNextStream("");
                    } else {
                        currentUrl = result;
                        if (playerStarted) {
                            restartPlayback();
                        } else {
                            startVideoPlayback();
                        }
                    }
                }
            });
        }
    }

    /**
     * Both the URL and key of the config must be non-empty, though only the channel is posted. The
     * reply is decrypted with CryptoUtils.decryptField into JSON with "url", "pattern" and
     * "user_agent", which fetchVipStream uses to scrape the page.
     */
    private void fetchHplusStream(final String key) {
        GetLinkConfig linkConfig = AppController.getInstance().getSettingsStore()
                .getHplusConfig();
        if (linkConfig == null || linkConfig.getUrl() == null
                || linkConfig.getKey() == null
                || linkConfig.getUrl().isEmpty()
                || linkConfig.getKey().isEmpty()) {
            tryNextStream("");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("channel", key);
        apiClient.post(linkConfig.getUrl(), params,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        tryNextStream("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if (response == null || response.isEmpty()) {
                            tryNextStream("");
                            return;
                        }
                        String content = CryptoUtils.decryptField(response);
                        try {
                            JSONObject json = new JSONObject(content);
                            String pageUrl = JsonParser.getStringOrNull(json, "url");
                            String pattern = JsonParser.getStringOrNull(json,
                                    "pattern");
                            String agent = JsonParser.getStringOrNull(json,
                                    "user_agent");
                            fetchVipStream(key, pageUrl, pattern, agent);

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            tryNextStream("");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            tryNextStream("");
                        }
                    }
                });
    }

    /**
     * Only keys starting with "vip_" need the login, and only until LoginClient.loggedIn is set.
     * The page is fetched after the login whatever its result.
     */
    private void fetchVipStream(final String key, final String pageUrl,
                                final String pattern, final String agent) {
        // Created once here so that the login and the cancel in cancelPendingRequests have an
        // instance, even though fetchHtmlPage later replaces it.
        if (vipManager == null) {
            vipManager = new LoginClient();
        }
        if (key.indexOf("vip_") != 0) {
            fetchHtmlPage(pageUrl, pattern, agent);
        } else if (LoginClient.loggedIn) {
            fetchHtmlPage(pageUrl, pattern, agent);
        } else {
            vipManager.setContext(this);
            vipManager.login(new StatusCallback() {
                @Override
                public void onFailure() {
                    fetchHtmlPage(pageUrl, pattern, agent);
                }

                @Override
                public void onResult(boolean success, String result) {
                    fetchHtmlPage(pageUrl, pattern, agent);
                }
            });
        }
    }

    /**
     * GETs the page with the given agent on a pool thread. Only response code 100 counts as
     * success. The first group of the pattern's first match is passed on to fetchVipLink; no match
     * gives "" and fails over.
     */
    private void fetchHtmlPage(final String pageUrl, final String pattern, final String agent) {
        responseTask = new ForegroundAsyncTask<Void, ServerResponse>(false, LivePlayerActivity.this) {
            @Override
            protected ServerResponse runTask(Void... voids) throws Exception {
                // The new instance is stored, so fetchVipLink posts through the same LoginClient
                // that fetched the page.
                vipManager = new LoginClient();
                return vipManager.requestWithUserAgent(pageUrl, "GET", null, agent);
            }

            @Override
            protected void onResult(ServerResponse response) {
                if (response.getCode() != 100) {
                    tryNextStream("");
                } else {
                    try {
                        String text = response.getBody();
                        Matcher matcher = Pattern.compile(pattern).matcher(
                                text);
                        String streamUrl;
                        if (matcher.find()) {
                            streamUrl = matcher.group(1);
                        } else {
                            streamUrl = "";
                        }
                        if (streamUrl == null || streamUrl.isEmpty()) {
                            tryNextStream("");
                        } else {
                            fetchVipLink(streamUrl, pageUrl, agent);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        tryNextStream("");
                    }
                }
            }
        };
        responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the scraped value as "url" with "type" 1 back to the same page URL and the same agent.
     * With response code 100, a non-empty body is played directly as the stream URL.
     */
    private void fetchVipLink(final String url, final String pageUrl, final String agent) {
        new ForegroundAsyncTask<Void, ServerResponse>(false, LivePlayerActivity.this) {
            @Override
            protected ServerResponse runTask(Void... voids) throws Exception {
                List<RequestParam> params = new ArrayList<>();
                params.add(new RequestParam("url", url));
                params.add(new RequestParam("type", "1"));
                return vipManager.requestWithUserAgent(pageUrl, "POST", params, agent);
            }

            @Override
            protected void onResult(ServerResponse response) {
                if (response.getCode() != 100) {
                    tryNextStream("");
                } else {
                    try {
                        String result = response.getBody();
                        if (result == null || result.isEmpty()) {
                            tryNextStream("");
                        } else {
                            currentUrl = result;
                            if (playerStarted) {
                                restartPlayback();
                            } else {
                                startVideoPlayback();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        tryNextStream("");
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The key has the form channel&sv=index: "abc&sv=2" picks the third server listed for channel
     * abc. An index that is missing or not a number gives 0. The channel's servers are a
     * comma-separated list; an entry starting with "tv=" is resolved through fetchPostStream and
     * any other entry is played directly.
     */
    private void fetchTv101Stream(final String key) {
        if (key == null || key.isEmpty()) {
            tryNextStream("");
            return;
        }
        String splitter = "&sv=";
        if (!key.contains(splitter)) {
            tryNextStream("");
            return;
        }
        String channel = "";
        String path = "";
        String[] tokens = key.split(splitter);
        channel = tokens[0];
        int pos = 0;
        // Any number of parts other than two, such as a key that ends at "&sv=", leaves pos at 0.
        if (tokens.length == 2) {
            try {
                pos = Integer.parseInt(tokens[1]);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        ArrayList<Channel2> channels = AppController.getInstance().getSettingsStore().getTv101Channels();
        if (channels == null || channels.size() == 0) {
            tryNextStream("");
            return;
        } else {
            Channel2 channel2;
            for (int i = 0; i < channels.size(); i++) {
                channel2 = channels.get(i);
                // Names are compared exactly, with case, and the first match wins.
                if (channel2.getName().equals(channel)) {
                    path = channel2.getServers();
                    break;
                }
            }
        }
        if (path == null || path.isEmpty()) {
            tryNextStream("");
            return;
        }
        path = path.trim();
        tokens = path.split(",");
        // An index past the end of the server list fails over instead of wrapping around.
        if (pos >= tokens.length) {
            tryNextStream("");
        } else {
            String url = tokens[pos].trim();
            if (url.indexOf("tv=") != 0) {
                currentUrl = url;
                if (playerStarted) {
                    restartPlayback();
                } else {
                    startVideoPlayback();
                }
            } else {
                // "tv=55" splits into "" and "55", so the id is the second part.
                tokens = url.split("tv=");
                if (tokens.length < 2) {
                    tryNextStream("");
                    return;
                } else {
                    String tvId = tokens[1];
                    fetchPostStream(tvId);
                }
            }
        }
    }

    /**
     * Appends tvId to the decoded base URL and posts every entry of the featured list as form
     * fields, skipping null entries.
     */
    private void fetchPostStream(final String tvId) {
        if (tvId == null || tvId.isEmpty()) {
            tryNextStream("");
            return;
        }
        String CHANNEL_URL = AppController.getInstance().decodeText("==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR");
        String url = CHANNEL_URL + tvId;
        RequestParams params = new RequestParams();
        ArrayList<Banner2> headers = AppController.getInstance().getTv101Params();
        Banner2 header;
        if (headers != null) {
            for (int x = 0; x < headers.size(); x++) {
                header = headers.get(x);
                if (header != null) {
                    params.put(header.getKey(), header.getValue());
                }
            }
        }
        // The form content type is added to the shared httpRequester just before this POST.
        httpRequester.addHeader("Content-Type",
                "application/x-www-form-urlencoded");
        httpRequester.send(url, "POST", params, null,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        tryNextStream("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if (response == null || response.isEmpty()) {
                            tryNextStream("");
                        } else {
                            // The whole reply body is used as the stream URL.
                            currentUrl = response;
                            if (playerStarted) {
                                restartPlayback();
                            } else {
                                startVideoPlayback();
                            }
                        }
                    }
                });
    }

    /**
     * Posts the key with fixed language, device and version fields and a fixed user agent to the
     * URL returned by decodeText. JsonParser.getContentLink extracts the link from the reply; a
     * null link reaches the playback methods, which fail over on it.
     */
    private void fetchHplusIdStream(final String key) {
        if (key == null || key.isEmpty()) {
            tryNextStream("");
            return;
        }
        String url = AppController.getInstance().decodeText("=gGd0BXJzEUJyYUJyYUYwlmLoBHb1NnLj9WbuYnblIjRkVGdhlGb");
        AsyncHttpService client = new AsyncHttpService(this);
        client.clientWithUserAgent("Apache-HttpClient/UNAVAILABLE (java 1.4)");

        RequestParams params = new RequestParams();
        params.put("lang_id", "2");
        params.put("id", key);
        params.put("device", "android");
        params.put("version", "1.4");
        client.post(url, params, new StatusCallback() {
            @Override
            public void onResult(boolean success, String result) {
                if (result == null || result.isEmpty()) {
                    tryNextStream("");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    String link = JsonParser.getContentLink(json);
                    currentUrl = link;
                    if (playerStarted) {
                        restartPlayback();
                    } else {
                        startVideoPlayback();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    tryNextStream("");
                }
            }

            @Override
            public void onFailure() {
                tryNextStream("");
            }
        });
    }

    /**
     * The key has the form channel&cate=category, as in "ch&cate=5". When no category follows the
     * marker, split drops the empty trailing part and the category defaults to "-10". The reply is
     * handled by handleChannelResult.
     */
    private void fetchSctvStream(final String key) {
        if (key == null || key.isEmpty()) {
            tryNextStream("");
            return;
        }
        String splitter = "&cate=";
        if (!key.contains(splitter)) {
            tryNextStream("");
            return;
        }
        String channel;
        String category;
        String[] params = key.split(splitter);
        channel = params[0];
        category = params.length == 2 ? params[1] : "-10";
        new ServiceConstants(this).requestStream(category, channel,
                new JsonCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        tryNextStream("");
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        handleChannelResult(response);
                    }
                });
    }

    /**
     * Uses only the first element of the "data" array; its "RESULT_URL" becomes the stream URL. A
     * null response, an empty array or a blank URL fails over.
     */
    private void handleChannelResult(JSONObject response) {
        if (response == null) {
            tryNextStream("");
            return;
        }
        JSONArray data = JsonParser.getArray(response, "data");
        if (data == null || data.length() == 0) {
            tryNextStream("");
            return;
        }
        try {
            JSONObject obj = data.getJSONObject(0);
            String url = JsonParser.getStringOrNull(obj,
                    "RESULT_URL");
            if (url == null || url.isEmpty()) {
                tryNextStream("");
            } else {
                currentUrl = url;
                if (playerStarted) {
                    restartPlayback();
                } else {
                    startVideoPlayback();
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            tryNextStream("");
        }
    }

    private void fetchVtvStream(final String key) {
        if (key == null || key.isEmpty()) {
            tryNextStream("");
            return;
        }
        String encodedKey = CryptoUtils.base64Encode(key);
        String CHANNEL_URL2 = AppController.getInstance().decodeText("==Aa0RHclMTQlIjRlIjRwxWY55ycvhWY0ZnL25WJyYUJzYkdlMDR");
        String requestUrl = CHANNEL_URL2 + encodedKey;
        AsyncHttpService client = new AsyncHttpService(this);
        client.clientWithDefaultAgent();

        RequestParams params = new RequestParams();
        client.get(requestUrl, params, new StatusCallback() {
            @Override
            public void onResult(boolean success, String result) {
                if (result == null || result.isEmpty()) {
                    tryNextStream("");
                    return;
                }
                String link;
                Matcher matcher;
                try {
                    // The lazy group stops at the first "&" after the value, so later parameters
                    // are not included.
                    matcher = Pattern.compile("&live=(.*?)&").matcher(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    tryNextStream("");
                    return;
                }
                if (!matcher.find()) {
                    tryNextStream("");
                    return;
                }
                link = matcher.group(1);
                try {
                    link = "http:"
                            + URLDecoder.decode(link, "utf-8");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                currentUrl = link;
                if (playerStarted) {
                    restartPlayback();
                } else {
                    startVideoPlayback();
                }
            }

            @Override
            public void onFailure() {
                tryNextStream("");
            }
        });
    }

    /**
     * Creates accountManager before either branch, so fetchVtvPlayLink always has one. It logs in
     * only when the config is enabled and AccountManager.loggedIn is false, and it fetches the
     * link after the login whatever the result.
     */
    private void fetchVtvPlayStream(final String key) {
        if (accountManager == null) {
            accountManager = new AccountManager(this);
        }
        AppSettings appSettings = AppController.getInstance().getSettingsStore()
                .getVtvPlayConfig();
        if (appSettings == null || !appSettings.isEnabled()) {
            fetchVtvPlayLink(key);
            return;
        }
        if (AccountManager.loggedIn) {
            fetchVtvPlayLink(key);
        } else {
            accountManager.login(new StatusCallback() {
                @Override
                public void onFailure() {
                    fetchVtvPlayLink(key);
                }

                @Override
                public void onResult(boolean success, String result) {
                    fetchVtvPlayLink(key);
                }
            });
        }
    }

    /**
     * Asks accountManager for the link with basic authentication; a non-empty successful result is
     * played as it is.
     */
    private void fetchVtvPlayLink(final String key) {
        if (key == null || key.isEmpty()) {
            tryNextStream("");
            return;
        }
        accountManager.fetchWithBasicAuth(key, new StatusCallback() {
            @Override
            public void onFailure() {
                tryNextStream("");
            }

            @Override
            public void onResult(boolean success, String result) {
                if (!success || result == null || result.isEmpty()) {
                    tryNextStream("");
                } else {
                    currentUrl = result;
                    if (playerStarted) {
                        restartPlayback();
                    } else {
                        startVideoPlayback();
                    }
                }
            }
        });
    }

    private void resolveStreamUrl() {
        try {
            // In-flight requests from the previous resolution are cancelled first, so a late reply
            // cannot overwrite currentUrl after a new stream has been chosen. This also calls
            // logout on accountManager every time.
            cancelPendingRequests();
            // try parsing url with first group token
            CategoryPrefix prefix = AppController.getInstance().findPrefixEntry(currentUrl);
            // Configured prefixes are checked before any fixed marker. The text after the first
            // occurrence of the prefix is the channel name; an entry that is only the prefix has
            // no second part, so the index exception is caught below and fails over.
            if (prefix != null) {
                String split = prefix.getPrefix();
                String[] parts = currentUrl.split(split);
                resolveChannelUrl(prefix, parts[1]);
            }
            // scrape stream url with the first format
            else if (currentUrl.indexOf("vhtv1=") == 0) {
                // Each marker test needs the whole marker, including "=", at position 0, so
                // "fptplay2=" never matches "fptplay=" and "vtvplay=" never matches "vtv=". The
                // key is the text between the first and second occurrence of the marker;
                // "tv101=abc&sv=1" gives "abc&sv=1".
                String[] parts = currentUrl.split("vhtv1=");
                fetchRegexStream(parts[1]);
            }

            // scrape stream url with the second format
            else if (currentUrl.indexOf("htv1=") == 0) {
                String[] parts = currentUrl.split("htv1=");
                fetchRegexStream(parts[1]);
            }

            // load preset url with the first format
            else if (currentUrl.indexOf("vhtv2=") == 0) {
                String[] parts = currentUrl.split("vhtv2=");
                // The preset name is trimmed before the case-insensitive lookup.
                loadPresetUrl(parts[1].trim());
            }

            // load preset url with the second format
            else if (currentUrl.indexOf("htv2=") == 0) {
                String[] parts = currentUrl.split("htv2=");
                loadPresetUrl(parts[1].trim());
            } else if (currentUrl.indexOf("talktv=") == 0) {
                String[] parts = currentUrl.split("talktv=");
                fetchTalkTvStream(parts[1].trim());
            }

            // get tv101 stream link
            else if (currentUrl.indexOf("tv101=") == 0) {
                // The whole tail, including the &sv= part, is passed on for fetchTv101Stream to
                // split.
                String[] parts = currentUrl.split("tv101=");
                fetchTv101Stream(parts[1].trim());
            }

            // get fptplay stream link
            else if (currentUrl.indexOf("fptplay=") == 0) {
                String[] parts = currentUrl.split("fptplay=");
                fetchFptStream(parts[1].trim());
            }

            // get fptplay 2 stream link
            else if (currentUrl.indexOf("fptplay2=") == 0) {
                String[] parts = currentUrl.split("fptplay2=");
                fetchFptPlay2Stream(parts[1].trim());
            }

            // fetch vmt stream url
            else if (currentUrl.indexOf("vmt=") == 0) {
                String[] parts = currentUrl.split("vmt=");
                fetchVmtStream(parts[1].trim());
            }

            // parse hplus config and get stream link
            else if (currentUrl.indexOf("hplus=") == 0) {
                String[] parts = currentUrl.split("hplus=");
                fetchHplusStream(parts[1].trim());
            } else if (currentUrl.indexOf("hplusid=") == 0) {
                String[] parts = currentUrl.split("hplusid=");
                fetchHplusIdStream(parts[1].trim());
            } else if (currentUrl.indexOf("sctv=") == 0) {
                String rem = currentUrl.split("sctv=")[1].trim();
                fetchSctvStream(rem);
            } else if (currentUrl.indexOf("vtv=") == 0) {
                String rem = currentUrl.split("vtv=")[1].trim();
                fetchVtvStream(rem);
            } else if (currentUrl.indexOf("vtvplay=") == 0) {
                String rem = currentUrl.split("vtvplay=")[1].trim();
                fetchVtvPlayStream(rem);
            } else {
                if (playerStarted) {
                    restartPlayback();
                } else {
                    startVideoPlayback();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            tryNextStream("");
        }
    }

    @Override
    public void onClick(View view) {
        // The server label opens the server popup and the menu label toggles the channel menu.
        switch (view.getId()) {
            case R.id.textview_server:
                showServerMenu();
                break;

            case R.id.textview_open_menu:
                if (channelMenu != null) {
                    channelMenu.toggle();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys handled here return true, while the other keys return the base class result.
        boolean result = true;
        switch (keyCode) {
            // The menu key toggles the server popup and makes the label visible first so the popup
            // has an anchor. Closing the popup restarts the label fade timer.
            case KeyEvent.KEYCODE_MENU:
                if (serverSelector != null) {
                    if (serverSelector.getPopupWindow().isShowing()) {
                        serverSelector.getPopupWindow().dismiss();
                        scheduleHideControls();
                    } else {
                        serverText.setVisibility(View.VISIBLE);
                        serverText.requestFocus();
                        serverSelector.show(serverText);
                    }
                }
                resetVideoSize();
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center or enter opens the channel menu only when the menu is closed and the
                // server label is hidden; otherwise the key goes to the default handling, for
                // example to select in the open list.
                if (channelMenu == null || channelMenu.isMenuShowing()
                        || serverText.getVisibility() == View.VISIBLE) {
                    result = super.onKeyUp(keyCode, event);
                } else {
                    channelMenu.toggle();
                    resetVideoSize();
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The play/pause key only shows the controller and does not change the playback
                // state.
                if (mediaController != null) {
                    mediaController.show();
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                // Back closes an open channel menu first and only leaves the player when the menu
                // is already closed.
                if (channelMenu != null && channelMenu.isMenuShowing()) {
                    channelMenu.toggle();
                } else {
                    finish();
                }
                break;

            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Cancels whatever each resolver may still have in flight, so a late reply cannot replace
     * currentUrl after a new choice. Task objects are cancelled with interruption, and each client
     * is checked for null because most are created lazily.
     */
    private void cancelPendingRequests() {
        if (apiClient != null) {
            apiClient.cancelRequests();
        }
        if (httpRequester != null) {
            httpRequester.cancelRequests();
        }
        if (channelLookupTask != null && !channelLookupTask.isCancelled()) {
            channelLookupTask.cancel(true);
        }
        if (streamFetcher != null) {
            streamFetcher.cancel();
        }
        if (fptPlayClient != null) {
            fptPlayClient.cancel();
        }
        if (responseTask != null && !responseTask.isCancelled()) {
            // vipManager is cancelled together with the page task, since the task's request runs
            // through it.
            vipManager.cancel();
            responseTask.cancel(true);
        }
        if (streamResolver != null) {
            streamResolver.cancel();
        }
        if (accountManager != null) {
            accountManager.logout();
        }
    }

    /**
     * Stops playback and cancels pending requests before the base finish; an exception during
     * cleanup is only logged, so finishing always goes ahead.
     */
    @Override
    public void finish() {
        try {
            if (videoView != null) {
                videoView.stopPlayback();
                videoView.clearFocus();
            }
            cancelPendingRequests();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button closes the player, and the base handler still runs afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        switch (event.getAction()) {

            // Each release counts toward a double tap. The labels are toggled when the controller
            // is hidden and nothing is playing, or when the controller is showing but the labels
            // are hidden.
            case MotionEvent.ACTION_UP:
                toggleMenuOnDoubleTap();

                if (mediaController == null) {
                    return result;
                }
                if (!mediaController.isShowing() && !videoView.isPlaying()
                        || mediaController.isShowing() && serverText.getVisibility() != View.VISIBLE) {
                    if (serverText.getVisibility() != View.VISIBLE) {
                        serverText.setVisibility(View.VISIBLE);
                        openMenuText.setVisibility(View.VISIBLE);
                        scheduleHideControls();
                    } else {
                        serverText.setVisibility(View.GONE);
                        openMenuText.setVisibility(View.GONE);
                    }
                }

                break;
        }
        result = (super.onTouchEvent(event));

        return result;
    }

    /**
     * Two releases less than 200 ms apart open the channel menu; the gesture only opens it, never
     * closes it. lastTouchTime is updated on every release, so a third quick tap finds the menu
     * open and does nothing.
     */
    private void toggleMenuOnDoubleTap() {
        long currentTime = System.currentTimeMillis();
        if (lastTouchTime + 200 > currentTime && channelMenu != null && !channelMenu.isMenuShowing()) {
            channelMenu.toggle();
        }
        lastTouchTime = System.currentTimeMillis();
    }
}
