package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.brivalio.vn.R;
import com.brivalio.vn.adapter.PlayerChannelAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.HttpCallback;
import com.brivalio.vn.callback.JsonCallback;
import com.brivalio.vn.callback.ResultCallback;
import com.brivalio.vn.callback.StatusCallback;
import com.brivalio.vn.model.Banner2;
import com.brivalio.vn.model.CategoryPrefix;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.Channel2;
import com.brivalio.vn.model.ChannelGroup;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.model.Credentials;
import com.brivalio.vn.model.GetLinkConfig;
import com.brivalio.vn.model.AppSettings;
import com.brivalio.vn.model.ServerItem;
import com.brivalio.vn.model.ReplayInfo;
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
import com.brivalio.vn.util.HtmlUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.PopupMenuHelper;
import com.brivalio.vn.util.ScreenSize;
import com.brivalio.vn.widget.CustomVideoView;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.Request;

import cz.msebera.android.httpclient.Header;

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
 * Full-screen channel player. It resolves each server entry of the current channel into a playable
 * URL and falls through to the next server whenever a step fails.
 */
@SuppressLint("NewApi")
public class PlayerDefaultActivity extends BasePlayerActivity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, View.OnClickListener {

	private boolean canSeek = false;
	private Handler progressHandler = new Handler();

	private SurfaceHolder surfaceHolder;

	/**
	 * Read from the intent extras; not used anywhere else in this class.
	 */
	private int categoryType = 0;

	/**
	 * One-based position in serverUrls of the server being played. It is briefly 0 while
	 * playNextServer wraps back to the first entry.
	 */
	private int serverIndex = 1;

	/**
	 * Server entries of the current channel, rebuilt by parseServerList. Entries can still carry a
	 * resolver marker, so they are not always direct stream URLs.
	 */
	private ArrayList<String> serverUrls;

	private PopupMenuHelper serverPopup = null;

	/**
	 * Once true, later resolutions call restartPlayback, which only swaps the source, instead of
	 * startPlayback, which also attaches the player listeners.
	 */
	private boolean playbackStarted = false;

	/**
	 * True means the user paused with the play/pause button. The buffering
	 * callbacks only restart the video while it is false.
	 */
	private boolean pausedByUser = false;

	private Channel currentChannel;

	private Thread controllerHideThread;

	private Animation controllerFadeOut;

	private TextView mediaControllerText;

	private TextView currentTimeText;

	private TextView totalTimeText;

	private ProgressBar loadingBar;

	/**
	 * Buffer percentage above which onBufferingUpdate also calls hidePauseAd.
	 */
	private int bufferRateThreshold = 25;

	private ImageButton playPauseButton;

	private SeekBar progressSeekBar;

	/**
	 * Video size in pixels from ScreenSize, possibly enlarged by the navigation bar in
	 * addNavigationBarToScreenSize. enterFullScreen and resizePlayerView apply it to the video view.
	 */
	private int height = 0, width = 0;

	private ScreenSize screenInfo;

	private CustomVideoView videoView;

	private LinearLayout controllerLayout;

	private TextView bufferText;

	private TextView downloadRateText;

	private TextView serverButton;

	private Thread serverHideThread;

	private Animation serverFadeOut;

	private ArrayList<Banner2> headers;

	private String currentUrl;

	private ForegroundAsyncTask<Void, String> serverTask;

	private ForegroundAsyncTask<Void, ServerResponse> streamTask;

	private LoginClient vipAuth;

	/**
	 * True for a VIP session. It suppresses the ad calls in onCreate and onPause.
	 */
	private boolean requiresLogin = false;

	/**
	 * streamRequester and httpClient are only created in loadIntentChannel. Every resolver below
	 * relies on them being set.
	 */
	private PlainHttpService streamRequester;

	private ApiClient fptPlayClient;

	private AccountManager vtvService;

	private ApiClient2 fptPlayClient2;

	private HttpSender proxyService;

	private AuthHttpService httpClient;

	private LinearLayout channelListLayout;
	private ListView channelListView;

	/**
	 * Digits typed on the remote. The string is capped at five characters by appendChannelDigit.
	 */
	private String channelNumberInput = "";

	private Thread digitHideThread;

	private int selectedChannelIndex = 0;

	private TextView channelNumberText;

	private Animation channelNumberFadeOut;

	/**
	 * True when the next fade of channelNumberText should tune to the typed number. False when the
	 * fade only hides the channel name shown after tuning.
	 */
	private boolean playDigitOnFadeOut = true;

	private ArrayList<Channel> channels;

