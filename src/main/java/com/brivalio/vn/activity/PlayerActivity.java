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
import com.brivalio.vn.model.Channel2;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.model.AppSettings;
import com.brivalio.vn.model.Banner2;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.Credentials;
import com.brivalio.vn.model.GetLinkConfig;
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

@SuppressLint("NewApi")
public class PlayerActivity extends BasePlayerActivity implements View.OnClickListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {

    private int categoryType = 0;
    private int aspectMode = 1;
    private PopupMenuHelper serverPopup = null;
    private int screenHeight, screenWidth = 0;
    private int serverIndex = 1;
    private boolean loadingStarted = false;
    private AuthHttpService httpClient;
    private HttpSender httpSender;
    private PlainHttpService webClient;
    private LoginClient vipClient;
    private boolean pausedByUser = false;
    private int navigationBarHeight = 0;
    private boolean restrictedPlayback = false;
    private String typedChannelNumber = "";
    private ArrayList<Channel> channels;
    private ListView channelListView;
    private ScreenSize screenInfo;
    private int selectedIndex = 0;
    private TextView downloadRateText;
    private ProgressBar progressBar;
    private TextView serverButton, bufferText;
    private TextView categoryLabel, playingLabel;
    private boolean playDigitOnFadeOut = true, firstFetchDone = false;
    private MediaController mediaController;
    private SurfaceHolder surfaceHolder;
    private Channel activeChannel;
    private LinearLayout listContainer;
    private Animation selectedChannelAnimation;
    private ArrayList<String> streamAddresses;
    private Thread serverHideThread, digitHideThread;
    private Animation serverFadeOut;
    private ForegroundAsyncTask<Void, String> stringLookupTask;
    private ForegroundAsyncTask<Void, ServerResponse> streamFetchTask;
    private String sourceUrl;
    private ArrayList<Banner2> serverHeaders;
    private ApiClient fptPlayClient;
    private ApiClient2 fptPlayClient2;
    private AccountManager vtvClient;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (!Vitamio.isInitialized(getApplicationContext())) {
                return;
            }
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
            showNotificationDialog(getString(com.brivalio.vn.R.string.txt_msg_error_not_init_vitamio), true);
            return;
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            showNotificationDialog(getString(com.brivalio.vn.R.string.txt_msg_error_not_init_vitamio), false);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            showNotificationDialog(getString(com.brivalio.vn.R.string.txt_msg_error_occurred), true);
            return;
        }
        setContentView(com.brivalio.vn.R.layout.activity_player);
        if (!AppController.getInstance().isInternetAvailable()) {
            this.showErrorMessage(getString(com.brivalio.vn.R.string.text_unavailable_network_finish), true);
        } else {

            ChannelProgram activeProgram = AppController.getInstance().getCurrentSession();

            if (activeProgram != null) {
                restrictedPlayback = activeProgram.isVipUser();
            }

            if (!restrictedPlayback) {
                preparePauseAd();
                showPauseAd();
            } else {
                hidePauseAd();
            }
            serverHeaders = AppController.getInstance().getPlayUserAgents();
            checkAppController();

            bindViews();

            // add the navigation bar to the usable screen size
            this.addNavigationBarToScreenSize();

            setupServerButton();

            // bind channel
            readIntentChannel();

            loadChannelList();

            setupControllerListeners();

            setupInfoReceiver((TextView) findViewById(com.brivalio.vn.R.id.textDeviceInfo));
            showLogo(activeChannel, null, 0);
        }
    }

    private void addNavigationBarToScreenSize() {
        if (hasNavigationBar()) {
            this.hideNavigationBar();
            if (navigationBarHeight == 0) {
                int orientation = this.getResources().getConfiguration().orientation;
                Resources resources = getResources();
                int resourceId;

                if (AppController.getInstance().isTablet(this)) {
                    resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
                            : "navigation_bar_height_landscape", "dimen", "android");
                } else {
                    resourceId = resources.getIdentifier(
                            orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
                                    : "navigation_bar_width", "dimen", "android");
                }

                if (resourceId > 0) {
                    navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
            }
            if (AppController.getInstance().isTablet(this)) {
                screenHeight += navigationBarHeight;
            } else {
                screenWidth += navigationBarHeight;
            }

        }
    }

    private void enterFullScreen() {
        if (hasNavigationBar() && videoView != null) {
            this.hideNavigationBar();
            if (aspectMode == 1) {
                ViewGroup.LayoutParams params = videoView.getLayoutParams();
                params.width = screenWidth;
                params.height = screenHeight;
                videoView.setLayoutParams(params);
            }
        }
    }

    private void startChannelPlayback() {
        loadingStarted = true;
        streamAddresses = parseServerUrls(activeChannel.getServers());

        if (streamAddresses == null || streamAddresses.size() == 0) {
            try {
                this.showErrorMessage(getString(com.brivalio.vn.R.string.txt_error_channel), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        } else {
            sourceUrl = streamAddresses.get(0);
            resolveCurrentUrl();
        }
    }

    private void loadChannelList() {

        new ForegroundAsyncTask<Void, Void>(false, this) {

            @Override
            protected Void runTask(Void... params) throws Exception {
                fetchChannels();
                return null;
            }

            @Override
            protected void onResult(Void result) {
                if (channels == null) {
                    channels = new ArrayList<Channel>();
                }
                if (categoryType == 1) {
                    ChannelAdapter adapter = new ChannelAdapter(PlayerActivity.this, channels);
                    channelListView.setAdapter(adapter);
                } else {
                    PlayerChannelAdapter adapter = new PlayerChannelAdapter(PlayerActivity.this, channels);
                    channelListView.setAdapter(adapter);
                }

                focusSelectedChannel();

                channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        focusChannelList();
                        Channel selected = channels.get(position);

                        if (selected != null && selected.getServers() != null && !selected.getServers().trim().isEmpty()) {
                            selectedIndex = position;
                            activeChannel = selected;
                            progressBar.setVisibility(View.VISIBLE);
                            serverIndex = 1;
                            pausedByUser = false;
                            startChannelPlayback();
                            focusChannelList();
                            showLogo(activeChannel, null, 0);
                        } else {
                            showMessageDialog(getString(com.brivalio.vn.R.string.notification),
                                    getString(com.brivalio.vn.R.string.txt_channel_updating_data));
                        }

                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private ArrayList<Channel> fetchChannels() {
        channels = AppController.getInstance().getChannels();
        return channels;
    }

    private boolean playNextSource(String refer) {
        if (isFinishing() || isDestroyed())
            return false;

        boolean result = false;
        progressBar.setVisibility(View.VISIBLE);
        serverIndex = serverIndex + 1;
        if (videoView != null)
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    videoView.stopPlayback();
                    videoView.clearFocus();
                }
            });

        if (streamAddresses != null && streamAddresses.size() >= serverIndex && serverIndex > 0) {

            sourceUrl = streamAddresses.get(serverIndex - 1);
            serverPopup.selectItemAt(serverIndex - 1);
            resolveCurrentUrl();
            focusChannelList();
            result = true;
        } else {
            // wrap around to the first server
            serverIndex = 0;
            if (streamAddresses != null && !streamAddresses.isEmpty()) {
                playNextSource("");
            }
            focusChannelList();
        }

        return result;
    }

    private ArrayList<String> parseServerUrls(String result) {
        if (result == null || result.trim().isEmpty()) {
            return null;
        }
        String rawValue = CryptoUtils.decryptField(result);

        if (rawValue == null || rawValue.trim().length() == 0) {
            return null;
        }

        String[] linkArray = rawValue.split(",");

        if (linkArray.length == 0) {
            return null;
        }
        streamAddresses = new ArrayList<String>();

        ArrayList<ServerItem> serverItems = new ArrayList<ServerItem>();

        for (int i = 0; i < linkArray.length; i++) {
            String link = linkArray[i].trim();
            if (link == null || link.length() < 2) {
                continue;
            }
            streamAddresses.add(link);

            String caption = String.format(Locale.ENGLISH, getString(com.brivalio.vn.R.string.server_name),
                    streamAddresses.size());
            ServerItem item = new ServerItem(caption, link);
            serverItems.add(item);
        }

        serverPopup = new PopupMenuHelper(PlayerActivity.this, serverItems);
        serverPopup.selectItemAt(serverIndex - 1);
        setupServerPopup();

        return streamAddresses;
    }

    private void setupControllerListeners() {
        mediaController.setOnZoomStretchListener(new OnZoomStretchListener() {

            @Override
            public void setOnClickZoomStretchListener() {
                switch (aspectMode) {
                    case (0):
                        videoView.setVideoLayout(0, 0);
                        aspectMode = 2;
                        break;
                    case (1):
                        videoView.setVideoLayout(1, 0);
                        aspectMode = 0;
                        break;
                    case (2):
                        videoView.setVideoLayout(2, 0);
                        aspectMode = 1;
                        break;
                    default:
                        videoView.setVideoLayout(2, 0);
                        aspectMode = 2;
                }
            }
        });

        mediaController.setOnPlayPauseListener(new OnPlayPauseListener() {

            @Override
            public void setOnClickPlayPauseListener(boolean isPlaying) {
                pausedByUser = !isPlaying;
                if (!restrictedPlayback) {
                    if (isPlaying) {
                        hidePauseAd();
                    } else {
                        showPauseAd();
                    }
                }
            }
        });
        mediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {

            @Override
            public void onHidden() {
                enterFullScreen();
                // only hide the server button when the server list is not shown

                if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
                    serverButton.setVisibility(View.GONE);
                    focusChannelList();
                }
            }
        });

        mediaController.setOnShownListener(new MediaController.OnShownListener() {

            @Override
            public void onShown() {
                serverButton.setVisibility(View.VISIBLE);
                focusChannelList();
            }
        });
    }

    private void focusChannelList() {
        if (listContainer.getVisibility() == View.VISIBLE) {
            listContainer.requestFocus();
            listContainer.requestFocusFromTouch();
        } else {
            listContainer.clearFocus();
        }
    }

    private void bindViews() {
        videoView = (VideoView) findViewById(com.brivalio.vn.R.id.video_player);
        progressBar = (ProgressBar) findViewById(com.brivalio.vn.R.id.progress_bar_player);
        downloadRateText = (TextView) findViewById(com.brivalio.vn.R.id.textview_download_rate);
        bufferText = (TextView) findViewById(com.brivalio.vn.R.id.textview_load_rate);
        serverButton = (TextView) findViewById(com.brivalio.vn.R.id.textview_server);
        categoryLabel = (TextView) findViewById(com.brivalio.vn.R.id.textCategoryTitle);
        listContainer = (LinearLayout) findViewById(com.brivalio.vn.R.id.layoutChannelList);
        channelListView = (ListView) findViewById(com.brivalio.vn.R.id.listChannel);
        setInfoView((TextView) findViewById(com.brivalio.vn.R.id.brightnessInfo));
        // media controler
        mediaController = new MediaController(this, false);
        screenInfo = new ScreenSize(this);
        screenHeight = screenInfo.getHeight();
        screenWidth = screenInfo.getWidth();

        ViewGroup.LayoutParams params = listContainer.getLayoutParams();
        params.width = screenWidth / 3;
        listContainer.setLayoutParams(params);
        AppController.getInstance().getSdkVersion();

        channelListView.setFastScrollEnabled(true);
        playingLabel = (TextView) findViewById(com.brivalio.vn.R.id.textSelectedChannel);
        // animation for playing mark
        selectedChannelAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        selectedChannelAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (playDigitOnFadeOut) {
                    playTypedChannel();
                } else {
                    playingLabel.setVisibility(View.GONE);
                }
            }
        });

    }

    private void playTypedChannel() {
        int id = 0;
        try {
            id = Integer.parseInt(typedChannelNumber);
            typedChannelNumber = "";
            Channel ch = AppController.getInstance().getChannelById(id);
            if (ch == null) {
                playingLabel.setVisibility(View.GONE);
                this.showNotificationDialog(getString(com.brivalio.vn.R.string.msg_not_found_remoteId), false);
            } else {
                playingLabel.setText(ch.getRemoteId() + ". " + ch.getName());
                playingLabel.setVisibility(View.VISIBLE);
                playDigitOnFadeOut = false;
                this.scheduleDigitHide();
                progressBar.setVisibility(View.VISIBLE);
                serverIndex = 1;
                activeChannel = ch;
                pausedByUser = false;
                loadingStarted = true;
                streamAddresses = parseServerUrls(activeChannel.getServers());

                if (streamAddresses == null || streamAddresses.size() == 0) {
                    try {
                        this.showErrorMessage(getString(com.brivalio.vn.R.string.txt_error_channel), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    sourceUrl = streamAddresses.get(0);
                    resolveCurrentUrl();
                    focusSelectedChannel();
                }
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    private void setupServerButton() {
        serverButton.setOnClickListener(this);
        serverFadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        serverFadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!serverPopup.getPopupWindow().isShowing())
                    serverButton.setVisibility(View.GONE);
            }
        });
        // auto fade out the server button
        this.scheduleServerHide();
    }

    private void readIntentChannel() {
        Bundle extras = getIntent().getExtras();
        categoryType = extras.getInt("category_type", 0);
        activeChannel = extras.getParcelable("channel");

        if (activeChannel == null) {
            try {
                this.showErrorMessage(getString(com.brivalio.vn.R.string.txt_msg_error_occurred), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (categoryType == 1) {
                categoryLabel.setText(com.brivalio.vn.R.string.live_list);
            }
            parseServerUrls(activeChannel.getServers());

            if (streamAddresses == null || streamAddresses.size() == 0) {
                try {
                    this.showErrorMessage(getString(com.brivalio.vn.R.string.txt_error_channel), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            } else {
                sourceUrl = streamAddresses.get(0);
                webClient = new PlainHttpService(this);
                httpClient = new AuthHttpService(this);
                resolveCurrentUrl();
            }
        }
    }

    private void setVideoSource() {
        if (!isFinishing()) {

            boolean sendRefer = false;
            Map<String, String> headers = new HashMap<String, String>();

            if (serverHeaders != null) {

                for (int j = 0; j < serverHeaders.size(); j++) {
                    Banner2 serverHeader = serverHeaders.get(j);
                    String serverDomain = serverHeader.getKey();
                    if (sourceUrl.indexOf(serverDomain) == 0) {
                        sendRefer = true;
                        String userAgent = serverHeader.getValue();
                        headers.put("headers", "User-Agent: " + userAgent + "\r\n");
                        break;
                    }
                }
            }
            if (sendRefer) {
                videoView.setVideoURI(Uri.parse(sourceUrl), headers);
            } else {
                videoView.setVideoURI(Uri.parse(sourceUrl));
            }

            videoView.requestFocus();
        }
    }

    private void startPlayback() {
        if (sourceUrl == null || sourceUrl.trim().isEmpty()) {
            sourceUrl = "";
            playNextSource("");
        } else {
            try {

                videoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
                surfaceHolder = videoView.getHolder();
                surfaceHolder.setFormat(PixelFormat.RGBX_8888);
                videoView.setMediaController(mediaController);

                setVideoSource();

                videoView.setOnInfoListener(PlayerActivity.this);
                videoView.setOnCompletionListener(PlayerActivity.this);
                videoView.setOnErrorListener(this);
                videoView.setOnBufferingUpdateListener(PlayerActivity.this);

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setPlaybackSpeed(1f);
                        mp.setDisplay(surfaceHolder);
                        adjustVideoLayout(mp);

                        String mediaFileName = getString(com.brivalio.vn.R.string.txt_watching_channel) + " "
                                + activeChannel.getName();
                        mediaController.setIsHtmlFileName(true);
                        mediaController.setFileName(mediaFileName);
                        mediaController.setFileNameTextSize(20);

                        mp.setScreenOnWhilePlaying(true);
                        enterFullScreen();

                        mediaController.show();

                    }
                });
                loadingStarted = true;

            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
                playNextSource("");
            } catch (Exception e) {
                e.printStackTrace();
                playNextSource("");
            }
        }
    }

    private void restartPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.clearFocus();
        }
        if (sourceUrl == null || sourceUrl.trim().isEmpty()) {
            sourceUrl = "";
            playNextSource("");
        } else {
            setVideoSource();
            serverPopup.selectItemAt(serverIndex - 1);
        }
    }

    private void adjustVideoLayout(MediaPlayer mp) {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        if (height < width) {
            videoView.setVideoLayout(2, 0);
        } else {
            float ratio = (float) width / height;
            float screenRatio = (float) screenWidth / screenHeight;

            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            if (ratio > screenRatio) {
                params.width = screenWidth;
                params.height = (int) (screenWidth / ratio);
            } else {
                params.width = (int) (ratio * screenHeight);
                params.height = screenHeight;
            }

            videoView.setLayoutParams(params);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    progressBar.setVisibility(View.VISIBLE);
                    downloadRateText.setText("");
                    bufferText.setText("");
                    downloadRateText.setVisibility(View.VISIBLE);
                    bufferText.setVisibility(View.VISIBLE);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (!pausedByUser) {
                    hidePauseAd();

                    if (!videoView.isPlaying())
                        try {
                            videoView.start();

                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextSource("");
                        }
                }

                progressBar.setVisibility(View.GONE);
                downloadRateText.setVisibility(View.GONE);
                bufferText.setVisibility(View.GONE);
                break;
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                downloadRateText.setText(extra + "kb/s" + "  ");
                break;
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferText.setText(percent + "%");
        if (percent < 15) {
            downloadRateText.setVisibility(View.VISIBLE);
            bufferText.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);

            if (!pausedByUser) {
                if (percent > 25) {
                    hidePauseAd();
                }

                try {
                    videoView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    playNextSource("");
                }
            }
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            if (videoView != null)
                videoView.pause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private synchronized void showErrorMessage(final String message, final boolean finishActivity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotificationDialog(message, finishActivity);
                    }
                });
            }
        }).start();

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            this.playNextSource("");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    private void openServerPopup() {
        serverPopup.show(serverButton);
    }

    private void setupServerPopup() {
        serverPopup.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                serverPopup.dismiss();
                focusChannelList();
                pausedByUser = false;
                serverIndex = position + 1;
                serverPopup.selectItemAt(position);

                ServerItem item = null;
                try {
                    item = (ServerItem) parent.getAdapter().getItem(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (item == null) {
                    Toast.makeText(PlayerActivity.this, getString(com.brivalio.vn.R.string.txt_error_channel),
                            Toast.LENGTH_LONG).show();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    sourceUrl = item.getUrl();
                    if (videoView != null) {
                        videoView.stopPlayback();
                        videoView.clearFocus();
                    }
                    resolveCurrentUrl();
                    focusChannelList();
                }
            }

        });

        serverPopup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // hide button
                serverButton.setVisibility(View.GONE);
            }
        });
    }

    private void scheduleServerHide() {
        if (serverHideThread != null) {
            serverHideThread.interrupt();
        }
        if (serverButton.getAnimation() != null) {
            serverButton.getAnimation().cancel();
            serverButton.clearAnimation();
        }

        serverHideThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2700);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverButton.startAnimation(serverFadeOut);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        serverHideThread.start();
    }

    private void resolveChannelUrl(CategoryPrefix catPrefix, String param) {
        RequestParams params = new RequestParams();
        params.put("channel", param);
        httpClient.send(catPrefix.getUrl(), "POST", params, new AuthHttpService.ResponseCallback() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                playNextSource("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String string) {

                if (string != null && !string.isEmpty()) {
                    String data = string;
                    if (catPrefix.isEncrypted()) {
                        data = CryptoUtils.decryptField(string);
                    }
                    if (data == null) {
                        playNextSource("");
                        return;
                    }

                    data = data.trim();

                    if (catPrefix.getType() == 1) {
                        try {

                            sourceUrl = data;
                            resolveCurrentUrl();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            playNextSource("");
                        }
                    } else if (catPrefix.getType() == 2) {
                        try {

                            JSONObject json = new JSONObject(data);

                            String url = JsonParser.getStringOrNull(json, "url");

                            String pattern = JsonParser.getStringOrNull(json, "pattern");

                            String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                            String method = JsonParser.getStringOrNull(json, "request_method");

                            resolveSiteStream(catPrefix, url, pattern, userAgent, method, null, param);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            playNextSource("");
                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextSource("");
                        }
                    } else if (catPrefix.getType() == 3) {
                        try {

                            JSONObject json = new JSONObject(data);

                            String url = JsonParser.getStringOrNull(json, "url");

                            String siteType = JsonParser.getStringOrNull(json, "site_type");

                            String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                            String method = JsonParser.getStringOrNull(json, "request_method");
                            resolveSiteStream(catPrefix, url, null, userAgent, method, siteType, param);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            playNextSource("");
                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextSource("");
                        }
                    } else if (catPrefix.getType() == 4) {

                        resolveJsonSource(data);
                    } else {
                        playNextSource("");
                    }
                } else {
                    playNextSource("");
                }

            }
        });
    }

    private void resolveJsonSource(String data) {
        try {
            JSONObject json = new JSONObject(data);
            final String url = JsonParser.getStringOrNull(json, "url");
            if (url != null && !url.trim().isEmpty()) {
                String resolveUrl = url.trim();

                boolean postMethod = JsonParser.getBooleanOrFalse(json, "isPostMethod");
                final String siteType = JsonParser.getStringOrNull(json, "siteType");
                final String channel = JsonParser.getStringOrNull(json, "channel");

                boolean jsonPost = JsonParser.getBooleanOrFalse(json, "jsonPostType");
                String jsonPostData = JsonParser.getStringOrNull(json, "jsonPostData");

                JSONArray paramList = JsonParser.getArray(json, "paramList");
                JSONArray headerList = JsonParser.getArray(json, "headerList");
                RequestParams requestParams = null;
                ArrayList<Banner2> requestHeaders = null;
                if (paramList != null) {
                    requestParams = new RequestParams();
                    for (int i = 0; i < paramList.length(); i++) {
                        JSONObject objectItem = paramList.getJSONObject(i);
                        String key = JsonParser.getStringOrNull(objectItem, "key");
                        String value = JsonParser.getStringOrNull(objectItem, "value");
                        requestParams.put(key, value);
                    }
                }

                if (headerList != null) {
                    requestHeaders = new ArrayList<>();
                    for (int i = 0; i < headerList.length(); i++) {
                        JSONObject objectItem = headerList.getJSONObject(i);
                        String key = JsonParser.getStringOrNull(objectItem, "key");
                        String value = JsonParser.getStringOrNull(objectItem, "value");
                        Banner2 headerItem = new Banner2(key, value);
                        requestHeaders.add(headerItem);
                    }
                }
                if (httpSender == null) {
                    httpSender = new HttpSender(this);
                }

                // resolve content
                httpSender.send(postMethod, resolveUrl, requestParams, requestHeaders, jsonPost, jsonPostData,
                        new StatusCallback() {

                            @Override
                            public void onFailure() {
                                playNextSource("");
                            }

                            @Override
                            public void onResult(boolean succeed, String result) {
                                if (result == null || result.trim().isEmpty()) {
                                    playNextSource("");
                                } else {
                                    result = result.trim();
                                    postSiteContent(result, siteType, channel);

                                }
                            }
                        });
            } else {
                playNextSource("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            playNextSource("");
        }
    }

    private void resolveSiteStream(CategoryPrefix catPrefix, String url, final String regex, String userAgent,
                                   String requestMethod, final String siteType, final String channel) {
        webClient.send(url, requestMethod, null, userAgent, new AuthHttpService.ResponseCallback() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                playNextSource("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String string) {

                if (string != null && !string.isEmpty()) {
                    if (catPrefix.getType() == 2) {
                        Matcher matcher = null;

                        try {

                            Pattern pattern = Pattern.compile(regex);
                            matcher = pattern.matcher(string);
                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextSource("");
                            return;
                        }
                        boolean matched = matcher.find();
                        if (matched) {
                            sourceUrl = matcher.group(1);
                            if (loadingStarted)
                                restartPlayback();
                            else
                                startPlayback();
                        } else {
                            playNextSource("");
                        }
                    } else if (catPrefix.getType() == 3) {
                        postSiteContent(string, siteType, channel);

                    } else {
                        playNextSource("");
                    }
                } else {
                    playNextSource("");
                }
            }
        });

    }

    private void postSiteContent(String result, final String siteType, final String channel) {
        String postUrl = AppController.getInstance().getSettingsStore().getServerUrl();
        if (postUrl == null || postUrl.isEmpty()) {
            playNextSource("");
        } else {

            final RequestParams params = new RequestParams();

            params.put("siteType", siteType);
            params.put("channel", channel);
            params.put("content", result);

            httpClient.send(postUrl, "POST", params, new AuthHttpService.ResponseCallback() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                    playNextSource("");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String string) {

                    if (string == null || string.isEmpty()) {
                        playNextSource("");
                    } else {
                        try {

                            sourceUrl = CryptoUtils.decryptField(string);
                            resolveCurrentUrl();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            playNextSource("");
                        }
                    }
                }
            });
        }
    }

    private void loadScriptSource(String requestUrl) {
        final Credentials credentials = AppController.getInstance().getCredentials();
        String encodeDomain = AppController.getInstance().decodeText("oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc");

        String url = encodeDomain + requestUrl;

        webClient.send(url, "GET", null, credentials.getUserAgent(), new AuthHttpService.ResponseCallback() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                playNextSource("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String string) {

                if (string == null || string.isEmpty()) {
                    playNextSource("");
                } else {

                    try {

                        sourceUrl = string;

                        if (credentials.getPattern() != null && !credentials.getPattern().isEmpty()) {

                            Pattern pattern = Pattern.compile(credentials.getPattern());
                            Matcher matcher = pattern.matcher(sourceUrl);
                            boolean result = matcher.find();

                            if (result) {
                                sourceUrl = matcher.group(1);
                            } else {
                                playNextSource("");
                                return;
                            }

                        } else {
                            String[] parts = sourceUrl.split(" src='");
                            String linkData = parts[1];
                            parts = linkData.split("'");
                            sourceUrl = parts[0];

                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        playNextSource("");
                        return;
                    }

                    if (loadingStarted)
                        restartPlayback();
                    else
                        startPlayback();
                }
            }
        });
    }

    private void lookupChannelUrl(final String channelName) {

        stringLookupTask = new ForegroundAsyncTask<Void, String>(false, this) {

            @Override
            protected String runTask(Void... params) throws Exception {
                ArrayList<ChannelGroup> channelGroups = AppController.getInstance().getPlaylist();
                ChannelGroup channel = null;
                if (channelGroups != null) {
                    for (int i = 0; i < channelGroups.size(); i++) {
                        ChannelGroup ch = channelGroups.get(i);
                        if (ch.getName().equalsIgnoreCase(channelName)) {
                            channel = ch;
                            break;
                        }
                    }
                }
                String url = "";
                if (channel != null) {
                    url = channel.getUrl();
                    if (url == null || url.trim().length() < 5) {
                        url = "";
                    }
                }
                return url;
            }

            @Override
            protected void onResult(String result) {
                sourceUrl = result;

                if (loadingStarted)
                    restartPlayback();
                else
                    startPlayback();
            }
        };
        stringLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadTalkTv(String id) {
        String talktvApi = AppController.getInstance().getSettingsStore().getTalkTvUrl();

        if (!id.isEmpty() && talktvApi != null && !talktvApi.isEmpty()) {
            String url = String.format(Locale.ENGLISH, talktvApi, id);
            webClient.send(url, "GET", null, null, new AuthHttpService.ResponseCallback() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                    playNextSource("");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String string) {

                    if (string == null || string.isEmpty()) {
                        playNextSource("");
                    } else {
                        try {
                            JSONObject mainObject = new JSONObject(string);

                            JSONObject videoObject = JsonParser.getObject(mainObject, "video");

                            if (videoObject == null) {
                                playNextSource("");
                                return;
                            }

                            sourceUrl = JsonParser.getStringOrNull(videoObject, "streamPath");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            playNextSource("");
                            return;
                        }

                        if (loadingStarted)
                            restartPlayback();
                        else
                            startPlayback();
                    }
                }
            });
        } else {
            playNextSource("");
        }
    }

    private void loadTv101(String data) {
        if (data == null || data.trim().isEmpty()) {
            playNextSource("");
        } else {

            int serverVer = 0;

            // the server version follows "&sv="
            if (!data.contains("&sv=")) {
                playNextSource("");
            } else {
                String[] parts = data.split("&sv=");
                data = parts[0];
                if (parts.length == 2) {
                    try {
                        serverVer = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException nfx) {
                        nfx.printStackTrace();
                    }
                }
                ArrayList<Channel2> serverList = AppController.getInstance().getSettingsStore().getTv101Channels();
                if (serverList == null || serverList.size() == 0) {
                    playNextSource("");
                } else {

                    Channel2 channelItem = null;
                    for (int i = 0; i < serverList.size(); i++) {
                        Channel2 ch = serverList.get(i);
                        if (ch.getName().equals(data)) {
                            channelItem = ch;
                            break;
                        }
                    }

                    String linkUrl = null;

                    if (channelItem != null) {
                        linkUrl = channelItem.getServers();
                    }

                    if (linkUrl == null || linkUrl.isEmpty()) {
                        playNextSource("");
                    } else {

                        linkUrl = linkUrl.trim();
                        String[] sources = linkUrl.split(",");

                        if (serverVer >= sources.length) {
                            playNextSource("");
                        } else {
                            linkUrl = sources[serverVer];
                            linkUrl = linkUrl.trim();
                            if (linkUrl.indexOf("tv=") == 0) {
                                String[] sourceArray = linkUrl.split("tv=");
                                if (sourceArray.length < 2) {
                                    playNextSource("");
                                } else {
                                    linkUrl = sourceArray[1];

                                    loadHttpForm(linkUrl);
                                }
                            } else {
                                sourceUrl = linkUrl;
                                if (loadingStarted)
                                    restartPlayback();
                                else
                                    startPlayback();
                            }
                        }

                    }
                }
            }
        }
    }

    private void loadHttpForm(String id) {

        if (id == null || id.isEmpty()) {
            playNextSource("");
        } else {

            String streamDomain = AppController.getInstance().decodeText("==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR");

            String url = streamDomain + id;

            // use post request
            RequestParams params = new RequestParams();
            ArrayList<Banner2> paramList = AppController.getInstance().getTv101Params();
            if (paramList != null) {
                for (int i = 0; i < paramList.size(); i++) {
                    Banner2 itemValue = paramList.get(i);

                    if (itemValue == null)
                        continue;

                    params.put(itemValue.getKey(), itemValue.getValue());
                }
            }

            webClient.addHeader("Content-Type", "application/x-www-form-urlencoded");
            webClient.send(url, "POST", params, null, new AuthHttpService.ResponseCallback() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                    playNextSource("");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String string) {

                    if (string == null || string.isEmpty()) {

                        playNextSource("");
                    } else {

                        sourceUrl = string;
                        if (loadingStarted)
                            restartPlayback();
                        else
                            startPlayback();
                    }
                }
            });
        }
    }

    private void loadFptPlay(final String channel) {
        if (channel == null || channel.isEmpty()) {
            playNextSource("");

        } else {

            if (fptPlayClient == null) {
                fptPlayClient = new ApiClient(this);
            }

            fptPlayClient.requestData(1, channel, new HttpCallback() {
                @Override
                public void onRequestFailed(Request request, IOException ex) {
                    playNextSource("");
                }

                @Override
                public void onResult(boolean succeed, String result) {
                    if (!succeed || result == null || result.isEmpty()) {
                        playNextSource("");
                    } else {
                        sourceUrl = result;
                        if (loadingStarted)
                            restartPlayback();
                        else
                            startPlayback();
                    }
                }
            });
        }
    }


    private void loadFptPlayChecked(final String channel) {

        ReplayInfo fptPlayConfig = AppController.getInstance().getSettingsStore().getFptPlayConfig();

        if (fptPlayConfig == null || !fptPlayConfig.isEnabled()) {
            loadFptPlayService(channel);
        } else {
            if (!ApiClient2.authorized) {
                // authorize
                ApiClient2 apiClient2 = new ApiClient2(this);
                apiClient2.login(new HttpCallback() {
                    @Override
                    public void onRequestFailed(Request request, IOException ex) {
                        loadFptPlayService(channel);
                    }

                    @Override
                    public void onResult(boolean succeed, String result) {
                        loadFptPlayService(channel);
                    }
                });
            } else {
                loadFptPlayService(channel);
            }
        }
    }

    private void loadFptPlayService(String channel) {
        if (channel == null || channel.isEmpty()) {
            playNextSource("");
        } else {

            if (fptPlayClient2 == null) {
                fptPlayClient2 = new ApiClient2(this);
            }

            fptPlayClient2.sendRequest(1, channel, new HttpCallback() {
                @Override
                public void onRequestFailed(Request request, IOException ex) {
                    playNextSource("");
                }

                @Override
                public void onResult(boolean succeed, String result) {
                    if (!succeed || result == null || result.isEmpty()) {
                        playNextSource("");
                    } else {

                        sourceUrl = result;

                        if (loadingStarted)
                            restartPlayback();
                        else
                            startPlayback();
                    }
                }
            });
        }
    }

    private void loadVmt(String id) {

        if (id == null || id.isEmpty()) {
            playNextSource("");
        } else {
            final MediaLookup vmtClient = new MediaLookup(PlayerActivity.this);
            if (firstFetchDone) {
                vmtClient.refreshLink(id, new ResultCallback() {

                    @Override
                    public void onResult(boolean succeed, String result) {
                        if (!succeed || result == null || result.isEmpty())
                            playNextSource("");
                        else {

                            sourceUrl = result;

                            if (loadingStarted)
                                restartPlayback();
                            else
                                startPlayback();
                        }

                    }

                    @Override
                    public void onFailure() {
                        playNextSource("");
                    }
                });
            } else {
                firstFetchDone = true;

                vmtClient.requestLink(id, new ResultCallback() {

                    @Override
                    public void onResult(boolean succeed, String result) {

                        if (!succeed || result == null || result.isEmpty()) {
                            playNextSource("");
                        } else {

                            sourceUrl = result;

                            if (loadingStarted)
                                restartPlayback();
                            else
                                startPlayback();
                        }

                    }

                    @Override
                    public void onFailure() {
                        playNextSource("");
                    }
                });
            }
        }
    }

    private void loadHplus(final String channel) {
        final GetLinkConfig config = AppController.getInstance().getSettingsStore().getHplusConfig();

        if (config == null || config.getUrl() == null || config.getKey() == null
                || config.getUrl().isEmpty() || config.getKey().isEmpty()) {
            playNextSource("");
        } else {
            RequestParams params = new RequestParams();
            params.put("channel", channel);

            httpClient.post(config.getUrl(), params, new AuthHttpService.ResponseCallback() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable t) {
                    playNextSource("");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String string) {
                    if (string == null || string.isEmpty()) {
                        playNextSource("");
                    } else {

                        String decrypted = CryptoUtils.decryptField(string);
                        try {
                            JSONObject json = new JSONObject(decrypted);
                            String linkUrl = JsonParser.getStringOrNull(json, "url");
                            String pattern = JsonParser.getStringOrNull(json, "pattern");
                            String userAgent = JsonParser.getStringOrNull(json, "user_agent");
                            loadVipChannel(channel, linkUrl, pattern, userAgent
                            );
                        } catch (JSONException e) {
                            e.printStackTrace();
                            playNextSource("");
                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextSource("");
                        }

                    }
                }
            });
        }
    }

    private void loadVipChannel(final String channel, final String linkUrl, final String pattern, final String userAgent) {
        if (vipClient == null) {
            vipClient = new LoginClient();
        }

        if (channel.indexOf("vip_") != 0) {
            fetchStreamAfterVip(linkUrl, pattern, userAgent);
        } else {
            if (LoginClient.loggedIn) {
                fetchStreamAfterVip(linkUrl, pattern, userAgent);
            } else {
                vipClient.setContext(this);
                vipClient.login(new StatusCallback() {

                    @Override
                    public void onResult(boolean succeed, String result) {
                        fetchStreamAfterVip(linkUrl, pattern, userAgent);
                    }

                    @Override
                    public void onFailure() {
                        fetchStreamAfterVip(linkUrl, pattern, userAgent);
                    }
                });
            }
        }
    }

    private void fetchStreamAfterVip(final String linkUrl, final String regex, final String userAgent) {
        streamFetchTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                vipClient = new LoginClient();
                return vipClient.requestWithUserAgent(linkUrl, "GET", null, userAgent);
            }

            @Override
            protected void onResult(ServerResponse result) {
                boolean found = true;

                if (result.getCode() != 100) {
                    playNextSource("");
                } else {
                    String content, liveLink;
                    try {
                        content = result.getBody();
                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(content);
                        found = matcher.find();
                        if (found) {
                            liveLink = matcher.group(1);
                        } else {
                            liveLink = "";
                        }

                        if (liveLink == null || liveLink.isEmpty()) {
                            playNextSource("");
                        } else {

                            requestLiveStream(liveLink, linkUrl, userAgent);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        playNextSource("");
                    }
                }


            }
        };
        streamFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void requestLiveStream(String liveLink, final String linkUrl, final String userAgent) {

        ForegroundAsyncTask<Void, ServerResponse> contentFetchTask = new ForegroundAsyncTask<Void, ServerResponse>(
                false, this) {
            @Override
            protected ServerResponse runTask(Void... params) throws Exception {
                List<RequestParam> postParams = new ArrayList<RequestParam>();
                postParams.add(new RequestParam("url", liveLink));
                postParams.add(new RequestParam("type", "1"));

                return vipClient.requestWithUserAgent(linkUrl, "POST", postParams, userAgent);
            }

            @Override
            protected void onResult(ServerResponse result) {
                if (result.getCode() != 100) {
                    playNextSource("");
                } else {
                    String finalUrl = "";
                    try {
                        finalUrl = result.getBody();

                        if (finalUrl == null || finalUrl.isEmpty()) {
                            playNextSource("");
                        } else {

                            sourceUrl = finalUrl;
                            if (loadingStarted)
                                restartPlayback();
                            else
                                startPlayback();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        playNextSource("");
                    }
                }


            }
        };
        contentFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void loadHplusById(final String number) {
        if (number == null || number.isEmpty()) {
            playNextSource("");
        } else {

            String path = AppController.getInstance().decodeText("=gGd0BXJzEUJyYUJyYUYwlmLoBHb1NnLj9WbuYnblIjRkVGdhlGb");

            AsyncHttpService httpService = new AsyncHttpService(this);
            httpService.clientWithUserAgent("Apache-HttpClient/UNAVAILABLE (java 1.4)");

            RequestParams reqParams = new RequestParams();
            reqParams.put("lang_id", "2");
            reqParams.put("id", number);
            reqParams.put("device", "android");
            reqParams.put("version", "1.4");

            httpService.post(path, reqParams, new StatusCallback() {

                @Override
                public void onFailure() {
                    playNextSource("");
                }

                @Override
                public void onResult(boolean success, String result) {
                    if (result == null || result.isEmpty()) {
                        playNextSource("");
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            sourceUrl = JsonParser.getContentLink(jsonObject);
                            if (loadingStarted)
                                restartPlayback();
                            else
                                startPlayback();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            playNextSource("");
                        }
                    }
                }
            });

        }
    }

    private void loadSctv(String data) {

        if (data == null || data.isEmpty()) {
            playNextSource("");
        } else {
            if (!data.contains("&cate=")) {
                playNextSource("");
            } else {

                String[] parts = data.split("&cate=");
                data = parts[0];
                String cate = "-10";
                if (parts.length == 2)
                    cate = parts[1];

                new ServiceConstants(this).requestStream(cate, data, new JsonCallback() {

                    @Override
                    public void onError(VolleyError error) {
                        playNextSource("");
                    }

                    @Override
                    public void onResponse(JSONObject json) {
                        handleSctvResponse(json);
                    }

                });
            }
        }
    }

    private void handleSctvResponse(JSONObject json) {
        if (json == null) {
            playNextSource("");
        } else {

            JSONArray data = JsonParser.getArray(json, "data");
            if (data == null || data.length() == 0) {
                playNextSource("");
            } else {
                String content = null;

                try {
                    content = JsonParser.getStringOrNull(data.getJSONObject(0), "RESULT_URL");

                    if (content == null || content.isEmpty()) {
                        playNextSource("");
                    } else {
                        sourceUrl = content;
                        if (loadingStarted)
                            restartPlayback();
                        else
                            startPlayback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    playNextSource("");
                }
            }
        }
    }

    private void loadVtv(String number) {

        if (number == null || number.isEmpty()) {
            playNextSource("");
        } else {
            String dataEncode = CryptoUtils.base64Encode(number);
            String callDomain = AppController.getInstance().decodeText("==Aa0RHclMTQlIjRlIjRwxWY55ycvhWY0ZnL25WJyYUJzYkdlMDR");
            String encodedUrl = callDomain + dataEncode;
            // send request
            AsyncHttpService httpService = new AsyncHttpService(this);
            httpService.clientWithDefaultAgent();
            httpService.get(encodedUrl, new RequestParams(), new StatusCallback() {
                @Override
                public void onFailure() {
                    playNextSource("");
                }

                @Override
                public void onResult(boolean succeed, String result) {
                    if (result == null || result.isEmpty()) {
                        playNextSource("");
                    } else {
                        Matcher matcher = null;

                        try {
                            String keyword = "&live=(.*?)&";
                            Pattern pattern = Pattern.compile(keyword);
                            matcher = pattern.matcher(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            playNextSource("");
                            return;
                        }
                        boolean found = matcher.find();
                        if (!found) {
                            playNextSource("");
                        } else {
                            String linkContent = matcher.group(1);

                            try {
                                linkContent = "http:" + URLDecoder.decode(linkContent, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            sourceUrl = linkContent;
                            if (loadingStarted)
                                restartPlayback();
                            else
                                startPlayback();

                        }
                    }
                }

            });
        }
    }

    private void loadVtvPlay(final String id) {

        if (vtvClient == null) {
            vtvClient = new AccountManager(this);
        }

        AppSettings config = AppController.getInstance().getSettingsStore().getVtvPlayConfig();

        if (config == null || !config.isEnabled()) {
            loadVtvPlayService(id);
        } else {

            if (AccountManager.loggedIn) {
                loadVtvPlayService(id);
            } else {
                vtvClient.login(new StatusCallback() {

                    @Override
                    public void onFailure() {
                        loadVtvPlayService(id);
                    }

                    @Override
                    public void onResult(boolean succeed, String result) {
                        loadVtvPlayService(id);
                    }
                });

            }
        }
    }

    private void loadVtvPlayService(final String id) {

        if (id == null || id.isEmpty()) {
            playNextSource("");
        } else {

            vtvClient.fetchWithBasicAuth(id, new StatusCallback() {

                @Override
                public void onFailure() {
                    playNextSource("");
                }

                @Override
                public void onResult(boolean succeed, String result) {
                    if (!succeed || result == null || result.isEmpty()) {
                        playNextSource("");
                    } else {
                        sourceUrl = result;
                        if (loadingStarted)
                            restartPlayback();
                        else
                            startPlayback();
                    }
                }

            });

        }
    }

    private void appendDigit(String number) {
        playDigitOnFadeOut = true;
        cancelDigitTimer();

        if (typedChannelNumber.length() > 4) {
            typedChannelNumber = "";
        }

        typedChannelNumber += number;
        playingLabel.setText(typedChannelNumber);
        playingLabel.setVisibility(View.VISIBLE);

        scheduleDigitHide();

    }

    private void resolveCurrentUrl() {
        try {
            cancelPendingRequests();

            CategoryPrefix matchedPrefix = AppController.getInstance().findPrefixEntry(sourceUrl);
            if (matchedPrefix != null) {
                String param = sourceUrl.split(matchedPrefix.getPrefix())[1];
                resolveChannelUrl(matchedPrefix, param);
            } else if (sourceUrl.indexOf("vhtv1=") == 0) {
                String[] parts = sourceUrl.split("vhtv1=");
                String requestUrl = parts[1];

                loadScriptSource(requestUrl);

            } else if (sourceUrl.indexOf("htv1=") == 0) {
                String[] parts = sourceUrl.split("htv1=");
                String requestUrl = parts[1];

                loadScriptSource(requestUrl);

            } else if (sourceUrl.indexOf("vhtv2=") == 0) {
                String[] parts = sourceUrl.split("vhtv2=");
                String data = parts[1].trim();

                lookupChannelUrl(data);

            } else if (sourceUrl.indexOf("htv2=") == 0) {
                String[] parts = sourceUrl.split("htv2=");
                String data = parts[1].trim();

                lookupChannelUrl(data);

            } else if (sourceUrl.indexOf("talktv=") == 0) {
                String[] parts = sourceUrl.split("talktv=");
                String data = parts[1].trim();

                loadTalkTv(data);

            } else if (sourceUrl.indexOf("tv101=") == 0) {
                String[] parts = sourceUrl.split("tv101=");
                String link = parts[1].trim();
                loadTv101(link);

            } else if (sourceUrl.indexOf("fptplay=") == 0) {
                String[] parts = sourceUrl.split("fptplay=");
                String channel = parts[1].trim();
                loadFptPlay(channel);

            }  else if (sourceUrl.indexOf("fptplay2=") == 0) {

                String[] parts = sourceUrl.split("fptplay2=");
                String channel = parts[1].trim();
                loadFptPlayChecked(channel);

            } else if (sourceUrl.indexOf("vmt=") == 0) {
                String[] parts = sourceUrl.split("vmt=");
                String data = parts[1].trim();
                loadVmt(data);

            } else if (sourceUrl.indexOf("hplus=") == 0) {
                String[] parts = sourceUrl.split("hplus=");
                String channelName = parts[1].trim();
                loadHplus(channelName);

            } else if (sourceUrl.indexOf("hplusid=") == 0) {
                String[] parts = sourceUrl.split("hplusid=");
                String data = parts[1].trim();
                loadHplusById(data);

            } else if (sourceUrl.indexOf("sctv=") == 0) {
                String[] parts = sourceUrl.split("sctv=");
                String data = parts[1].trim();
                loadSctv(data);

            } else if (sourceUrl.indexOf("vtv=") == 0) {
                String[] parts = sourceUrl.split("vtv=");
                String data = parts[1].trim();
                loadVtv(data);

            } else if (sourceUrl.indexOf("vtvplay=") == 0) {
                String[] parts = sourceUrl.split("vtvplay=");
                String data = parts[1].trim();
                loadVtvPlay(data);

            } else {
                if (loadingStarted)
                    restartPlayback();
                else
                    startPlayback();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            playNextSource("");
        }
    }

    private void moveChannel(boolean up) {
        playDigitOnFadeOut = true;
        if (channels != null) {
            int totalChannels = channels.size();
            if (totalChannels != 0 && selectedIndex < totalChannels) {
                if (up) {
                    totalChannels = totalChannels - 1;
                    if (selectedIndex != totalChannels) {
                        selectedIndex = selectedIndex + 1;
                        selectChannelAt();
                    }
                } else {
                    if (selectedIndex > 0) {
                        selectedIndex = selectedIndex - 1;
                        selectChannelAt();
                    }
                }
            }
        }
    }

    private void selectChannelAt() {
        channelListView.setSelection(selectedIndex);

        Channel channel = channels.get(selectedIndex);

        typedChannelNumber = "";

        cancelDigitTimer();

        if (typedChannelNumber.length() > 4) {
            typedChannelNumber = "";
        }

        typedChannelNumber += channel.getRemoteId();
        playingLabel.setText(typedChannelNumber);
        playingLabel.setVisibility(View.VISIBLE);

        playTypedChannel();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.brivalio.vn.R.id.textview_server:
                openServerPopup();
                break;

        }
    }

    @Override
    protected void handleRemoteCommand(String command) {
        super.handleRemoteCommand(command);
        switch (command) {
            case "LIST":
                if (listContainer.getVisibility() != View.VISIBLE) {
                    if (mediaController != null) {
                        mediaController.hide();
                        mediaController.clearFocus();
                    }
                    listContainer.setVisibility(View.VISIBLE);
                    focusChannelList();
                    focusSelectedChannel();
                    enterFullScreen();
                } else {
                    focusChannelList();
                }
                break;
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
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean result = true;
        switch (keyCode) {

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
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (listContainer.getVisibility() != View.VISIBLE) {
                    moveChannel(true);
                } else {
                    result = super.onKeyUp(keyCode, event);
                }
            }
            break;
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (listContainer.getVisibility() != View.VISIBLE) {
                    moveChannel(false);
                } else {
                    result = super.onKeyUp(keyCode, event);
                }
            }
            break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                if (listContainer.getVisibility() != View.VISIBLE && serverButton.getVisibility() != View.VISIBLE) {
                    if (mediaController != null) {
                        mediaController.hide();
                        mediaController.clearFocus();
                    }
                    // hide media controller
                    listContainer.setVisibility(View.VISIBLE);
                    focusChannelList();
                    focusSelectedChannel();
                    enterFullScreen();
                } else {
                    focusChannelList();
                    result = super.onKeyUp(keyCode, event);
                }
            }
            break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (mediaController != null) {
                    mediaController.show();
                }
                result = super.onKeyUp(keyCode, event);
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                moveChannel(true);
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                moveChannel(false);
                break;
            case KeyEvent.KEYCODE_MENU:

                if (serverPopup != null) {
                    if (serverPopup.getPopupWindow().isShowing()) {
                        serverPopup.getPopupWindow().dismiss();
                        scheduleServerHide();
                    } else {
                        serverButton.setVisibility(View.VISIBLE);
                        serverButton.requestFocus();
                        serverPopup.show(serverButton);
                    }
                }

                focusChannelList();

                break;
            case KeyEvent.KEYCODE_BACK:

                if (listContainer.getVisibility() == View.VISIBLE) {
                    listContainer.setVisibility(View.GONE);
                } else if (playingLabel.getVisibility() == View.VISIBLE) {
                    playingLabel.setVisibility(View.GONE);
                } else {
                    finish();
                }
                break;
            default:
                result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    private void cancelPendingRequests() {
        if (httpClient != null)
            httpClient.cancelRequests();
        if (webClient != null)
            webClient.cancelRequests();
        if (stringLookupTask != null && !stringLookupTask.isCancelled())
            stringLookupTask.cancel(true);

        if (fptPlayClient != null)
            fptPlayClient.cancel();

        if (fptPlayClient2 != null)
            fptPlayClient2.cancel();

        if (streamFetchTask != null && !streamFetchTask.isCancelled()) {
            vipClient.cancel();
            streamFetchTask.cancel(true);
        }

        if (httpSender != null)
            httpSender.cancel();

        if (vtvClient != null)
            vtvClient.logout();
    }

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
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mediaController != null) {
                    if ((!mediaController.isShowing() && !videoView.isPlaying())
                            || (mediaController.isShowing() && serverButton.getVisibility() != View.VISIBLE)) {
                        if (serverButton.getVisibility() != View.VISIBLE) {
                            serverButton.setVisibility(View.VISIBLE);
                            scheduleServerHide();
                        } else {
                            serverButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    return false;
                }
        }
        return super.onTouchEvent(event);
    }

    private void cancelDigitTimer() {
        if (digitHideThread != null) {
            digitHideThread.interrupt();
        }
        if (playingLabel.getAnimation() != null) {

            playingLabel.getAnimation().cancel();
            playingLabel.clearAnimation();
        }
    }

    private void scheduleDigitHide() {
        digitHideThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Thread.sleep(1500);

                    // fade out animation
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playingLabel.startAnimation(selectedChannelAnimation);
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        digitHideThread.start();
    }

    private void focusSelectedChannel() {
        if (activeChannel == null || channels == null || channelListView == null
                || channelListView.getAdapter() == null)
            return;
        channelListView.requestFocus();
        for (int i = 0; i < channels.size(); i++) {
            Channel ch = channels.get(i);
            if (ch.getRemoteId() == activeChannel.getRemoteId()) {
                channelListView.setSelection(i);
                selectedIndex = i;
                break;
            }
        }
    }

}
