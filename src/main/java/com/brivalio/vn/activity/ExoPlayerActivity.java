package com.brivalio.vn.activity;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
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
import com.brivalio.vn.adapter.ChannelAdapter;
import com.brivalio.vn.adapter.PlayerChannelAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.HttpCallback;
import com.brivalio.vn.callback.JsonCallback;
import com.brivalio.vn.callback.ResultCallback;
import com.brivalio.vn.callback.StatusCallback;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.PopupMenuHelper;
import com.brivalio.vn.util.ScreenSize;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.Banner2;
import com.brivalio.vn.model.Channel2;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.model.Credentials;
import com.brivalio.vn.model.GetLinkConfig;
import com.brivalio.vn.model.ReplayInfo;
import com.brivalio.vn.model.AppSettings;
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

public class ExoPlayerActivity extends BasePlayerActivity implements
        View.OnClickListener, Player.EventListener,
        PlaybackControlView.VisibilityListener {
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private AuthHttpService requestClient;
    private PlainHttpService webClient;
    private ForegroundAsyncTask<Void, String> urlTask;
    private ForegroundAsyncTask<Void, ServerResponse> responseTask;
    private LoginClient authService;
    private ApiClient fptPlayClient;
    private ApiClient2 fptPlayClient2;
    private HttpSender postService;
    private AccountManager vtvService;
    private RtmpDataSourceFactory rtmpFactory = new RtmpDataSourceFactory();
    private Handler eventHandler;
    private DataSource.Factory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private Channel currentChannel;
    private ArrayList<String> serverUrls;
    private String currentUrl;
    private int categoryType = 0;
    private int initialServerNumber = 1;
    private int serverIndex = 1;
    private boolean hideChannelOnStart = false;
    private Animation serverFadeAnimation;
    private Animation numberFadeAnimation;
    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    private PopupMenuHelper serverPopup = null;
    private ProgressBar progressBar;
    private TextView serverButton;
    private TextView channelNumberView;
    private TextView categoryTitleView;
    private LinearLayout channelListLayout;
    private ListView channelListView;
    private Thread hideServerThread;
    private Thread channelNumberThread;
    private ScreenSize screenInfo;
    private int navigationBarHeight = 0;
    private int screenWidth = 0;

    private static final CookieManager cookieManager = new CookieManager();

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private ArrayList<Banner2> hostMappings;

    private boolean switchingChannel = false;
    private ArrayList<Channel> channelList;
    private String channelNumberInput = "";
    private int channelIndex = 0;
    private boolean playDigitOnFadeOut = true;
    private boolean controlsVisible;
    private boolean serverRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);

        if (!AppController.getInstance().isInternetAvailable()) {
            showMessageLater(
                    getString(R.string.text_unavailable_network_finish), true);
            return;
        }

        ChannelProgram program = AppController.getInstance().getCurrentSession();
        if (program != null) {
            hideChannelOnStart = program.isVipUser();
        }

        if (!hideChannelOnStart) {
            preparePauseAd();
            showPauseAd();
            startCountdown();
        } else {
            hidePauseAd();
        }

        hostMappings = AppController.getInstance().getPlayUserAgents();
        checkAppController();
        bindViews();
        addNavigationBarToScreenSize();

        dataSourceFactory = buildDataSourceFactory(true);
        eventHandler = new Handler();

        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        initPlayer();
        setupServerButton();
        readIntentExtras();
        setupChannelList();
        initAfterLayout();
        setupInfoReceiver((TextView) findViewById(R.id.textDeviceInfo));
        showLogo(currentChannel, null, 0);
    }

    private void addNavigationBarToScreenSize() {
        if (hasNavigationBar()) {
            hideNavigationBar();

            if (navigationBarHeight == 0) {
                int rid = 0;
                int orientation = this.getResources().getConfiguration().orientation;
                Resources resources = getResources();
                if (AppController.getInstance().isTablet(this)) {
                    rid = resources
                            .getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
                                    : "navigation_bar_height_landscape", "dimen",
                                    "android");
                } else {
                    rid = resources.getIdentifier(
                            orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
                                    : "navigation_bar_width", "dimen", "android");
                }
                if (rid > 0) {
                    navigationBarHeight = getResources().getDimensionPixelSize(
                            rid);
                }
            }

            // The channel list width is based on the screen width without the navigation bar
            if (!AppController.getInstance().isTablet(this)) {
                screenWidth += navigationBarHeight;
            }
        }
    }

    private void enterFullScreen() {
        if (hasNavigationBar()) {
            hideNavigationBar();
        }
    }

    private void startChannelPlayback() {
        switchingChannel = true;
        serverUrls = parseServerList(currentChannel.getServers());
        if (serverUrls == null || serverUrls.size() == 0) {
            try {
                showMessageLater(
                        getString(R.string.txt_error_channel), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            return;
        } else {
            currentUrl = serverUrls.get(initialServerNumber - 1);
            playChannelUrl();
        }
    }

    private void setupChannelList() {
        new ForegroundAsyncTask<Void, Void>(false, this) {
            @Override
            protected Void runTask(Void... params) throws Exception {
                loadChannels();
                return null;
            }

            @Override
            protected void onResult(Void result) {
                if (channelList == null) {
                    channelList = new ArrayList<Channel>();
                }

                if (categoryType == 1) {
                    ChannelAdapter adapter = new ChannelAdapter(
                            ExoPlayerActivity.this, channelList);
                    channelListView.setAdapter(adapter);
                } else {
                    PlayerChannelAdapter adapter = new PlayerChannelAdapter(
                            ExoPlayerActivity.this, channelList);
                    channelListView.setAdapter(adapter);
                }

                selectCurrentChannelInList();

                channelListView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                updateChannelListFocus();
                                Channel channel = channelList.get(position);
                                if (channel == null
                                        || channel.getServers() == null
                                        || channel.getServers().trim().isEmpty()) {
                                    showMessageDialog(getString(R.string.notification),
                                            getString(R.string.txt_channel_updating_data));
                                    return;
                                }

                                channelIndex = position;
                                currentChannel = channel;
                                progressBar.setVisibility(View.VISIBLE);
                                serverIndex = 1;

                                startChannelPlayback();
                                updateChannelListFocus();
                                showLogo(currentChannel, null, 0);
                            }
                        });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private ArrayList<Channel> loadChannels() {
        channelList = AppController.getInstance().getChannels();
        return channelList;
    }

    // Switches to the next server of the current channel, wrapping around to the first one
    private boolean tryNextServer(String key) {
        if (isFinishing()) {
            return false;
        }

        progressBar.setVisibility(View.VISIBLE);

        serverIndex++;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    player.stop();
                    playerView.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        if (serverUrls == null || serverUrls.size() < serverIndex
                || serverIndex <= 0) {
            serverIndex = 0;
            if (serverUrls != null && !serverUrls.isEmpty()) {
                tryNextServer("");
            }
            updateChannelListFocus();
            return false;
        }

        currentUrl = serverUrls.get(serverIndex - 1);
        serverPopup.selectItemAt(serverIndex - 1);
        playChannelUrl();
        updateChannelListFocus();
        return true;
    }

    private ArrayList<String> parseServerList(String serverList) {
        if (serverList == null || serverList.trim().isEmpty()) {
            return null;
        }

        String decrypted = CryptoUtils.decryptField(serverList);
        if (decrypted == null || decrypted.trim().length() == 0) {
            return null;
        }

        String[] parts = decrypted.split(",");
        if (parts.length == 0) {
            return null;
        }

        serverUrls = new ArrayList<String>();
        ArrayList<ServerItem> menuItems = new ArrayList<ServerItem>();

        for (int i = 0; i < parts.length; i++) {
            String url = parts[i].trim();
            if (url.length() < 2) {
                continue;
            }

            serverUrls.add(url);
            String name = String.format(Locale.ENGLISH,
                    getString(R.string.server_name), serverUrls.size());
            menuItems.add(new ServerItem(name, url));
        }

        serverPopup = new PopupMenuHelper(this, menuItems);
        serverPopup.selectItemAt(serverIndex - 1);
        setupServerPopupListeners();

        return serverUrls;
    }

    private void initAfterLayout() {

    }

    private void updateChannelListFocus() {
        if (channelListLayout.getVisibility() == View.VISIBLE) {
            channelListLayout.requestFocus();
            channelListLayout.requestFocusFromTouch();
        } else {
            channelListLayout.clearFocus();
        }
    }

    private void bindViews() {
        playerView = (SimpleExoPlayerView) findViewById(R.id.video_player);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_player);
        serverButton = (TextView) findViewById(R.id.textview_server);
        categoryTitleView = (TextView) findViewById(R.id.textCategoryTitle);
        channelListLayout = (LinearLayout) findViewById(R.id.layoutChannelList);
        channelListView = (ListView) findViewById(R.id.listChannel);

        setInfoView((TextView) findViewById(R.id.brightnessInfo));
        screenInfo = new ScreenSize(this);
        screenWidth = screenInfo.getWidth();
        ViewGroup.LayoutParams params = channelListLayout
                .getLayoutParams();
        params.width = screenWidth / 3;
        channelListLayout.setLayoutParams(params);

        AppController.getInstance().getSdkVersion();
        channelListView.setFastScrollEnabled(true);

        channelNumberView = (TextView) findViewById(R.id.textSelectedChannel);

        numberFadeAnimation = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);
        numberFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (playDigitOnFadeOut) {
                    switchToChannelByNumber();
                } else {
                    channelNumberView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void switchToChannelByNumber() {
        try {
            int remoteId = Integer.parseInt(channelNumberInput);
            channelNumberInput = "";

            Channel newChannel = AppController.getInstance().getChannelById(remoteId);
            if (newChannel == null) {
                channelNumberView.setVisibility(View.GONE);
                showToast(R.string.msg_not_found_remoteId);
                return;
            }

            channelNumberView.setText(newChannel.getRemoteId() + ". "
                    + newChannel.getName());
            channelNumberView.setVisibility(View.VISIBLE);
            playDigitOnFadeOut = false;
            startNumberFadeTimer();

            progressBar.setVisibility(View.VISIBLE);
            serverIndex = 1;
            currentChannel = newChannel;
            switchingChannel = true;
            serverUrls = parseServerList(currentChannel.getServers());
            if (serverUrls == null || serverUrls.size() == 0) {
                try {
                    showMessageLater(
                            getString(R.string.txt_error_channel), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                currentUrl = serverUrls.get(0);
                playChannelUrl();
                selectCurrentChannelInList();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void setupServerButton() {
        serverButton.setOnClickListener(this);

        serverFadeAnimation = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);
        serverFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!serverPopup.getPopupWindow().isShowing()) {
                    serverButton.setVisibility(View.GONE);
                }
            }
        });
        scheduleServerButtonHide();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        categoryType = extras.getInt("category_type", 0);
        currentChannel = extras.getParcelable("channel");

        if (currentChannel == null) {
            try {
                showMessageLater(
                        getString(R.string.txt_msg_error_occurred), true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        if (categoryType == 1) {
            categoryTitleView.setText(R.string.live_list);
        }

        parseServerList(currentChannel.getServers());
        if (serverUrls == null || serverUrls.size() == 0) {
            try {
                showMessageLater(
                        getString(R.string.txt_error_channel), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else {
            currentUrl = serverUrls.get(initialServerNumber - 1);

            webClient = new PlainHttpService(this);
            requestClient = new AuthHttpService(this);
            playChannelUrl();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void playCurrentUrl() {
        if (isFinishing()) {
            try {
                releasePlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        if (AppController.getInstance().getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            try {
                releasePlayer();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }

        if (player == null) {
            initPlayer();
        }
        player.stop();

        // Some hosts need a specific user agent, chosen by the url prefix
        boolean match = false;
        String userAgent = "";
        if (hostMappings != null) {
            for (int i = 0; i < hostMappings.size(); i++) {
                Banner2 keyPair = hostMappings.get(i);
                if (currentUrl.indexOf(keyPair.getKey()) == 0) {
                    match = true;
                    userAgent = keyPair.getValue();
                    break;
                }
            }
        }

        if (match) {
            AppController.getInstance().setUserAgent(userAgent);
        } else {
            AppController.getInstance().initUserAgent();
        }

        dataSourceFactory = buildDataSourceFactory(true);

        Uri uri = Uri.parse(currentUrl);
        MediaSource mediaSource = buildMediaSource(uri, "");
        try {
            player.prepare(mediaSource, true, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        playerView.requestFocus();
    }

    private void playOrFallback() {
        if (currentUrl == null || currentUrl.trim().isEmpty()) {
            tryNextServer("");
            return;
        }

        playCurrentUrl();
        if (!switchingChannel) {
            serverPopup.selectItemAt(serverIndex - 1);
        }
        switchingChannel = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private synchronized void showMessageLater(final String message,
                                               final boolean forceFinish) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotificationDialog(message, forceFinish);
                    }
                });
            }
        }).start();
    }

    private void showServerPopup() {
        serverPopup.show(serverButton);
    }

    private void setupServerPopupListeners() {
        serverPopup.getListView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        serverPopup.dismiss();
                        updateChannelListFocus();

                        serverIndex = position + 1;
                        serverPopup.selectItemAt(position);

                        ServerItem item = null;
                        try {
                            item = (ServerItem) parent.getAdapter().getItem(
                                    position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (item == null) {
                            Toast.makeText(
                                    ExoPlayerActivity.this,
                                    getString(R.string.txt_error_channel),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            currentUrl = item.getUrl();
                            player.stop();
                            playerView.clearFocus();
                            playChannelUrl();
                            updateChannelListFocus();
                        }
                    }
                });

        serverPopup.getPopupWindow().setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        serverButton.setVisibility(View.GONE);
                    }
                });
    }

    private void scheduleServerButtonHide() {
        if (hideServerThread != null) {
            hideServerThread.interrupt();
        }

        if (serverButton.getAnimation() != null) {
            serverButton.getAnimation().cancel();
            serverButton.clearAnimation();
        }

        hideServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2700);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverButton.startAnimation(serverFadeAnimation);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        hideServerThread.start();
    }

    private void loadCategoryChannel(final CategoryPrefix prefix,
                                     final String value) {
        RequestParams params = new RequestParams();
        params.put("channel", value);

        requestClient.send(prefix.getUrl(), "POST", params,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                           String responseString, Throwable throwable) {
                        tryNextServer("");
                    }

                    @Override
                    public void onSuccess(final int statusCode,
                                           final Header[] headers, final String responseString) {
                        if (responseString == null || responseString.isEmpty()) {
                            tryNextServer("");
                            return;
                        }

                        String data = responseString;
                        if (prefix.isEncrypted()) {
                            data = CryptoUtils.decryptField(responseString);
                        }
                        if (data == null) {
                            tryNextServer("");
                            return;
                        }
                        data = data.trim();

                        if (prefix.getType() == 1) {
                            try {
                                currentUrl = data;
                                playChannelUrl();
                            } catch (Exception e) {
                                e.printStackTrace();
                                tryNextServer("");
                            }
                            return;
                        }

                        if (prefix.getType() == 2) {
                            try {
                                JSONObject json = new JSONObject(data);
                                String loadUrl = JsonParser.getStringOrNull(json, "url");
                                String pattern = JsonParser.getStringOrNull(json, "pattern");
                                String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                                String postMethod = JsonParser.getStringOrNull(json, "request_method");
                                loadCategoryRequest(prefix, loadUrl, pattern, userAgent, postMethod, null, value);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                tryNextServer("");
                            } catch (Exception e) {
                                e.printStackTrace();
                                tryNextServer("");
                            }
                            return;
                        }

                        if (prefix.getType() == 3) {
                            try {
                                JSONObject json = new JSONObject(data);
                                String loadUrl = JsonParser.getStringOrNull(json, "url");
                                String siteType = JsonParser.getStringOrNull(json, "site_type");
                                String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                                String method = JsonParser.getStringOrNull(json, "request_method");

                                loadCategoryRequest(prefix, loadUrl, null, userAgent, method, siteType, value);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                tryNextServer("");
                            } catch (Exception e) {
                                e.printStackTrace();
                                tryNextServer("");
                            }

                            return;
                        }

                        if (prefix.getType() == 4) {
                            parseJsonSource(data);
                            return;
                        }

                        tryNextServer("");
                    }
                }
        );
    }

    private void parseJsonSource(String responseString) {
        try {
            JSONObject json = new JSONObject(responseString);
            String loadUrl = JsonParser.getStringOrNull(json, "url");

            if (loadUrl == null || loadUrl.trim().isEmpty()) {
                tryNextServer("");
                return;
            }

            loadUrl = loadUrl.trim();

            boolean postMethod = JsonParser.getBooleanOrFalse(json, "isPostMethod");
            final String param = JsonParser.getStringOrNull(json, "siteType");
            final String channelId = JsonParser.getStringOrNull(json, "channel");
            boolean jsonPostType = JsonParser.getBooleanOrFalse(json, "jsonPostType");
            String jsonPostData = JsonParser.getStringOrNull(json, "jsonPostData");

            JSONArray paramList = JsonParser.getArray(json, "paramList");
            JSONArray headerList = JsonParser.getArray(json, "headerList");
            RequestParams postData = null;
            ArrayList<Banner2> headers = null;

            if (paramList != null) {
                postData = new RequestParams();
                for (int i = 0; i < paramList.length(); i++) {
                    JSONObject paramItem = paramList.getJSONObject(i);
                    String key = JsonParser.getStringOrNull(paramItem, "key");
                    String value = JsonParser.getStringOrNull(paramItem, "value");
                    postData.put(key, value);
                }
            }

            if (headerList != null) {
                headers = new ArrayList<Banner2>();
                for (int i = 0; i < headerList.length(); i++) {
                    JSONObject header = headerList.getJSONObject(i);
                    String key = JsonParser.getStringOrNull(header, "key");
                    String value = JsonParser.getStringOrNull(header, "value");
                    Banner2 keyValuePair = new Banner2(key, value);
                    headers.add(keyValuePair);
                }
            }

            if (postService == null) {
                postService = new HttpSender(this);
            }

            postService.send(postMethod, loadUrl, postData, headers, jsonPostType, jsonPostData, new StatusCallback() {
                @Override
                public void onFailure() {
                    tryNextServer("");
                }

                @Override
                public void onResult(boolean status, String data) {
                    if (data == null || data.trim().isEmpty()) {
                        tryNextServer("");
                        return;
                    }

                    loadPostSite(data.trim(), param, channelId);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            tryNextServer("");
        }
    }

    private void loadCategoryRequest(final CategoryPrefix prefix, String loadUrl, final String regex, String userAgent, String postMethod, final String param, final String channel) {
        webClient.send(loadUrl, postMethod, null, userAgent,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        tryNextServer("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        if (responseString == null || responseString.isEmpty()) {
                            tryNextServer("");
                            return;
                        }

                        if (prefix.getType() == 2) {
                            Matcher matcher;
                            try {
                                Pattern pattern = Pattern.compile(regex);
                                matcher = pattern.matcher(responseString);
                            } catch (Exception e) {
                                e.printStackTrace();
                                tryNextServer("");
                                return;
                            }

                            if (!matcher.find()) {
                                tryNextServer("");
                                return;
                            }

                            currentUrl = matcher.group(1);
                            playOrFallback();
                        } else if (prefix.getType() == 3) {
                            loadPostSite(responseString, param, channel);
                        } else {
                            tryNextServer("");
                        }
                    }
                }
        );
    }

    private void loadPostSite(String content, String param, String channelId) {
        String loadUrl = AppController.getInstance().getSettingsStore().getServerUrl();
        if (loadUrl == null || loadUrl.isEmpty()) {
            tryNextServer("");
            return;
        }

        RequestParams authPostData = new RequestParams();
        authPostData.put("siteType", param);
        authPostData.put("channel", channelId);
        authPostData.put("content", content);

        requestClient.send(loadUrl, "POST", authPostData, new AuthHttpService.ResponseCallback() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                tryNextServer("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (responseString == null || responseString.isEmpty()) {
                    tryNextServer("");
                    return;
                }

                try {
                    currentUrl = CryptoUtils.decryptField(responseString);
                    playChannelUrl();
                } catch (Exception e) {
                    e.printStackTrace();
                    tryNextServer("");
                }
            }
        });
    }

    private void loadHtmlSource(String channel) {
        final Credentials credentials = AppController.getInstance().getCredentials();
        String loadUrl = AppController.getInstance().decodeText("oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc")
                + channel;

        webClient.send(loadUrl, "GET", null, credentials.getUserAgent(),
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                           String responseString, Throwable throwable) {
                        tryNextServer("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                           String responseStr) {
                        if (responseStr == null || responseStr.isEmpty()) {
                            tryNextServer("");
                            return;
                        }

                        try {
                            currentUrl = responseStr;
                            if (credentials.getPattern() != null
                                    && !credentials.getPattern().isEmpty()) {
                                Pattern pattern = Pattern.compile(credentials
                                        .getPattern());
                                Matcher matcher = pattern
                                        .matcher(currentUrl);

                                if (!matcher.find()) {
                                    tryNextServer("");
                                    return;
                                }

                                currentUrl = matcher.group(1);
                            } else {
                                currentUrl = currentUrl.split(" src='")[1]
                                        .split("'")[0];
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            tryNextServer("");
                            return;
                        }

                        playOrFallback();
                    }
                });
    }

    private void lookupChannelUrl(final String channel) {
        urlTask = new ForegroundAsyncTask<Void, String>(false, ExoPlayerActivity.this) {
            @Override
            protected String runTask(Void... params) throws Exception {
                String result = "";
                ArrayList<ChannelGroup> channels = AppController.getInstance().getPlaylist();
                if (channels != null) {
                    for (int i = 0; i < channels.size(); i++) {
                        ChannelGroup cItem = channels.get(i);
                        if (cItem.getName().equalsIgnoreCase(
                                channel)) {
                            result = cItem.getUrl();
                            break;
                        }
                    }
                }

                if (result == null || result.trim().length() < 5) {
                    result = "";
                }

                return result;
            }

            @Override
            protected void onResult(String result) {
                currentUrl = result;
                playOrFallback();
            }
        };

        urlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadTalkTv(final String channelId) {
        String loadUrl = AppController.getInstance().getSettingsStore().getTalkTvUrl();
        if (channelId.isEmpty() || loadUrl == null || loadUrl.isEmpty()) {
            tryNextServer("");
            return;
        }

        loadUrl = String.format(Locale.ENGLISH, loadUrl, channelId);
        webClient.send(loadUrl, "GET", null, null,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                           String responseString, Throwable throwable) {
                        tryNextServer("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                           String responseString) {
                        if (responseString == null
                                || responseString.isEmpty()) {
                            tryNextServer("");
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(responseString);
                            JSONObject videoInfo = JsonParser.getObject(json, "video");
                            if (videoInfo == null) {
                                tryNextServer("");
                                return;
                            }
                            currentUrl = JsonParser.getStringOrNull(videoInfo, "streamPath");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            tryNextServer("");
                            return;
                        }

                        playOrFallback();
                    }
                });
    }

    private void loadTv101(String channelId) {
        int serverNumber = 0;
        if (channelId == null || channelId.trim().isEmpty()) {
            tryNextServer("");
            return;
        }

        if (!channelId.contains("&sv=")) {
            tryNextServer("");
            return;
        }

        String[] parts = channelId.split("&sv=");
        String channel = parts[0];

        if (parts.length == 2) {
            try {
                serverNumber = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        ArrayList<Channel2> channels = AppController.getInstance().getSettingsStore().getTv101Channels();
        if (channels == null || channels.size() == 0) {
            tryNextServer("");
            return;
        }

        String serverList = null;
        for (int i = 0; i < channels.size(); i++) {
            Channel2 channelItem = channels.get(i);
            if (channelItem.getName().equals(channel)) {
                serverList = channelItem.getServers();
                break;
            }
        }

        if (serverList == null || serverList.isEmpty()) {
            tryNextServer("");
            return;
        }

        serverList = serverList.trim();
        String[] list = serverList.split(",");
        if (serverNumber >= list.length) {
            tryNextServer("");
            return;
        }

        String tvUrl = list[serverNumber].trim();
        if (tvUrl.indexOf("tv=") != 0) {
            currentUrl = tvUrl;
            playOrFallback();
            return;
        }

        parts = tvUrl.split("tv=");
        if (parts.length < 2) {
            tryNextServer("");
            return;
        }
        tvUrl = parts[1];
        loadPostSource(tvUrl);
    }

    private void loadPostSource(String tvUrl) {
        if (tvUrl == null || tvUrl.isEmpty()) {
            tryNextServer("");
            return;
        }

        String baseUrl = "==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR";
        baseUrl = AppController.getInstance().decodeText(baseUrl) + tvUrl;

        RequestParams postData = new RequestParams();
        ArrayList<Banner2> keyValuePairs = AppController.getInstance().getTv101Params();

        if (keyValuePairs != null) {
            for (int i = 0; i < keyValuePairs.size(); i++) {
                Banner2 keyValuePair = keyValuePairs.get(i);
                if (keyValuePair != null) {
                    postData.put(keyValuePair.getKey(),
                            keyValuePair.getValue());
                }
            }
        }

        webClient.addHeader("Content-Type",
                "application/x-www-form-urlencoded");
        webClient.send(baseUrl, "POST", postData, null,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                           String responseString, Throwable throwable) {
                        tryNextServer("");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                           String responseString) {
                        if (responseString == null || responseString.isEmpty()) {
                            tryNextServer("");
                            return;
                        }

                        currentUrl = responseString;
                        playOrFallback();
                    }
                });
    }

    private void loadFptPlay(String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            tryNextServer("");
            return;
        }

        if (fptPlayClient == null) {
            fptPlayClient = new ApiClient(this);
        }

        fptPlayClient.requestData(1, channelId,
                new HttpCallback() {
                    @Override
                    public void onRequestFailed(Request request, IOException e) {
                        tryNextServer("");
                    }

                    @Override
                    public void onResult(boolean status, String data) {
                        if (status == false || data == null || data.isEmpty()) {
                            tryNextServer("");
                            return;
                        }
                        currentUrl = data;
                        playOrFallback();
                    }
                });
    }

    private void loadFptPlay2(final String channelId) {
        ReplayInfo fptPlayConfig = AppController.getInstance().getSettingsStore().getFptPlayConfig();
        if (fptPlayConfig != null && fptPlayConfig.isEnabled()) {
            if (ApiClient2.authorized) {
                loadFptPlayService(channelId);
            } else {
                new ApiClient2(this).login(new HttpCallback() {
                    @Override
                    public void onRequestFailed(Request request, IOException e) {
                        loadFptPlayService(channelId);
                    }

                    @Override
                    public void onResult(boolean status, String data) {
                        loadFptPlayService(channelId);
                    }
                });
            }
        } else {
            loadFptPlayService(channelId);
        }
    }

    private void loadFptPlayService(String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            tryNextServer("");
            return;
        }

        if (fptPlayClient2 == null) {
            fptPlayClient2 = new ApiClient2(this);
        }

        fptPlayClient2.sendRequest(1, channelId,
                new HttpCallback() {
                    @Override
                    public void onResult(boolean status, String data) {
                        if (status == false || data == null || data.isEmpty()) {
                            tryNextServer("");
                            return;
                        }

                        currentUrl = data;
                        playOrFallback();
                    }

                    @Override
                    public void onRequestFailed(Request request, IOException e) {
                        tryNextServer("");
                    }
                });
    }

    private void loadVmt(String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            tryNextServer("");
            return;
        }

        MediaLookup mediaUrlLookup = new MediaLookup(this);
        if (serverRequested) {
            mediaUrlLookup.refreshLink(channelId, new ResultCallback() {
                @Override
                public void onFailure() {
                    tryNextServer("");
                }

                @Override
                public void onResult(boolean status, String data) {
                    if (status == false || data == null || data.isEmpty()) {
                        tryNextServer("");
                        return;
                    }

                    currentUrl = data;
                    playOrFallback();
                }
            });
        } else {
            serverRequested = true;
            mediaUrlLookup.requestLink(channelId, new ResultCallback() {
                @Override
                public void onFailure() {
                    tryNextServer("");
                }

                @Override
                public void onResult(boolean status, String data) {
                    if (status == false || data == null || data.isEmpty()) {
                        tryNextServer("");
                        return;
                    }

                    currentUrl = data;
                    playOrFallback();
                }
            });
        }
    }

    private void loadHplus(final String channel) {
        GetLinkConfig getLinkConfig = AppController.getInstance().getSettingsStore().getHplusConfig();
        if (getLinkConfig == null
                || getLinkConfig.getUrl() == null
                || getLinkConfig.getKey() == null
                || getLinkConfig.getUrl().isEmpty()
                || getLinkConfig.getKey().isEmpty()) {
            tryNextServer("");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("channel", channel);

        requestClient.post(getLinkConfig.getUrl(), params,
                new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                           String responseString, Throwable throwable) {
                        tryNextServer("");
                    }

                    @Override
                    public void onSuccess(final int statusCode,
                                           final Header[] headers, final String responseString) {
                        if (responseString == null || responseString.isEmpty()) {
                            tryNextServer("");
                            return;
                        }

                        String response = CryptoUtils.decryptField(responseString);
                        try {
                            JSONObject json = new JSONObject(response);
                            String loadUrlValue = JsonParser.getStringOrNull(json, "url");
                            String pattern = JsonParser.getStringOrNull(json, "pattern");
                            String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                            loadAuthenticatedSource(channel, loadUrlValue, pattern, userAgent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            tryNextServer("");
                        } catch (Exception e) {
                            e.printStackTrace();
                            tryNextServer("");
                        }
                    }
                });
    }

    // Channels prefixed with "vip_" need a login before the page can be fetched
    private void loadAuthenticatedSource(String channel, final String loadUrl, final String pattern, final String userAgent) {
        if (authService == null) {
            authService = new LoginClient();
        }

        if (channel.indexOf("vip_") != 0) {
            fetchAuthenticatedPage(loadUrl, pattern, userAgent);
        } else if (LoginClient.loggedIn) {
            fetchAuthenticatedPage(loadUrl, pattern, userAgent);
        } else {
            authService.setContext(this);
            authService.login(new StatusCallback() {
                @Override
                public void onFailure() {
                    fetchAuthenticatedPage(loadUrl, pattern, userAgent);
                }

                @Override
                public void onResult(boolean status, String data) {
                    fetchAuthenticatedPage(loadUrl, pattern, userAgent);
                }
            });
        }
    }

    private void fetchAuthenticatedPage(final String loadUrl, final String pattern, final String userAgent) {
        responseTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                authService = new LoginClient();
                return authService.requestWithUserAgent(loadUrl, "GET", null, userAgent);
            }

            @Override
            protected void onResult(ServerResponse response) {
                if (response.getCode() != 100) {
                    tryNextServer("");
                    return;
                }

                try {
                    String content = response.getBody();
                    Matcher matcher = Pattern.compile(pattern).matcher(content);
                    String link;
                    if (matcher.find()) {
                        link = matcher.group(1);
                    } else {
                        link = "";
                    }

                    if (link == null || link.isEmpty()) {
                        tryNextServer("");
                        return;
                    }

                    resolveAuthenticatedLink(link, loadUrl, userAgent);
                } catch (Exception e) {
                    e.printStackTrace();
                    tryNextServer("");
                }
            }
        };

        responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void resolveAuthenticatedLink(final String link, final String loadUrl, final String userAgent) {
        new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                List<RequestParam> formData = new ArrayList<RequestParam>();
                formData.add(new RequestParam("url", link));
                formData.add(new RequestParam("type", "1"));
                return authService.requestWithUserAgent(loadUrl, "POST", formData, userAgent);
            }

            @Override
            protected void onResult(ServerResponse response) {
                if (response.getCode() != 100) {
                    tryNextServer("");
                    return;
                }

                try {
                    String content = response.getBody();
                    if (content == null || content.isEmpty()) {
                        tryNextServer("");
                        return;
                    }

                    currentUrl = content;
                    playOrFallback();
                } catch (Exception e) {
                    e.printStackTrace();
                    tryNextServer("");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadHplusId(final String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            tryNextServer("");
            return;
        }

        String baseUrl = "=gGd0BXJzEUJyYUJyYUYwlmLoBHb1NnLj9WbuYnblIjRkVGdhlGb";
        baseUrl = AppController.getInstance().decodeText(baseUrl);

        AsyncHttpService client = new AsyncHttpService(this);
        client.clientWithUserAgent("Apache-HttpClient/UNAVAILABLE (java 1.4)");

        RequestParams postData = new RequestParams();
        postData.put("lang_id", "2");
        postData.put("id", channelId);
        postData.put("device", "android");
        postData.put("version", "1.4");

        client.post(baseUrl, postData, new StatusCallback() {
            @Override
            public void onFailure() {
                tryNextServer("");
            }

            @Override
            public void onResult(boolean status, String data) {
                if (data == null || data.isEmpty()) {
                    tryNextServer("");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(data);
                    currentUrl = JsonParser.getContentLink(json);
                    playOrFallback();
                } catch (JSONException e) {
                    e.printStackTrace();
                    tryNextServer("");
                }
            }
        });
    }

    private void loadSctv(String channelParam) {
        if (channelParam == null || channelParam.isEmpty()) {
            tryNextServer("");
            return;
        }

        if (!channelParam.contains("&cate=")) {
            tryNextServer("");
            return;
        }

        String category = "-10";
        String[] values = channelParam.split("&cate=");
        String channelId = values[0];

        if (values.length == 2) {
            category = values[1];
        }

        ServiceConstants constants = new ServiceConstants(
                ExoPlayerActivity.this);
        constants.requestStream(category, channelId, new JsonCallback() {
            @Override
            public void onError(VolleyError error) {
                tryNextServer("");
            }

            @Override
            public void onResponse(JSONObject json) {
                handleSctvResponse(json);
            }
        });
    }

    private void handleSctvResponse(JSONObject data) {
        if (data == null) {
            tryNextServer("");
            return;
        }

        JSONArray channels = JsonParser.getArray(data, "data");
        if (channels == null || channels.length() == 0) {
            tryNextServer("");
            return;
        }

        try {
            JSONObject channelInfo = channels.getJSONObject(0);
            String loadUrl = JsonParser.getStringOrNull(channelInfo, "RESULT_URL");

            if (loadUrl == null || loadUrl.isEmpty()) {
                tryNextServer("");
                return;
            }

            currentUrl = loadUrl;
            playOrFallback();
        } catch (JSONException e) {
            e.printStackTrace();
            tryNextServer("");
        }
    }

    private void loadVtv(String linkId) {
        if (linkId == null || linkId.isEmpty()) {
            tryNextServer("");
            return;
        }

        String encode = CryptoUtils.base64Encode(linkId);
        String baseUrl = "==Aa0RHclMTQlIjRlIjRwxWY55ycvhWY0ZnL25WJyYUJzYkdlMDR";
        baseUrl = AppController.getInstance().decodeText(baseUrl)
                + encode;

        AsyncHttpService client = new AsyncHttpService(this);
        client.clientWithDefaultAgent();

        client.get(baseUrl, new RequestParams(), new StatusCallback() {
            @Override
            public void onFailure() {
                tryNextServer("");
            }

            @Override
            public void onResult(boolean status, String data) {
                if (data == null || data.isEmpty()) {
                    tryNextServer("");
                    return;
                }

                Matcher matcher;
                try {
                    String regex = "&live=(.*?)&";
                    Pattern pattern = Pattern.compile(regex);
                    matcher = pattern.matcher(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    tryNextServer("");
                    return;
                }

                if (!matcher.find()) {
                    tryNextServer("");
                    return;
                }

                data = matcher.group(1);

                try {
                    data = "http:" + URLDecoder.decode(data, "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                currentUrl = data;
                playOrFallback();
            }
        });
    }

    private void loadVtvPlay(final String linkId) {
        if (vtvService == null) {
            vtvService = new AccountManager(this);
        }

        AppSettings config = AppController.getInstance().getSettingsStore().getVtvPlayConfig();
        if (config == null || !config.isEnabled()) {
            loadVtvPlayService(linkId);
        } else {
            if (AccountManager.loggedIn) {
                loadVtvPlayService(linkId);
            } else {
                vtvService.login(new StatusCallback() {
                    @Override
                    public void onFailure() {
                        loadVtvPlayService(linkId);
                    }

                    @Override
                    public void onResult(boolean status, String data) {
                        loadVtvPlayService(linkId);
                    }
                });
            }
        }
    }

    private void loadVtvPlayService(String linkId) {
        if (linkId == null || linkId.isEmpty()) {
            tryNextServer("");
            return;
        }

        vtvService.fetchWithBasicAuth(linkId, new StatusCallback() {
            @Override
            public void onFailure() {
                tryNextServer("");
            }

            @Override
            public void onResult(boolean status, String data) {
                if (status == false || data == null || data.isEmpty()) {
                    tryNextServer("");
                    return;
                }

                currentUrl = data;
                playOrFallback();
            }
        });
    }

    // Resolves the current server entry by its prefix; plain urls are played directly
    private void playChannelUrl() {
        try {
            stopRequests();

            CategoryPrefix prefix = AppController.getInstance().findPrefixEntry(currentUrl);
            if (prefix != null) {
                String value = currentUrl.split(prefix.getPrefix())[1];
                loadCategoryChannel(prefix, value);
            } else if (currentUrl.indexOf("vhtv1=") == 0) {
                loadHtmlSource(currentUrl.split("vhtv1=")[1]);
            } else if (currentUrl.indexOf("htv1=") == 0) {
                loadHtmlSource(currentUrl.split("htv1=")[1]);
            } else if (currentUrl.indexOf("vhtv2=") == 0) {
                lookupChannelUrl(currentUrl.split("vhtv2=")[1].trim());
            } else if (currentUrl.indexOf("htv2=") == 0) {
                lookupChannelUrl(currentUrl.split("htv2=")[1].trim());
            } else if (currentUrl.indexOf("talktv=") == 0) {
                loadTalkTv(currentUrl.split("talktv=")[1].trim());
            } else if (currentUrl.indexOf("tv101=") == 0) {
                loadTv101(currentUrl.split("tv101=")[1].trim());
            } else if (currentUrl.indexOf("fptplay=") == 0) {
                loadFptPlay(currentUrl.split("fptplay=")[1].trim());
            } else if (currentUrl.indexOf("fptplay2=") == 0) {
                loadFptPlay2(currentUrl.split("fptplay2=")[1].trim());
            } else if (currentUrl.indexOf("vmt=") == 0) {
                loadVmt(currentUrl.split("vmt=")[1].trim());
            } else if (currentUrl.indexOf("hplus=") == 0) {
                loadHplus(currentUrl.split("hplus=")[1].trim());
            } else if (currentUrl.indexOf("hplusid=") == 0) {
                loadHplusId(currentUrl.split("hplusid=")[1].trim());
            } else if (currentUrl.indexOf("sctv=") == 0) {
                loadSctv(currentUrl.split("sctv=")[1].trim());
            } else if (currentUrl.indexOf("vtv=") == 0) {
                loadVtv(currentUrl.split("vtv=")[1].trim());
            } else if (currentUrl.indexOf("vtvplay=") == 0) {
                loadVtvPlay(currentUrl.split("vtvplay=")[1].trim());
            } else {
                playOrFallback();
            }
        } catch (Exception e) {
            e.printStackTrace();
            tryNextServer("");
        }
    }

    private void moveChannel(boolean moveUp) {
        playDigitOnFadeOut = true;

        if (channelList == null) {
            return;
        }

        int size = channelList.size();
        if (size == 0 || channelIndex >= size) {
            return;
        }

        if (moveUp) {
            if (channelIndex == (size - 1)) {
                return;
            }
            channelIndex++;
            selectChannelAt();
        } else {
            if (channelIndex <= 0) {
                return;
            }
            channelIndex--;
            selectChannelAt();
        }
    }

    private void selectChannelAt() {
        channelListView.setSelection(channelIndex);
        Channel channel = channelList.get(channelIndex);
        channelNumberInput = "";

        cancelNumberAnimation();

        if (channelNumberInput.length() > 4) {
            channelNumberInput = "";
        }

        channelNumberInput = channelNumberInput + channel.getRemoteId();
        channelNumberView.setText(channelNumberInput);
        channelNumberView.setVisibility(View.VISIBLE);

        switchToChannelByNumber();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textview_server:
                showServerPopup();
                break;
        }
    }

    @Override
    protected void handleRemoteCommand(String value) {
        super.handleRemoteCommand(value);

        switch (value) {
            case "0":
                appendDigit("0");
                break;
            case "1":
                appendDigit("1");
                break;
            case "2":
                appendDigit("2");
                break;
            case "3":
                appendDigit("3");
                break;
            case "4":
                appendDigit("4");
                break;
            case "5":
                appendDigit("5");
                break;
            case "6":
                appendDigit("6");
                break;
            case "7":
                appendDigit("7");
                break;
            case "8":
                appendDigit("8");
                break;
            case "9":
                appendDigit("9");
                break;
            case "LIST":
                if (channelListLayout.getVisibility() == View.VISIBLE) {
                    updateChannelListFocus();
                } else {
                    playerView.hideController();
                    playerView.clearFocus();
                    channelListLayout.setVisibility(View.VISIBLE);
                    updateChannelListFocus();
                    selectCurrentChannelInList();
                    enterFullScreen();
                }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                player.setPlayWhenReady(!player.getPlayWhenReady());
                playerView.showController();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (channelListLayout.getVisibility() == View.VISIBLE
                        || serverButton.getVisibility() == View.VISIBLE) {
                    updateChannelListFocus();
                    result = super.onKeyUp(keyCode, event);
                } else {
                    playerView.hideController();
                    playerView.clearFocus();
                    channelListLayout.setVisibility(View.VISIBLE);
                    updateChannelListFocus();
                    selectCurrentChannelInList();
                    enterFullScreen();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                playerView.hideController();
                if (serverPopup != null) {
                    if (serverPopup.getPopupWindow().isShowing()) {
                        serverPopup.getPopupWindow().dismiss();
                        scheduleServerButtonHide();
                    } else {
                        serverButton.setVisibility(View.VISIBLE);
                        serverButton.requestFocus();
                        serverPopup.show(serverButton);
                    }
                }
                updateChannelListFocus();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (channelListLayout.getVisibility() == View.VISIBLE) {
                    result = super.onKeyUp(keyCode, event);
                } else {
                    moveChannel(true);
                }

                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (channelListLayout.getVisibility() == View.VISIBLE) {
                    result = super.onKeyUp(keyCode, event);
                } else {
                    moveChannel(false);
                }
                break;
            case KeyEvent.KEYCODE_0:
                appendDigit("0");
                break;
            case KeyEvent.KEYCODE_1:
                appendDigit("1");
                break;
            case KeyEvent.KEYCODE_2:
                appendDigit("2");
                break;
            case KeyEvent.KEYCODE_3:
                appendDigit("3");
                break;
            case KeyEvent.KEYCODE_4:
                appendDigit("4");
                break;
            case KeyEvent.KEYCODE_5:
                appendDigit("5");
                break;
            case KeyEvent.KEYCODE_6:
                appendDigit("6");
                break;
            case KeyEvent.KEYCODE_7:
                appendDigit("7");
                break;
            case KeyEvent.KEYCODE_8:
                appendDigit("8");
                break;
            case KeyEvent.KEYCODE_9:
                appendDigit("9");
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                moveChannel(true);
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                moveChannel(false);
                break;
            case KeyEvent.KEYCODE_BACK:
                if (channelListLayout.getVisibility() == View.VISIBLE) {
                    channelListLayout.setVisibility(View.GONE);
                } else if (channelNumberView.getVisibility() == View.VISIBLE) {
                    channelNumberView.setVisibility(View.GONE);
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

    private void stopRequests() {
        if (requestClient != null) {
            requestClient.cancelRequests();
        }

        if (webClient != null) {
            webClient.cancelRequests();
        }

        if (urlTask != null && !urlTask.isCancelled()) {
            urlTask.cancel(true);
        }

        if (fptPlayClient != null) {
            fptPlayClient.cancel();
        }

        if (fptPlayClient2 != null) {
            fptPlayClient2.cancel();
        }

        if (responseTask != null && !responseTask.isCancelled()) {
            authService.cancel();
            responseTask.cancel(true);
        }

        if (postService != null) {
            postService.cancel();
        }

        if (vtvService != null) {
            vtvService.logout();
        }
    }

    @Override
    public void finish() {
        try {
            releasePlayer();
            stopRequests();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void appendDigit(String value) {
        playDigitOnFadeOut = true;
        cancelNumberAnimation();

        if (channelNumberInput.length() > 4) {
            channelNumberInput = "";
        }
        channelNumberInput = channelNumberInput + value;

        channelNumberView.setText(channelNumberInput);
        channelNumberView.setVisibility(View.VISIBLE);
        startNumberFadeTimer();
    }

    private void cancelNumberAnimation() {
        if (channelNumberThread != null) {
            channelNumberThread.interrupt();
        }

        if (channelNumberView.getAnimation() != null) {
            channelNumberView.getAnimation().cancel();
            channelNumberView.clearAnimation();
        }
    }

    private void startNumberFadeTimer() {
        channelNumberThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            channelNumberView
                                    .startAnimation(numberFadeAnimation);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        channelNumberThread.start();
    }

    private void selectCurrentChannelInList() {
        if (currentChannel != null && channelList != null
                && channelListView != null
                && channelListView.getAdapter() != null) {
            channelListView.requestFocus();
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).getRemoteId() == currentChannel
                        .getRemoteId()) {
                    channelListView.setSelection(i);
                    channelIndex = i;
                    break;
                }
            }
        }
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

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        try {
            tryNextServer("");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        } else {
            showToast(R.string.storage_permission_denied);
            finish();
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            controlsVisible = true;
            serverButton.setVisibility(View.VISIBLE);
            updateChannelListFocus();
        } else {
            controlsVisible = false;
            enterFullScreen();

            if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
                serverButton.setVisibility(View.GONE);
                updateChannelListFocus();
            }
        }
    }

    private void initPlayer() {
        playerView.setControllerVisibilityListener(this);
        playerView.requestFocus();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = ExoPlayerFactory.newSimpleInstance(
                new DefaultRenderersFactory(this, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF),
                trackSelector);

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

    private MediaSource buildMediaSource(Uri uri, String extension) {
        int type = TextUtils.isEmpty(extension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + extension);

        MediaSource transport;

        switch (type) {
            case C.TYPE_DASH:
                transport = new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(dataSourceFactory),
                        eventHandler, null);
                break;
            case C.TYPE_SS:
                transport = new SsMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(dataSourceFactory),
                        eventHandler, null);
                break;
            case C.TYPE_HLS:
                transport = new HlsMediaSource(uri, dataSourceFactory,
                        eventHandler, null);
                break;
            case C.TYPE_OTHER:
                if (uri.getScheme() != null && uri.getScheme().equals("rtmp")) {
                    transport = new ExtractorMediaSource(uri, rtmpFactory,
                            new DefaultExtractorsFactory(), eventHandler, null);
                } else if (currentUrl.contains(".php")) {
                    transport = new HlsMediaSource(uri, dataSourceFactory,
                            eventHandler, null);
                } else {
                    transport = new ExtractorMediaSource(uri,
                            dataSourceFactory, new DefaultExtractorsFactory(),
                            eventHandler, null);
                }
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }

        return transport;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return AppController.getInstance().createDataSourceFactory(
                useBandwidthMeter ? bandwidthMeter : null);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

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

    private void startCountdown() {
        new CountDownTimer(adDelay, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                hidePauseAd();
            }
        }.start();
    }
}