	/**
	 * Set after the first VMT-style lookup. Later lookups in this activity use refreshLink instead
	 * of requestLink.
	 */
	private boolean remoteRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player_default);
		// With no network, only the exit message is shown and none of the views or listeners below
		// are set up.
		if (!AppController.getInstance().isInternetAvailable()) {
			showMessageAsync(getString(R.string.text_unavailable_network_finish), true);
		} else {

			ChannelProgram session = AppController.getInstance()
					.getCurrentSession();
			if (session != null) {
				requiresLogin = session.isVipUser();
			}

			// VIP sessions skip the ad setup.
			if (!requiresLogin) {
				preparePauseAd();
				showPauseAd();
			} else {
				hidePauseAd();
			}

			headers = AppController.getInstance().getPlayUserAgents();

			// Order matters. initViews reads the screen size that addNavigationBarToScreenSize then
			// enlarges. loadIntentChannel sets currentChannel before loadChannelList tries to
			// select it in the list.
			checkAppController();
			initViews();

			addNavigationBarToScreenSize();
			setupServerButton();

			loadIntentChannel();
			loadChannelList();
			setupPlayerListeners();

			setupInfoReceiver((TextView) findViewById(R.id.textDeviceInfo));

			showLogo(currentChannel, null, 0);
		}
	}

	/**
	 * Adds the system navigation bar to the video size so the video can cover it. Tablets add it
	 * to the height; phones add it to the width, using the landscape bar width dimension.
	 */
	private void addNavigationBarToScreenSize() {
		if (hasNavigationBar()) {
			hideNavigationBar();
			// navigationBarHeight stays 0 until it is looked up, so the resource lookup runs only
			// while it is still unset.
			if (navigationBarHeight == 0) {
				int orientation = getResources().getConfiguration().orientation;
				int resourceId = 0;
				Resources resources = getResources();
				if (AppController.getInstance().isTablet(this)) {
					resourceId = resources
							.getIdentifier(
									orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
											: "navigation_bar_height_landscape",
									"dimen", "android");
				} else {
					resourceId = resources
							.getIdentifier(
									orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
											: "navigation_bar_width", "dimen",
									"android");
				}
				// getIdentifier returns 0 when the platform has no such dimen; the size then stays
				// 0.
				if (resourceId > 0) {
					navigationBarHeight = getResources().getDimensionPixelSize(
							resourceId);
				}
			}
			if (AppController.getInstance().isTablet(this)) {
				height += navigationBarHeight;
			} else {
				width += navigationBarHeight;
			}
		}
	}

	private int navigationBarHeight = 0;

	/**
	 * Reapplies the stored width and height to the video view. It is called whenever the
	 * controller or the channel list changes visibility, and after prepare.
	 */
	private void enterFullScreen() {
		if (hasNavigationBar() && videoView != null) {
			hideNavigationBar();
			if (videoView != null) {
				ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = height;
				videoView.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Plays the current channel from its first server. If the channel has no usable server, the
	 * activity shows the error and finishes.
	 */
	private void startChannelPlayback() {
		playbackStarted = true;
		updateChannelTitle();
		serverUrls = parseServerList(currentChannel.getServers());
		if (serverUrls == null || serverUrls.size() == 0) {
			try {
				showMessageAsync(
						getString(R.string.txt_error_channel),
						true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		} else {
			currentUrl = serverUrls.get(0);
			playCurrentUrl();
		}
	}

	private void loadChannelList() {
		// The channel list is fetched on the thread pool; the adapter and click listener are set
		// up in onResult on the UI thread.
		new ForegroundAsyncTask<Void, Void>(false, this) {

			@Override
			protected void onResult(Void result) {
				// A null list is replaced by an empty one, so the adapter and later index checks
				// always have a list.
				if (channels == null) {
					channels = new ArrayList<Channel>();
				}
				PlayerChannelAdapter adapter = new PlayerChannelAdapter(
						PlayerDefaultActivity.this, channels);
				channelListView.setAdapter(adapter);
				selectCurrentChannelInList();

				channelListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
								updateChannelListFocus();
								Channel channel = channels.get(position);
								// Channels with no server string are not played; the user only
								// gets a notice.
								if (channel == null || channel.getServers() == null
										|| channel.getServers().trim().isEmpty()) {
									showMessageDialog(getString(R.string.notification),
											getString(R.string.txt_channel_updating_data));
								} else {
									selectedChannelIndex = position;
									currentChannel = channel;
									loadingBar.setVisibility(View.VISIBLE);
									// A newly chosen channel always starts from its first server
									// with auto-resume enabled.
									serverIndex = 1;
									pausedByUser = false;
									startChannelPlayback();
									updateChannelListFocus();
									showLogo(currentChannel, null, 0);
								}
							}
						});
			}

			@Override
			protected Void runTask(Void... params) throws Exception {
				fetchChannelList();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Also assigns the field, so the list is visible to onResult and to key navigation.
	 */
	private ArrayList<Channel> fetchChannelList() {
		channels = AppController.getInstance().getChannels();
		return channels;
	}

	/**
	 * Advances to the next server and plays it. Returns true if a next entry existed. Past the
	 * last entry, serverIndex is reset to 0 so the recursive call bumps it to 1 and retries the
	 * first server; the result is then false.
	 */
	private boolean playNextServer(String prefix) {
		// Resolver callbacks keep arriving after the activity ends; they are ignored here.
		if (isFinishing() || isDestroyed()) {
			return false;
		}
		loadingBar.setVisibility(View.VISIBLE);
		++serverIndex;
		if (videoView != null) {
			// Callers include network callbacks, so the stop is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoView.stopPlayback();
					videoView.clearFocus();
				}
			});
		}

		if (serverUrls != null && serverUrls.size() >= serverIndex
				&& serverIndex > 0) {
			currentUrl = serverUrls.get(serverIndex - 1);
			// serverPopup is indexed from zero, one behind serverIndex.
			serverPopup.selectItemAt(serverIndex - 1);
			playCurrentUrl();
			updateChannelListFocus();
			return true;
		} else {
			serverIndex = 0;

			if (serverUrls != null && !serverUrls.isEmpty()) {
				playNextServer("");
			}
			updateChannelListFocus();
			return false;
		}
	}

	/**
	 * Decrypts the channel's server field, splits it on commas and builds both serverUrls and a
	 * fresh server popup. Returns null without touching serverUrls when the field is blank or
	 * decrypts to nothing; a channel switch stores the result in serverUrls, so no earlier
	 * channel's list stays.
	 */
	private ArrayList<String> parseServerList(String encryptedServers) {
		if (encryptedServers == null || encryptedServers.trim().isEmpty()) {
			return null;
		}

		String servers = CryptoUtils.decryptField(encryptedServers);
		if (servers == null || servers.trim().length() == 0) {
			return null;
		}

		String[] serverArr = servers.split(",");
		if (serverArr == null || serverArr.length == 0) {
			return null;
		}

		String url = "";
		String name = "";
		serverUrls = new ArrayList<String>();
		ArrayList<ServerItem> serverList = new ArrayList<ServerItem>();
		ServerItem item;
		String serverNameFormat = getString(R.string.server_name);

		for (int i = 0; i < serverArr.length; ++i) {
			url = serverArr[i].trim();
			// Entries shorter than 2 characters after trimming are dropped. For "a.m3u8, x,
			// b.m3u8" only the two URLs are kept, named with 1 and 2.
			if (url == null || url.length() < 2)
				continue;

			serverUrls.add(url);

			// Names are numbered by position among the kept entries, so they stay 1..n with no
			// gaps.
			name = String.format(Locale.ENGLISH, serverNameFormat,
					serverUrls.size());
			item = new ServerItem(name, url);
			serverList.add(item);
		}

		// The popup is recreated for every channel, so its listeners must be attached again below.
		serverPopup = new PopupMenuHelper(this, serverList);
		serverPopup.selectItemAt(serverIndex - 1);

		setupServerPopupListeners();
		return serverUrls;
	}

	private void setupPlayerListeners() {
		videoView.setOnPlayPauseListener(new CustomVideoView.OnPlayPauseListener() {
			@Override
			public void onPlay() {
				hidePauseAd();
				downloadRateText.setVisibility(View.GONE);
				bufferText.setVisibility(View.GONE);
				loadingBar.setVisibility(View.GONE);
			}

			@Override
			public void onPause() {
				if (!requiresLogin) {
					showPauseAd();
				}
			}
		});

		// pausedByUser becomes the opposite of the state before the toggle. Pausing sets it to true,
		// which keeps onInfo and onBufferingUpdate from restarting the video.
		playPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean playing = videoView.isPlaying();
				togglePlayPause();
				pausedByUser = !playing;
			}

		});

		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// While canSeek is false, any drag snaps back to 0.
				if (!canSeek) {
					progressSeekBar.setProgress(0);
				} else {
					// The periodic updater is stopped during the seek so it does not overwrite the
					// bar. startProgressUpdater restarts it afterwards.
					progressHandler.removeCallbacks(progressUpdater);
					int duration = videoView.getDuration();
					int time = calcBufferSize(seekBar.getProgress(), duration);
					videoView.seekTo(time);
					startProgressUpdater();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (!canSeek) {
					progressSeekBar.setProgress(0);
				} else {
					progressHandler.removeCallbacks(progressUpdater);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {

			}
		});
	}

	/**
	 * The button icon shows the action that the next press will perform.
	 */
	private void togglePlayPause() {
		if (videoView != null && playPauseButton != null) {
			if (videoView.isPlaying()) {
				videoView.pause();
				playPauseButton.setImageResource(R.drawable.mediacontroller_play);
			} else {
				videoView.start();
				playPauseButton.setImageResource(R.drawable.mediacontroller_pause);
			}
		}
	}

	/**
	 * Keeps remote-key focus on the channel list while it is shown, and drops it otherwise.
	 */
	private void updateChannelListFocus() {
		if (channelListLayout.getVisibility() == View.VISIBLE) {
			channelListLayout.requestFocus();
			channelListLayout.requestFocusFromTouch();
		} else {
			channelListLayout.clearFocus();
		}
	}

	private void initViews() {
		controllerLayout = findViewById(R.id.layoutMediaController);
		mediaControllerText = findViewById(R.id.textMediaName);
		currentTimeText = findViewById(R.id.textCurrentTime);
		totalTimeText = findViewById(R.id.textTotalTime);
		playPauseButton = findViewById(R.id.buttonPlayPause);
		progressSeekBar = findViewById(R.id.mediacontrollerSeekbar);
		videoView = findViewById(R.id.video_player);
		loadingBar = findViewById(R.id.progress_bar_player);
		downloadRateText = findViewById(R.id.textview_download_rate);
		bufferText = findViewById(R.id.textview_load_rate);
		serverButton = findViewById(R.id.textview_server);
		channelListLayout = findViewById(R.id.layoutChannelList);
		channelListView = findViewById(R.id.listChannel);
		setInfoView(findViewById(R.id.brightnessInfo));

		screenInfo = new ScreenSize(PlayerDefaultActivity.this);
		height = screenInfo.getHeight();
		width = screenInfo.getWidth();

		ViewGroup.LayoutParams lp = channelListLayout.getLayoutParams();
		// The channel list takes a third of the screen width, for example 640 px on a 1920 px
		// screen.
		lp.width = width / 3;
		channelListLayout.setLayoutParams(lp);
		AppController.getInstance().getSdkVersion();
		channelListView.setFastScrollEnabled(true);

		channelNumberText = findViewById(R.id.textSelectedChannel);
		channelNumberFadeOut = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		channelNumberFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A fade after typed digits tunes to the number. The fade after
				// playChannelByNumber shows the channel name only hides the text, because that
				// method clears the flag.
				if (playDigitOnFadeOut) {
					playChannelByNumber();
					updateChannelListFocus();
				} else {
					channelNumberText.setVisibility(View.GONE);
				}
			}
		});

		controllerFadeOut = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

		controllerFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The video view is resized after the controller is hidden, so the layout change
				// is applied again.
				if (controllerLayout != null)
					controllerLayout.setVisibility(View.GONE);

				enterFullScreen();
			}
		});

		scheduleControlsHide();
	}

	/**
	 * Tunes to the channel whose remote id is the typed number. The typed number is not a list
	 * position.
	 */
	private void playChannelByNumber() {
		try {
			// Empty input throws NumberFormatException, which is caught below. The input is only
			// cleared once the parse succeeds.
			int remoteId = Integer.parseInt(channelNumberInput);
			channelNumberInput = "";
			Channel channel = AppController.getInstance().getChannelById(remoteId);
			if (channel == null) {
				channelNumberText.setVisibility(View.GONE);
				showToast(R.string.msg_not_found_remoteId);
			} else {
				channelNumberText.setText(channel.getRemoteId() + ". " + channel.getName());
				channelNumberText.setVisibility(View.VISIBLE);
				// Makes the next fade hide this label instead of tuning again.
				playDigitOnFadeOut = false; // hide message
				scheduleChannelNumberHide();
				loadingBar.setVisibility(View.VISIBLE);
				serverIndex = 1;
				currentChannel = channel;
				pausedByUser = false;
				playbackStarted = true;
				updateChannelTitle();
				serverUrls = parseServerList(currentChannel.getServers());
				// Unlike startChannelPlayback, a channel with no servers here shows the error
				// without closing the player.
				if (serverUrls == null || serverUrls.size() == 0) {
					try {
						showMessageAsync(
								getString(R.string.txt_error_channel), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					currentUrl = serverUrls.get(0);
					playCurrentUrl();
					selectCurrentChannelInList();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	private void updateChannelTitle() {
		if (currentChannel != null && mediaControllerText != null) {
			// The channel name is wrapped in a font tag and rendered as HTML. setSelected starts
			// the marquee on the title.
			String text = getString(R.string.txt_watching_channel)
					+ " <font color=\"#FFD510\">" + currentChannel.getName()
					+ "</font>";
			mediaControllerText.setText(HtmlUtils.fromHtml(text));
			mediaControllerText.setSelected(true);
		}
	}

	private void setupServerButton() {
		serverButton.setOnClickListener(this);
		serverFadeOut = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

		serverFadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The server button stays visible while the server popup is open.
				if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
					serverButton.setVisibility(View.GONE);
				}
			}
		});

		scheduleServerHide();
	}

	private void loadIntentChannel() {
		// The channel arrives as a Parcelable extra named "channel". A missing extra only shows an
		// error.
		Bundle extras = getIntent().getExtras();
		categoryType = extras.getInt("category_type", 0);
		currentChannel = extras.getParcelable("channel");

		if (currentChannel == null) {
			try {
				showMessageAsync(
						getString(R.string.txt_msg_error_occurred),
						true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			updateChannelTitle();
			parseServerList(currentChannel.getServers());

			if (serverUrls == null || serverUrls.size() == 0) {
				try {
					showMessageAsync(
							getString(R.string.txt_error_channel), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			} else {
				currentUrl = serverUrls.get(0);

				// These services must exist before playCurrentUrl, since every resolver path uses
				// them.
				streamRequester = new PlainHttpService(this);
				httpClient = new AuthHttpService(this);
				playCurrentUrl();
			}
		}
	}

	/**
	 * Points the video view at currentUrl. The first entry in headers whose key is a prefix of the
	 * URL supplies a User-Agent header; list order decides ties.
	 */
	private void setVideoSource() {
		if (!isFinishing()) {
			Map<String, String> map = new HashMap<String, String>();
			boolean foundMatch = false;
			if (headers != null) {
				for (int i = 0; i < headers.size(); ++i) {
					Banner2 header = headers.get(i);
					if (currentUrl.indexOf(header.getKey()) == 0) {
						map.put("User-Agent", header.getValue());
						foundMatch = true;
						break;
					}
				}
			}
			Uri uri = Uri.parse(currentUrl);
			if (foundMatch) {
				videoView.setVideoURI(uri, map);
			} else {
				videoView.setVideoURI(uri);
			}

			videoView.requestFocus();
		}
	}

	/**
	 * First-time playback. It attaches the prepared, completion and error listeners. A blank URL
	 * skips straight to the next server.
	 */
	private void startPlayback() {
		if (currentUrl == null || currentUrl.trim().isEmpty()) {
			currentUrl = "";
			playNextServer("");
			return;
		}
		try {

			surfaceHolder = videoView.getHolder();
			// The surface format is set before the source so that prepare uses it.
			surfaceHolder.setFormat(PixelFormat.RGBX_8888);
			setVideoSource();

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {

					resizePlayerView(player);

					videoView.start();
					loadingBar.setVisibility(View.GONE);

					player.setDisplay(surfaceHolder);

					player.setScreenOnWhilePlaying(true);

					// The seek bar works in percent: max is 100, and the progress updater fills
					// it.
					totalTimeText.setText(""
							+ formatTime(player.getDuration()));
					progressSeekBar.setProgress(0);
					progressSeekBar.setMax(100);
					canSeek = player.getDuration() > 0;
					player.setOnBufferingUpdateListener(PlayerDefaultActivity.this);

					// Starts the 100 ms progress updater.
					startProgressUpdater();
					// This replaces any info listener on the player, so after prepare the loading
					// bar is simply hidden on every info event.
					player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer player, int what, int extra) {
							loadingBar.setVisibility(View.GONE);
							return true;
						}
					});

					enterFullScreen();
					controllerLayout.setVisibility(View.VISIBLE);
					scheduleControlsHide();
				}
			});
		} catch (NoClassDefFoundError err) {
			err.printStackTrace();
			playNextServer("");
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			playNextServer("");
			return;
		}

		// At the end of a stream the video pauses instead of moving to another server.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				try {
					if (videoView != null) videoView.pause();
					loadingBar.setVisibility(View.GONE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		videoView.setOnInfoListener(this);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				try {
					playNextServer("");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true marks the error as handled, so MediaPlayer does not also invoke
				// the completion listener.
				return true;
			}
		});
		playbackStarted = true;
	}

	/**
	 * Used once playbackStarted is set. It stops the current video and points the view at the new
	 * currentUrl, keeping the listeners attached by startPlayback.
	 */
	private void restartPlayback() {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView.clearFocus();
		}
		currentTimeText.setText(formatTime(0L));

		if (currentUrl == null || currentUrl.trim().isEmpty()) {
			currentUrl = "";
			playNextServer("");
		} else {
			setVideoSource();
			serverPopup.selectItemAt(serverIndex - 1);
		}
	}

	private void resizePlayerView(MediaPlayer player) {
		ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		videoView.setLayoutParams(layoutParams);
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		switch (what) {
			// Only a video that is actually playing is paused. The indicators are cleared so
			// onBufferingUpdate can refill them.
			case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
				if (videoView.isPlaying()) {
					videoView.pause();
					loadingBar.setVisibility(View.VISIBLE);
					downloadRateText.setText("");
					bufferText.setText("");
					downloadRateText.setVisibility(View.VISIBLE);
					bufferText.setVisibility(View.VISIBLE);
				}
				break;
			}
			case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
				// Resumes after buffering unless the user paused. If the restart fails, the next
				// server is tried.
				if (!pausedByUser) {
					hidePauseAd();
					if (!videoView.isPlaying()) {
						try {
							videoView.start();
						} catch (Exception e) {
							e.printStackTrace();
							playNextServer("");
						}
					}
				}
				loadingBar.setVisibility(View.GONE);
				downloadRateText.setVisibility(View.GONE);
				bufferText.setVisibility(View.GONE);
				break;
			}
			default: // do nothing
				break;
		}
		return true;
	}

	/**
	 * Below 15% the buffer indicators stay visible. From 15% on, the video is started on every
	 * update unless the user paused.
	 */
	public void onBufferingUpdate(MediaPlayer player, int percent) {
		bufferText.setText(percent + "%");
		if (percent < 15) {
			downloadRateText.setVisibility(View.VISIBLE);
			bufferText.setVisibility(View.VISIBLE);
		} else {
			loadingBar.setVisibility(View.GONE);
			if (!pausedByUser) {
				if (percent > bufferRateThreshold) {
					hidePauseAd();
				}
				try {
					videoView.start();
				} catch (Exception e) {
					e.printStackTrace();
					playNextServer("");
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Posts the message from a new thread back to the UI thread, so it is shown after the current
	 * UI work and can be called from any thread. The exit flag goes through to showNotificationDialog.
	 */
	synchronized private void showMessageAsync(final String message, final boolean exit) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNotificationDialog(message, exit);
					}
				});
			}
		});
		thread.start();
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
						// Picking a server keeps serverIndex one-based, so playNextServer
						// continues after the chosen entry.
						serverPopup.dismiss();
						updateChannelListFocus();
						pausedByUser = false;
						serverIndex = position + 1;

						serverPopup.selectItemAt(position);

						ServerItem item = null;

						try {
							item = (ServerItem) parent.getAdapter().getItem(
									position);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A row that cannot be read as a ServerItem only shows a toast; playback is
						// left untouched.
						if (item == null) {
							Toast.makeText(
									PlayerDefaultActivity.this,
									getString(R.string.txt_error_channel),
									Toast.LENGTH_LONG).show();
						} else {
							loadingBar.setVisibility(View.VISIBLE);
							currentUrl = item.getUrl();

							if (videoView != null) {
								// The old stream is stopped before the new entry is resolved.
								videoView.stopPlayback();
								videoView.clearFocus();
							}
							playCurrentUrl();

							updateChannelListFocus();
						}

					}
				});

		serverPopup.getPopupWindow().setOnDismissListener(
				new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						// The server button is hidden every time the popup closes, whatever closed
						// it.
						serverButton.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Fades out the server button 2.7 s after the last call. The previous timer is interrupted, so
	 * its sleep throws and only the newest timer fires. A fade in progress is also cancelled.
	 */
	private void scheduleServerHide() {
		if (serverHideThread != null) {
			serverHideThread.interrupt();
		}
		if (serverButton.getAnimation() != null) {
			serverButton.getAnimation().cancel();
			serverButton.clearAnimation();
		}

		serverHideThread = new Thread(
				new Runnable() {
					public void run() {
						try {
							Thread.sleep(2700L);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									serverButton.startAnimation(serverFadeOut);
								}
							});
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
		);
		serverHideThread.start();
	}

	/**
	 * Same timer scheme as scheduleServerHide, applied to the media controller.
	 */
	private void scheduleControlsHide() {
		if (controllerHideThread != null) {
			controllerHideThread.interrupt();
		}
		if (controllerLayout.getAnimation() != null) {
			controllerLayout.getAnimation().cancel();
			controllerLayout.clearAnimation();
		}

		controllerHideThread = new Thread(
				new Runnable() {
					public void run() {
						try {
							Thread.sleep(2700L);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									controllerLayout.startAnimation(controllerFadeOut);
								}
							});
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
		);
		controllerHideThread.start();
	}

	/**
	 * Resolves a configured category prefix. The text after the prefix is POSTed as "channel" to
	 * the prefix URL, and the decrypted response is handled by the prefix type.
	 */
	private void playFromSource(final CategoryPrefix prefix, final String channel) {
		RequestParams params = new RequestParams();
		params.put("channel", channel);

		httpClient.send(prefix.getUrl(), "POST", params,
				new AuthHttpService.ResponseCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
						playNextServer("");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String result) {
						if (result == null || result.isEmpty()) {
							playNextServer("");
							return;
						}

						if (prefix.isEncrypted()) {
							result = CryptoUtils.decryptField(result);
						}
						if (result == null) {
							playNextServer("");
							return;
						}

						result = result.trim();

						// Type 1: the response is another server entry and goes back through
						// playCurrentUrl, so it may itself carry a marker.
						if (prefix.getType() == 1) {
							try {
								currentUrl = result;
								playCurrentUrl();
							} catch (Exception e) {
								e.printStackTrace();
								playNextServer("");
							}
						} else if (prefix.getType() == 2) {
							try {
								JSONObject json = new JSONObject(result);
								String site = JsonParser.getStringOrNull(json,
										"url");
								String patternStr = JsonParser.getStringOrNull(
										json, "pattern");
								String ua = JsonParser.getStringOrNull(json,
										"user_agent");
								String method = JsonParser.getStringOrNull(json,
										"request_method");
								playFromRegexSite(prefix, site, patternStr, ua,
										method, null, channel);
							} catch (JSONException e) {
								e.printStackTrace();
								playNextServer("");
							} catch (Exception e) {
								e.printStackTrace();
								playNextServer("");
							}
						} else if (prefix.getType() == 3) {
							try {
								JSONObject json = new JSONObject(result);
								String site = JsonParser.getStringOrNull(json,
										"url");
								String siteType = JsonParser.getStringOrNull(json,
										"site_type");
								String ua = JsonParser.getStringOrNull(json,
										"user_agent");
								String method = JsonParser.getStringOrNull(json,
										"request_method");
								playFromRegexSite(prefix, site, null, ua, method,
										siteType, channel);
							} catch (JSONException e) {
								e.printStackTrace();
								playNextServer("");
							} catch (Exception e) {
								e.printStackTrace();
								playNextServer("");
							}
						} else if (prefix.getType() == 4) {
							playFromJsonConfig(result);
						} else {
							playNextServer("");
						}
					}

				});
	}

	/**
	 * Builds a request from a JSON description: url, method flag, optional form params, headers
	 * and a JSON body. The response goes to the resolver server with siteType and channel.
	 */
	private void playFromJsonConfig(String result) {
		try {
			JSONObject json = new JSONObject(result);

			String url = JsonParser.getStringOrNull(json, "url");

			if (url == null || url.trim().isEmpty()) {
				playNextServer("");
				return;
			}

			url = url.trim();

			boolean isPostMethod = JsonParser.getBooleanOrFalse(json,
					"isPostMethod");
			final String siteType = JsonParser.getStringOrNull(json, "siteType");
			final String channel = JsonParser.getStringOrNull(json, "channel");
			boolean isJsonPost = JsonParser.getBooleanOrFalse(json,
					"jsonPostType");
			String jsonPostData = JsonParser.getStringOrNull(json,
					"jsonPostData");
			// paramList and headerList are arrays of {key, value} objects. Either one may be
			// absent.
			JSONArray params = JsonParser.getArray(json, "paramList");
			JSONArray headers = JsonParser.getArray(json, "headerList");

			RequestParams remoteParams = null;
			ArrayList<Banner2> remoteHeaders = null;

			if (params != null) {
				remoteParams = new RequestParams();
				for (int j = 0; j < params.length(); ++j) {
					JSONObject obj = params.getJSONObject(j);
					remoteParams.put(JsonParser.getStringOrNull(obj, "key"),
							JsonParser.getStringOrNull(obj, "value"));
				}
			}

			if (headers != null) {
				remoteHeaders = new ArrayList<Banner2>();
				for (int j = 0; j < headers.length(); ++j) {
					JSONObject obj = headers.getJSONObject(j);
					String key = JsonParser.getStringOrNull(obj, "key");
					String value = JsonParser.getStringOrNull(obj, "value");
					remoteHeaders.add(new Banner2(key, value));
				}
			}

			if (proxyService == null) {
				proxyService = new HttpSender(this);
			}

			proxyService.send(isPostMethod, url, remoteParams, remoteHeaders,
					isJsonPost, jsonPostData, new StatusCallback() {
						@Override
						public void onFailure() {
							playNextServer("");
						}

						@Override
						public void onResult(boolean success, String result) {
							if (result == null || result.trim().isEmpty()) {
								playNextServer("");
								return;
							}
							resolveWithServer(result.trim(), siteType, channel);
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
			playNextServer("");
		}
	}

	/**
	 * Fetches site with the given method and user agent. For type 2 the stream URL is group 1 of
	 * patternStr; for type 3 the raw page goes to the resolver server.
	 */
	private void playFromRegexSite(final CategoryPrefix prefix, String site,
								   final String patternStr, String ua, String method, final String siteType,
								   final String channel) {
		streamRequester.send(site, method, null, ua,
				new AuthHttpService.ResponseCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										   String responseString, Throwable throwable) {
						playNextServer("");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										   String result) {
						if (result == null || result.isEmpty()) {
							playNextServer("");
							return;
						}
						if (prefix.getType() == 2) {
							Pattern pattern = null;
							Matcher matcher = null;
							try {
								// patternStr must contain at least one capture group, since group
								// 1 is read on a match.
								pattern = Pattern.compile(patternStr);
								matcher = pattern.matcher(result);
							} catch (Exception e) {
								e.printStackTrace();
								playNextServer("");
								return;
							}
							if (matcher.find()) {
								currentUrl = matcher.group(1);
								if (playbackStarted) {
									restartPlayback();
								} else {
									startPlayback();
								}
							} else {
								playNextServer("");
							}
						} else if (prefix.getType() == 3) {
							resolveWithServer(result, siteType, channel);
						} else {
							playNextServer("");
						}
					}

				});
	}

	/**
	 * Posts the fetched content with siteType and channel to the resolver URL from settings. The
	 * decrypted reply goes back through playCurrentUrl. Without a configured resolver URL, the
	 * next server is tried.
	 */
	private void resolveWithServer(String remoteResponse, String siteType,
								   String channel) {
		String url = AppController.getInstance().getSettingsStore().getServerUrl();

		if (url == null || url.isEmpty()) {
			playNextServer("");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("siteType", siteType);
		params.put("channel", channel);
		params.put("content", remoteResponse);

		httpClient.send(url, "POST", params,
				new AuthHttpService.ResponseCallback() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										   String responseBody) {
						if (responseBody == null || responseBody.isEmpty()) {
							playNextServer("");
							return;
						}
						try {
							currentUrl = CryptoUtils
									.decryptField(responseBody);
							playCurrentUrl();
						} catch (Exception e) {
							e.printStackTrace();
							playNextServer("");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										   String responseBody, Throwable error) {
						playNextServer("");
					}

				});
	}

	/**
	 * Fetches the page for channel with the stored user agent and extracts the stream URL.
	 */
	private void playFromHtmlSource(String channel) {
		final Credentials credentials = AppController.getInstance()
				.getCredentials();

		String url = AppController.getInstance().decodeText(
				"oRHdwVyMBViMGViMGd3d35Ca0Z3buxWauVmLj9WbuYnblIjRoRndf12bulGdvJnLwhGc")
				+ channel;

		streamRequester.send(url, "GET", null, credentials.getUserAgent(),
				new AuthHttpService.ResponseCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										   String responseString, Throwable throwable) {
						playNextServer("");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										   String result) {
						if (result == null || result.isEmpty()) {
							playNextServer("");
							return;
						}
						try {
							currentUrl = result;
							String[] mediaUrl;
							Pattern pattern = null;
							Matcher matcher = null;
							if (credentials.getPattern() == null
									|| credentials.getPattern().isEmpty()) {
								// Without a configured pattern, the URL is the text between the
								// first " src='" and the following quote. For "<video
								// src='h/a.m3u8'>" that gives "h/a.m3u8". A page without it throws
								// and falls to the next server.
								mediaUrl = currentUrl.split(" src='");
								mediaUrl = mediaUrl[1].split("'");
								currentUrl = mediaUrl[0];
							} else {
								pattern = Pattern.compile(credentials.getPattern());
								matcher = pattern.matcher(currentUrl);
								if (!matcher.find()) {
									playNextServer("");
									return;
								} else {
									currentUrl = matcher.group(1);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							playNextServer("");
							return;
						}

						if (playbackStarted) {
							restartPlayback();
						} else {
							startPlayback();
						}
					}

				});
	}

	/**
	 * Looks up a playlist group whose name equals channel, ignoring case, and plays its link on the
	 * thread pool.
	 */
	private void playFromLocalChannelData(final String channel) {
		serverTask = new ForegroundAsyncTask<Void, String>(false, this) {
			@Override
			protected void onResult(String s) {
				currentUrl = s;
				if (playbackStarted) {
					restartPlayback();
				} else {
					startPlayback();
				}
			}

			@Override
			protected String runTask(Void... strings) throws Exception {
				ArrayList<ChannelGroup> channels = AppController
						.getInstance().getPlaylist();
				ChannelGroup item = null;
				String url = "";
				if (channels != null) {
					for (int i = 0; i < channels.size(); ++i) {
						item = channels.get(i);
						if (item.getName().equalsIgnoreCase(channel)) {
							url = item.getUrl();
							break;
						}
					}
				}
				// A link shorter than 5 characters becomes "". startPlayback and restartPlayback
				// turn that into a move to the next server.
				if (url == null || url.trim().length() < 5) {
					return "";
				} else {
					return url;
				}
			}
		};
		serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void playTalkTv(String channel) {
		String url = AppController.getInstance().getSettingsStore().getTalkTvUrl();
		if (channel.isEmpty() || url == null || url.isEmpty()) {
			playNextServer("");
			return;
		}
		// The configured URL is a format string that receives the channel.
		url = String.format(Locale.ENGLISH, url, channel);

		streamRequester.send(url, "GET", null, null,
				new AuthHttpService.ResponseCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										   String responseString, Throwable throwable) {
						playNextServer("");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										   String result) {
						if (result == null || result.isEmpty()) {
							playNextServer("");
							return;
						}
						try {
							JSONObject json = new JSONObject(result);
							json = JsonParser.getObject(json, "video");
							if (json == null) {
								playNextServer("");
								return;
							}
							// A missing streamPath leaves currentUrl null, which the blank-URL
							// checks in startPlayback and restartPlayback send to the next server.
							currentUrl = JsonParser.getStringOrNull(json,
									"streamPath");
						} catch (JSONException e) {
							e.printStackTrace();
							playNextServer("");
							return;
						}

						if (playbackStarted) {
							restartPlayback();
						} else {
							startPlayback();
						}
					}

				});
	}

	/**
	 * The entry has the form "name&sv=N". N selects one of the comma-separated links of the
	 * settings channel with that name. For "abc&sv=2", the third link is used. A missing or
	 * non-numeric N means 0.
	 */
	private void playTv101(String channel) {
		if (channel == null || channel.trim().isEmpty()) {
			playNextServer("");
			return;
		}

		if (!channel.contains("&sv=")) {
			playNextServer("");
			return;
		}

		String[] parts = channel.split("&sv=");
		channel = parts[0];
		int server = 0;

		if (parts.length == 2) {
			try {
				server = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		ArrayList<Channel2> channels = AppController.getInstance()
				.getSettingsStore().getTv101Channels();

		if (channels == null || channels.size() == 0) {
			playNextServer("");
			return;
		}

		String url = null;
		Channel2 item;
		for (int i = 0; i < channels.size(); ++i) {
			item = channels.get(i);
			if (item.getName().equals(channel)) {
				url = item.getServers();
				break;
			}
		}

		if (url == null || url.isEmpty()) {
			playNextServer("");
			return;
		}

		url = url.trim();
		parts = url.split(",");

		if (server >= parts.length) {
			playNextServer("");
			return;
		}

		url = parts[server].trim();

		// Links not starting with "tv=" are played as they are. For "tv=" links, the remainder is
		// resolved through playFromFormPost.
		if (url.indexOf("tv=") != 0) {
			currentUrl = url;
			if (playbackStarted) {
				restartPlayback();
			} else {
				startPlayback();
			}
			return;
		}

		parts = url.split("tv=");

		if (parts.length < 2) {
			playNextServer("");
			return;
		}

		url = parts[1];

		playFromFormPost(url);
	}

	/**
	 * POSTs the featured list as form fields to a fixed address with param appended. The whole
	 * reply is the stream URL.
	 */
	private void playFromFormPost(String param) {
		if (param == null || param.isEmpty()) {
			playNextServer("");
			return;
		}

		String url = AppController.getInstance().decodeText(
				"==Aa0RHclMTQlIjRlIjRhBHcuEDMxYnbuM2btViMG92alIjR") + param;

		RequestParams params = new RequestParams();
		ArrayList<Banner2> fields = AppController.getInstance()
				.getTv101Params();

		// Null items are skipped; every other item becomes one form field.
		if (fields != null) {
			Banner2 item;
			for (int i = 0; i < fields.size(); ++i) {
				item = fields.get(i);
				if (item == null) {
					continue;
				}
				params.put(item.getKey(), item.getValue());
			}
		}

		streamRequester.addHeader("Content-Type",
				"application/x-www-form-urlencoded");

		streamRequester.send(url, "POST", params, null,
				new AuthHttpService.ResponseCallback() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										   String responseString, Throwable throwable) {
						playNextServer("");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										   String result) {
						if (result == null || result.isEmpty()) {
							playNextServer("");
							return;
						}

						currentUrl = result;

						if (playbackStarted) {
							restartPlayback();
						} else {
							startPlayback();
						}
					}

				});
	}

	private void playFptPlay(String channelId) {
		if (channelId == null || channelId.isEmpty()) {
			playNextServer("");
			return;
		}
		if (fptPlayClient == null) {
			fptPlayClient = new ApiClient(this);
		}

		fptPlayClient.requestData(
				1,
				channelId,
				new HttpCallback() {
					@Override
					public void onRequestFailed(Request request, IOException e) {
						playNextServer("");
					}

					@Override
					public void onResult(boolean success, String result) {
						if (!success || result == null || result.isEmpty()) {
							playNextServer("");
							return;
						}
						currentUrl = result;
						if (playbackStarted) {
							restartPlayback();
						} else {
							startPlayback();
						}
					}
				});
	}

	/**
	 * When the config is enabled and the client is not yet authorized, it logs in once. Success or
	 * failure, the link is requested afterwards.
	 */
	private void playFptPlay2(final String link) {
		ReplayInfo fptPlayConfig = AppController.getInstance().getSettingsStore().getFptPlayConfig();
		if (fptPlayConfig == null || !fptPlayConfig.isEnabled()) {
			playFptPlayDirect(link);
			return;
		}
		if (ApiClient2.authorized) {
			playFptPlayDirect(link);
		} else {
			new ApiClient2(PlayerDefaultActivity.this).login(
					new HttpCallback() {

						@Override
						public void onRequestFailed(Request request, IOException e) {
							playFptPlayDirect(link);
						}

						@Override
						public void onResult(boolean success, String result) {
							playFptPlayDirect(link);
						}

					});
		}
	}

	private void playFptPlayDirect(String channelId) {
		if (channelId == null || channelId.isEmpty()) {
			playNextServer("");
			return;
		}
		// The client is created once and reused, so cancelAllRequests can reach it.
		if (fptPlayClient2 == null) {
			fptPlayClient2 = new ApiClient2(this);
		}
		fptPlayClient2.sendRequest(1, channelId, new HttpCallback() {
			@Override
			public void onRequestFailed(Request request, IOException e) {
				playNextServer("");
			}

			@Override
			public void onResult(boolean success, String result) {
				if (!success || result == null || result.isEmpty()) {
					playNextServer("");
					return;
				}
				currentUrl = result;
				if (playbackStarted) {
					restartPlayback();
				} else {
					startPlayback();
				}
			}
		});
	}

	private void playVmt(String channelId) {
		if (channelId == null || channelId.isEmpty()) {
			playNextServer("");
			return;
		}
		final MediaLookup lookup = new MediaLookup(this);
		// Only the first lookup in this activity uses requestLink; every later one refetches.
		if (remoteRequested) {
			lookup.refreshLink(channelId, new ResultCallback() {
				public void onFailure() {
					playNextServer("");
				}

				public void onResult(boolean success, String result) {
					if (!success || result == null || result.isEmpty()) {
						playNextServer("");
						return;
					}
					currentUrl = result;
					if (playbackStarted) {
						restartPlayback();
					} else {
						startPlayback();
					}
				}
			});
		} else {
			remoteRequested = true;
			lookup.requestLink(channelId, new ResultCallback() {
				@Override
				public void onFailure() {
					playNextServer("");
				}

				@Override
				public void onResult(boolean success, String result) {
					if (!success || result == null || result.isEmpty()) {
						playNextServer("");
						return;
					}
					currentUrl = result;
					if (playbackStarted) {
						restartPlayback();
					} else {
						startPlayback();
					}
				}
			});
		}
	}

	/**
	 * Asks the configured endpoint for a page, a pattern and a user agent for channel. The reply
	 * is encrypted JSON; the result goes to playVipOrDirect.
	 */
	private void playHplus(final String channel) {
		GetLinkConfig config = AppController.getInstance()
				.getSettingsStore().getHplusConfig();

		if (config == null || config.getUrl() == null || config.getKey() == null
				|| config.getUrl().isEmpty() || config.getKey().isEmpty()) {
			playNextServer("");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("channel", channel);

		httpClient.post(config.getUrl(), params,
				new AuthHttpService.ResponseCallback() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										   String responseString) {
						if (responseString == null
								|| responseString.isEmpty()) {
							playNextServer("");
							return;
						}
						responseString = CryptoUtils
								.decryptField(responseString);
						try {
							JSONObject response = new JSONObject(
									responseString);
							String site = JsonParser.getStringOrNull(response,
									"url");
							String patternStr = JsonParser.getStringOrNull(
									response, "pattern");
							String ua = JsonParser.getStringOrNull(response,
									"user_agent");
							playVipOrDirect(channel, site, patternStr, ua);
						} catch (JSONException e) {
							e.printStackTrace();
							playNextServer("");
						} catch (Exception e) {
							e.printStackTrace();
							playNextServer("");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										   String responseString, Throwable error) {
						playNextServer("");
					}

				});
	}

	// Channels prefixed with "vip_" need a login before the page is fetched
	private void playVipOrDirect(String channel, final String site,
								 final String patternStr, final String ua) {
		if (vipAuth == null) {
			vipAuth = new LoginClient();
		}
		// Both a successful and a failed login continue to the page fetch.
		if (channel.indexOf("vip_") != 0) {
			fetchStreamPage(site, patternStr, ua);
		} else if (LoginClient.loggedIn) {
			fetchStreamPage(site, patternStr, ua);
		} else {
			vipAuth.setContext(this);
			vipAuth.login(new StatusCallback() {
				@Override
				public void onFailure() {
					fetchStreamPage(site, patternStr, ua);
				}

				@Override
				public void onResult(boolean success, String result) {
					fetchStreamPage(site, patternStr, ua);
				}
			});
		}
	}

	/**
	 * Fetches site on the thread pool, then posts group 1 of patternStr back to site to get the
	 * stream URL. Code 100 is the only reply treated as success.
	 */
	private void fetchStreamPage(final String site, final String patternStr,
								 final String ua) {
		streamTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
			@Override
			protected ServerResponse runTask(Void... params) throws Exception {
				// A new client is made for each fetch. requestVipStream reuses this one, so the
				// two requests share it.
				vipAuth = new LoginClient();
				return vipAuth.requestWithUserAgent(site, "GET", null, ua);
			}

			@Override
			protected void onResult(ServerResponse response) {
				if (response.getCode() != 100) {
					playNextServer("");
					return;
				}
				try {
					String content = response.getBody();
					Matcher matcher = Pattern.compile(patternStr).matcher(content);
					String link;
					if (matcher.find()) {
						link = matcher.group(1);
					} else {
						link = "";
					}
					if (link == null || link.isEmpty()) {
						playNextServer("");
					} else {
						requestVipStream(link, site, ua);
					}
				} catch (Exception e) {
					e.printStackTrace();
					playNextServer("");
				}
			}
		};
		streamTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void requestVipStream(final String link, final String site,
								  final String ua) {
		new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
			@Override
			protected ServerResponse runTask(Void... params) throws Exception {
				List<RequestParam> list = new ArrayList<RequestParam>();
				list.add(new RequestParam("url", link));
				list.add(new RequestParam("type", "1"));
				return vipAuth.requestWithUserAgent(site, "POST", list, ua);
			}

			@Override
			protected void onResult(ServerResponse response) {
				if (response.getCode() != 100) {
					playNextServer("");
					return;
				}
				try {
					String result = response.getBody();
					if (result == null || result.isEmpty()) {
						playNextServer("");
						return;
					}
					currentUrl = result;
					if (playbackStarted) {
						restartPlayback();
					} else {
						startPlayback();
					}
				} catch (Exception e) {
					e.printStackTrace();
					playNextServer("");
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * POSTs the id with fixed language, device and version fields and a fixed user agent. The
	 * stream URL is read from the JSON reply.
	 */
	private void playHplusId(final String id) {
		if (id == null || id.isEmpty()) {
			playNextServer("");
			return;
		}
		String url = AppController.getInstance().decodeText(
				"=gGd0BXJzEUJyYUJyYUYwlmLoBHb1NnLj9WbuYnblIjRkVGdhlGb");
		AsyncHttpService client = new AsyncHttpService(this);
		client.clientWithUserAgent("Apache-HttpClient/UNAVAILABLE (java 1.4)");
		RequestParams params = new RequestParams();
		params.put("lang_id", "2");
		params.put("id", id);
		params.put("device", "android");
		params.put("version", "1.4");

		client.post(url, params, new StatusCallback() {

			@Override
			public void onFailure() {
				playNextServer("");
			}

			@Override
			public void onResult(boolean success, String response) {
				if (response == null || response.isEmpty()) {
					playNextServer("");
					return;
				}
				try {
					JSONObject json = new JSONObject(response);
					currentUrl = JsonParser.getContentLink(json);
					if (playbackStarted) {
						restartPlayback();
					} else {
						startPlayback();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					playNextServer("");
				}
			}
		});
	}

	/**
	 * The entry has the form "id&cate=category". For "55&cate=3", the id is 55 and the category is
	 * 3. Without a category, "-10" is sent.
	 */
	private void playSctv(String channel) {
		if (channel == null || channel.isEmpty()) {
			playNextServer("");
			return;
		}

		if (!channel.contains("&cate=")) {
			playNextServer("");
			return;
		}

		String[] parts = channel.split("&cate=");
		String channelId = parts[0];
		String category = parts.length == 2 ? parts[1] : "-10";

		new ServiceConstants(this).requestStream(category, channelId, new JsonCallback() {
			@Override
			public void onError(VolleyError error) {
				playNextServer("");
			}

			@Override
			public void onResponse(JSONObject response) {
				playFromSctvResponse(response);
			}
		});
	}

	private void playFromSctvResponse(JSONObject json) {
		if (json == null) {
			playNextServer("");
			return;
		}

		JSONArray data = JsonParser.getArray(json, "data");
		if (data == null || data.length() == 0) {
			playNextServer("");
			return;
		}

		try {
			// Only the first element of "data" is used.
			String url = JsonParser.getStringOrNull(data.getJSONObject(0), "RESULT_URL");
			if (url == null || url.isEmpty()) {
				playNextServer("");
				return;
			}
			currentUrl = url;
			if (playbackStarted) {
				restartPlayback();
			} else {
				startPlayback();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			playNextServer("");
		}
	}

	private void playVtv(String channel) {
		if (channel == null || channel.isEmpty()) {
			playNextServer("");
			return;
		}

		String encoded = CryptoUtils.base64Encode(channel);
		String url = AppController.getInstance().decodeText(
				"==Aa0RHclMTQlIjRlIjRwxWY55ycvhWY0ZnL25WJyYUJzYkdlMDR") + encoded;
		AsyncHttpService client = new AsyncHttpService(this);
		client.clientWithDefaultAgent();

		client.get(url, new RequestParams(), new StatusCallback() {
			@Override
			public void onFailure() {
				playNextServer("");
			}

			@Override
			public void onResult(boolean success, String response) {
				if (response == null || response.isEmpty()) {
					playNextServer("");
					return;
				}
				Matcher matcher;
				try {
					matcher = Pattern.compile("&live=(.*?)&").matcher(response);
				} catch (Exception e) {
					e.printStackTrace();
					playNextServer("");
					return;
				}
				if (!matcher.find()) {
					playNextServer("");
					return;
				}
				String link = matcher.group(1);
				try {
					link = "http:" + URLDecoder.decode(link, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				currentUrl = link;
				if (playbackStarted) {
					restartPlayback();
				} else {
					startPlayback();
				}
			}
		});
	}

	/**
	 * Same login-once pattern as playFptPlay2. The login result is ignored.
	 */
	private void playVtvPlay(final String link) {
		if (vtvService == null) {
			vtvService = new AccountManager(this);
		}
		AppSettings config = AppController.getInstance().getSettingsStore().getVtvPlayConfig();
		if (config == null || !config.isEnabled()) {
			playVtvPlayDirect(link);
			return;
		}
		if (AccountManager.loggedIn) {
			playVtvPlayDirect(link);
		} else {
			vtvService.login(new StatusCallback() {
				@Override
				public void onFailure() {
					playVtvPlayDirect(link);
				}

				@Override
				public void onResult(boolean success, String result) {
					playVtvPlayDirect(link);
				}
			});
		}
	}

	private void playVtvPlayDirect(String linkId) {
		if (linkId == null || linkId.isEmpty()) {
			playNextServer("");
			return;
		}
		vtvService.fetchWithBasicAuth(linkId, new StatusCallback() {
			@Override
			public void onFailure() {
				playNextServer("");
			}

			@Override
			public void onResult(boolean success, String result) {
				if (!success || result == null || result.isEmpty()) {
					playNextServer("");
					return;
				}
				currentUrl = result;
				if (playbackStarted) {
					restartPlayback();
				} else {
					startPlayback();
				}
			}
		});
	}

	// The URL prefix decides how the real stream address is resolved
	private void playCurrentUrl() {
		try {
			// Anything still resolving for the previous entry is cancelled before a new one
			// starts.
			cancelAllRequests();
			// Configured category prefixes are checked before the built-in markers. A URL matching
			// none of them is played directly.
			CategoryPrefix prefix = AppController.getInstance().findPrefixEntry(currentUrl);
			if (prefix != null) {
				// split takes a regex and keeps only the text up to any second occurrence of the
				// marker. A marker with nothing after it leaves no element 1, and the exception
				// falls to the catch below.
				playFromSource(prefix, currentUrl.split(prefix.getPrefix())[1]);
			} else if (currentUrl.indexOf("vhtv1=") == 0) {
				playFromHtmlSource(currentUrl.split("vhtv1=")[1]);
			} else if (currentUrl.indexOf("htv1=") == 0) {
				playFromHtmlSource(currentUrl.split("htv1=")[1]);
			} else if (currentUrl.indexOf("vhtv2=") == 0) {
				playFromLocalChannelData(currentUrl.split("vhtv2=")[1].trim());
			} else if (currentUrl.indexOf("htv2=") == 0) {
				playFromLocalChannelData(currentUrl.split("htv2=")[1].trim());
			} else if (currentUrl.indexOf("talktv=") == 0) {
				playTalkTv(currentUrl.split("talktv=")[1].trim());
			} else if (currentUrl.indexOf("tv101=") == 0) {
				playTv101(currentUrl.split("tv101=")[1].trim());
			} else if (currentUrl.indexOf("fptplay=") == 0) {
				playFptPlay(currentUrl.split("fptplay=")[1].trim());
			} else if (currentUrl.indexOf("fptplay2=") == 0) {
				playFptPlay2(currentUrl.split("fptplay2=")[1].trim());
			} else if (currentUrl.indexOf("vmt=") == 0) {
				playVmt(currentUrl.split("vmt=")[1].trim());
			} else if (currentUrl.indexOf("hplus=") == 0) {
				playHplus(currentUrl.split("hplus=")[1].trim());
			} else if (currentUrl.indexOf("hplusid=") == 0) {
				playHplusId(currentUrl.split("hplusid=")[1].trim());
			} else if (currentUrl.indexOf("sctv=") == 0) {
				playSctv(currentUrl.split("sctv=")[1].trim());
			} else if (currentUrl.indexOf("vtv=") == 0) {
				playVtv(currentUrl.split("vtv=")[1].trim());
			} else if (currentUrl.indexOf("vtvplay=") == 0) {
				playVtvPlay(currentUrl.split("vtvplay=")[1].trim());
			} else if (playbackStarted) {
				restartPlayback();
			} else {
				startPlayback();
			}
		} catch (Exception e) {
			e.printStackTrace();
			playNextServer("");
		}
	}

	/**
	 * Moves one row in the channel list and tunes at once. "next" means the higher index. The
	 * selection never wraps at either end.
	 */
	private void navigateChannel(boolean next) {
		playDigitOnFadeOut = true;
		if (channels != null) {
			int length = channels.size();
			if (length == 0 || selectedChannelIndex >= length) return;

			if (next) {
				// --length turns the size into the last valid index.
				if (selectedChannelIndex == --length) return;
				++selectedChannelIndex;
			} else {
				if (selectedChannelIndex <= 0) return;
				--selectedChannelIndex;
			}

			selectChannelAtPosition();
		}
	}

	/**
	 * Replaces the typed number with the selected channel's remote id and tunes without waiting
	 * for the fade.
	 */
	private void selectChannelAtPosition() {
		channelListView.setSelection(selectedChannelIndex);
		Channel channel = channels.get(selectedChannelIndex);
		channelNumberInput = "";
		cancelChannelNumberHide();
		if (channelNumberInput.length() > 4) {
			channelNumberInput = "";
		}
		channelNumberInput += channel.getRemoteId();
		channelNumberText.setText(channelNumberInput);
		channelNumberText.setVisibility(View.VISIBLE);
		playChannelByNumber();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.textview_server:
				showServerPopup();
				break;
			default:
				// ignored
		}
	}

	@Override
	protected void handleRemoteCommand(String cmd) {
		super.handleRemoteCommand(cmd);
		switch (cmd) {
			case "LIST":
				// LIST on a visible list only refocuses it. Otherwise the controller is hidden and
				// the list is opened on the current channel.
				if (channelListLayout.getVisibility() == View.VISIBLE) {
					updateChannelListFocus();
				} else {
					if (controllerLayout != null
							&& controllerLayout.getVisibility() == View.VISIBLE) {
						controllerLayout.setVisibility(View.GONE);
						controllerLayout.clearFocus();
					}
					channelListLayout.setVisibility(View.VISIBLE);
					updateChannelListFocus();
					selectCurrentChannelInList();
					enterFullScreen();
				}
				break;
			case "0":
				appendChannelDigit("0");
				break;
			case "1":
				appendChannelDigit("1");
				break;
			case "2":
				appendChannelDigit("2");
				break;
			case "3":
				appendChannelDigit("3");
				break;
			case "4":
				appendChannelDigit("4");
				break;
			case "5":
				appendChannelDigit("5");
				break;
			case "6":
				appendChannelDigit("6");
				break;
			case "7":
				appendChannelDigit("7");
				break;
			case "8":
				appendChannelDigit("8");
				break;
			case "9":
				appendChannelDigit("9");
				break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean success = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// While the list is open, up and down scroll it through the default handling.
				// Otherwise up and down change the channel.
				if (channelListLayout.getVisibility() == View.VISIBLE) {
					success = super.onKeyUp(keyCode, event);
				} else {
					navigateChannel(true);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (channelListLayout.getVisibility() == View.VISIBLE) {
					success = super.onKeyUp(keyCode, event);
				} else {
					navigateChannel(false);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Enter opens the channel list unless the list or the server button is already
				// visible. In that case the key goes to the focused view.
				if (channelListLayout.getVisibility() == View.VISIBLE || serverButton.getVisibility() == View.VISIBLE) {
					updateChannelListFocus();
					success = super.onKeyUp(keyCode, event);
				} else {
					if (controllerLayout != null
							&& controllerLayout.getVisibility() == View.VISIBLE) {
						controllerLayout.setVisibility(View.GONE);
						controllerLayout.clearFocus();
					}
					channelListLayout.setVisibility(View.VISIBLE);
					updateChannelListFocus();
					selectCurrentChannelInList();
					enterFullScreen();
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				// MENU toggles the server popup. Closing it restarts the timer that hides the
				// button.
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
				updateChannelListFocus();
				break;

			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (controllerLayout != null) {
					controllerLayout.setVisibility(View.VISIBLE);
					togglePlayPause();
					scheduleControlsHide();
				} else {
					success = super.onKeyUp(keyCode, event);
				}
				break;

			case KeyEvent.KEYCODE_PAGE_UP:
				navigateChannel(true);
				break;

			case KeyEvent.KEYCODE_PAGE_DOWN:
				navigateChannel(false);
				break;

			case KeyEvent.KEYCODE_BACK:
				// BACK closes the list first, then the number overlay, and only then leaves the
				// player.
				if (channelListLayout.getVisibility() == View.VISIBLE) {
					channelListLayout.setVisibility(View.GONE);
				} else if (channelNumberText.getVisibility() == View.VISIBLE) {
					channelNumberText.setVisibility(View.GONE);
				} else {
					finish();
				}
				break;

			case KeyEvent.KEYCODE_0:
				appendChannelDigit("0");
				break;

			case KeyEvent.KEYCODE_1:
				appendChannelDigit("1");
				break;

			case KeyEvent.KEYCODE_2:
				appendChannelDigit("2");
				break;

			case KeyEvent.KEYCODE_3:
				appendChannelDigit("3");
				break;

			case KeyEvent.KEYCODE_4:
				appendChannelDigit("4");
				break;

			case KeyEvent.KEYCODE_5:
				appendChannelDigit("5");
				break;

			case KeyEvent.KEYCODE_6:
				appendChannelDigit("6");
				break;

			case KeyEvent.KEYCODE_7:
				appendChannelDigit("7");
				break;

			case KeyEvent.KEYCODE_8:
				appendChannelDigit("8");
				break;

			case KeyEvent.KEYCODE_9:
				appendChannelDigit("9");
				break;
			default:
				success = super.onKeyUp(keyCode, event);
		}
		return success;
	}

	/**
	 * Stops every pending resolver and background task. It is called before each playCurrentUrl
	 * and in finish.
	 */
	private void cancelAllRequests() {
		if (httpClient != null) {
			httpClient.cancelRequests();
		}

		if (streamRequester != null) {
			streamRequester.cancelRequests();
		}

		if (serverTask != null && !serverTask.isCancelled()) {
			serverTask.cancel(true);
		}

		if (fptPlayClient != null) {
			fptPlayClient.cancel();
		}

		if (fptPlayClient2 != null) {
			fptPlayClient2.cancel();
		}

		if (streamTask != null && !streamTask.isCancelled()) {
			// The stream task's client is disconnected before the task is cancelled.
			vipAuth.cancel();
			streamTask.cancel(true);
		}

		if (proxyService != null) {
			proxyService.cancel();
		}

		if (vtvService != null) {
			// The account used by playVtvPlay is logged out every time this runs.
			vtvService.logout();
		}
	}

	@Override
	public void finish() {

		// Errors here are swallowed so super.finish always runs.
		try {
			if (videoView != null) {
				videoView.stopPlayback();
				videoView.clearFocus();
			}

			cancelAllRequests();

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		progressHandler.removeCallbacks(progressUpdater);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {

		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				toggleControls();
				break;
		}
		return super.onTouchEvent(event);
	}

	private void toggleControls() {
		if (controllerLayout != null) {
			boolean visible = controllerLayout.getVisibility() == View.VISIBLE;
			// The server button is toggled when hidden controls meet a video that is not playing,
			// or when the controls are visible without the button.
			if (!visible && !videoView.isPlaying()
					|| visible && serverButton.getVisibility() != View.VISIBLE) {
				if (serverButton.getVisibility() != View.VISIBLE) {
					serverButton.setVisibility(View.VISIBLE);
					scheduleServerHide();
				} else {
					serverButton.setVisibility(View.GONE);
				}
			}
			if (visible) {
				controllerLayout.setVisibility(View.GONE);

				enterFullScreen();

				// The server button stays while its popup is open.
				if (serverPopup != null && !serverPopup.getPopupWindow().isShowing()) {
					serverButton.setVisibility(View.GONE);
					updateChannelListFocus();
				}
			} else {
				controllerLayout.setVisibility(View.VISIBLE);
				serverButton.setVisibility(View.VISIBLE);

				scheduleServerHide();
				scheduleControlsHide();
				updateChannelListFocus();
			}

		}
	}

	/**
	 * Digits accumulate up to five. A sixth digit starts a new number, so "12345" followed by 6
	 * gives "6". Every digit restarts the 1.5 s timer; when that fade ends, the number is tuned.
	 */
	private void appendChannelDigit(String digit) {
		playDigitOnFadeOut = true;
		cancelChannelNumberHide();
		if (channelNumberInput.length() > 4) {
			channelNumberInput = "";
		}
		channelNumberInput += digit;
		channelNumberText.setText(channelNumberInput);
		channelNumberText.setVisibility(View.VISIBLE);

		scheduleChannelNumberHide();
	}

	private void cancelChannelNumberHide() {
		if (digitHideThread != null) {
			digitHideThread.interrupt();
		}

		if (channelNumberText.getAnimation() != null) {
			channelNumberText.getAnimation().cancel();
			channelNumberText.clearAnimation();
		}
	}

	/**
	 * Callers cancel any previous timer first; this method does not interrupt it.
	 */
	private void scheduleChannelNumberHide() {
		digitHideThread = new Thread(
				new Runnable() {
					public void run() {
						try {
							// Interrupting during this sleep skips the fade, so only the last
							// digit's timer tunes.
							Thread.sleep(1500L);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									channelNumberText.startAnimation(channelNumberFadeOut);
								}
							});
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
				}
		);
		digitHideThread.start();
	}

	/**
	 * Matches by remote id, not by object, because the channel may come from the intent.
	 */
	private void selectCurrentChannelInList() {
		if (currentChannel == null || channels == null || channelListView == null
				|| channelListView.getAdapter() == null) {
			return;
		}
		for (int i = 0; i < channels.size(); ++i) {
			if (channels.get(i).getRemoteId() == currentChannel.getRemoteId()) {
				channelListView.setSelection(i);
				selectedChannelIndex = i;
				break;
			}
		}
	}

	/**
	 * Starts the progress updater after 100 ms. Seeking removes it first and then calls this
	 * again; onDestroy removes it.
	 */
	public void startProgressUpdater() {
		progressHandler.postDelayed(progressUpdater, 100);
	}

	private Runnable progressUpdater = new Runnable() {
		public void run() {
			long duration = videoView.getDuration();
			long currentPosition = videoView.getCurrentPosition();
			totalTimeText.setText("" + formatTime(duration));
			currentTimeText.setText("" + formatTime(currentPosition));
			// A zero duration keeps the bar at 0 instead of computing a percentage.
			if (duration == 0) {
				progressSeekBar.setProgress(0);
			} else {
				int percent = calcPercent(currentPosition, duration);
				progressSeekBar.setProgress(percent);
			}
			// Reschedules itself every 100 ms until removeCallbacks stops it.
			progressHandler.postDelayed(this, 100);
		}
	};
}
