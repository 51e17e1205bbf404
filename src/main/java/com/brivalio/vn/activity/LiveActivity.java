/*
 * Shows a grid of live items taken from the list held by AppController, and reloads from the
 * server through AuthHttpService on request. A reload can come from a "refresh_live" broadcast,
 * the menu-key dialog, a tap on the empty text, the refresh prompt, or registering the receiver
 * while the settings flag asks for it. The loading flag allows one request at a time; each
 * callback clears it and calls bindLiveItems or showGridOrEmptyText to show either the grid or the
 * empty text. The receiver is registered in onCreate, removed in onPause, registered again in
 * onResume and unregistered in finish(). Tapping an item decrypts its link and opens a YouTube
 * screen or a live player.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.ItemLiveAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.ItemLive;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.ScreenSize;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveActivity extends BaseActivity {

	private GridView liveGrid;
	private TextView emptyText;
	private ProgressBar progressBar;

	private ArrayList<ItemLive> liveItems;
	private ItemLiveAdapter liveAdapter;

	/**
	 * Null whenever the receiver is not registered; onResume and onPause test it so registration
	 * is not repeated.
	 */
	private BroadcastReceiver refreshReceiver;

	private AuthHttpService apiClient;

	private Dialog refreshDialog;

	private int screenWidth;

	/**
	 * True from the moment a request is sent until one of its callbacks runs.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live);

		initViews();
		initRefreshDialog();
		bindLiveItems();
		initListeners();
		refreshBannerAds();
		registerRefreshReceiver();
		// If registerRefreshReceiver already started a load, this call is dropped by the loading flag.
		loadLiveItems();
	}

	@Override
	public void onResume() {
		// onPause nulls the receiver, so each resume after a pause registers it again.
		if (refreshReceiver == null) {
			registerRefreshReceiver();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (refreshReceiver != null) {
			try {
				this.unregisterReceiver(refreshReceiver);
				// Cleared only after a successful unregister; if unregistering throws, the field
				// stays set.
				refreshReceiver = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		super.onPause();
	}

	private void registerRefreshReceiver() {
		// Each call with this setting on starts a load, so every resume after a pause also
		// refreshes the list.
		if (AppController.getInstance().getSettingsStore().isRefreshLive()) {
			loadLiveItems();
		}

		if (refreshReceiver == null) {
			refreshReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equalsIgnoreCase("refresh_live")) {
						loadLiveItems();
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction("refresh_live");
			registerReceiver(refreshReceiver, filter);
		}
	}

	private void initViews() {
		liveGrid = (GridView) findViewById(R.id.gridContent);
		emptyText = (TextView) findViewById(R.id.text_no_event);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		liveGrid.setFastScrollEnabled(true);

		ScreenSize screenSize = new ScreenSize(this);
		screenWidth = screenSize.getWidth();
	}

	public void bindLiveItems() {
		// Reads the shared list each time. showGridOrEmptyText runs before the adapter is built,
		// so a null list is replaced by an empty one and the adapter never receives null.
		this.liveItems = AppController.getInstance().getLiveItems();
		showGridOrEmptyText();
		liveAdapter = new ItemLiveAdapter(this, liveItems);
		liveGrid.setAdapter(liveAdapter);
	}

	private void showGridOrEmptyText() {
		// Both branches hide the progress bar; the visible empty text is what the user taps to
		// retry.
		if (liveItems == null || liveItems.size() == 0) {
			liveItems = new ArrayList<ItemLive>();
			emptyText.setVisibility(View.VISIBLE);
			liveGrid.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.GONE);
			liveGrid.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	private void initListeners() {
		liveGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				setAdjustResize(LiveActivity.this);
				// Positions outside the current list are ignored.
				if (liveItems != null && position < liveItems.size() && position >= 0) {
					ItemLive fItem = liveItems.get(position);
					if (fItem == null || fItem.getLink() == null
							|| fItem.getLink().trim().isEmpty()) {
						// A missing or blank link leads to the prompt offering a reload, as does a
						// link that decryptField turns into null.
						showRefreshPrompt();
					} else {
						// Kiểm tra link có được mã hoá hay không?
						String link = CryptoUtils.decryptField(fItem.getLink());
						if (link == null) {
							showRefreshPrompt();
						} else {
							Bundle bundle = new Bundle();
							// Example: a decrypted link "ytb=abc" has "ytb=" at index 0, so the
							// YouTube screen opens. The value put under "video_link" is the item's
							// stored link.
							if (link.indexOf("ytb=") == 0) {
								bundle.putString("video_link",
										fItem.getLink());
								openScreenWithExtras(
										YoutubePlayerActivity.class, bundle);
							} else {
								bundle.putParcelable("live", fItem);
								bundle.putInt("category_type", 1);
								// Player type 1 opens the ExoPlayer screen; 2 and every other
								// value open LivePlayerActivity.
								int playerType = AppController.getInstance()
										.getSettingsStore().getPlayerType();
								if (playerType == 1) {
									openScreenWithExtras(
											LiveExoPlayerActivity.class, bundle);
								} else if (playerType == 2) {
									openScreenWithExtras(LivePlayerActivity.class, bundle);
								} else {
									openScreenWithExtras(LivePlayerActivity.class, bundle);
								}
							}
						}
					}
				}
			}
		});

		emptyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a connection the tap does nothing. If a load is already running,
				// loadLiveItems returns at once and the progress bar stays up until that load's
				// callback hides it.
				if (AppController.getInstance().isInternetAvailable()) {
					progressBar.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					loadLiveItems();
				}
			}
		});
	}

	protected void showRefreshPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.notification);
		builder.setMessage(R.string.txt_updating_data_tab_live);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.update,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadLiveItems();
					}
				});
		// The negative button only closes the dialog.
		builder.setNegativeButton(R.string.update_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	@SuppressLint("NewApi")
	private void loadLiveItems() {
		// A call made while a request is pending returns without doing anything.
		if (!loading) {
			if (!AppController.getInstance().isInternetAvailable()) {
				showMessageDialog(
						getString(R.string.notification),
						getString(R.string.txt_check_error_network));
			} else {
				loading = true;
				showLoading();
				// A new client is made for each load and stored so that finish() can cancel its
				// requests.
				apiClient = new AuthHttpService(this);
				String serviceUrl = AppController.getInstance().buildApiUrl(
						"==AbpZXZ");
				apiClient.post(serviceUrl, null,
						new AuthHttpService.ResponseCallback() {
							@Override
							public void onFailure(int statusCode, Header[] headers,
									String response, Throwable throwable) {
								// On failure the list already held is kept and shown again.
								hideLoading();
								loading = false;
								progressBar.setVisibility(View.GONE);
								// Shows the grid or the tappable empty text again for the list held.
								showGridOrEmptyText();
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers,
									String stringResponseWS) {
								hideLoading();
								loading = false;
								progressBar.setVisibility(View.GONE);

								if (stringResponseWS == null
										|| stringResponseWS.trim().isEmpty()) {
									// An empty body clears the shared list, so bindLiveItems reads
									// null and shows the empty text.
									AppController.getInstance().setLiveItems(
											null);
									bindLiveItems();
								} else {
									try {
										JSONObject jsonObject = new JSONObject(
												stringResponseWS);
										int code = JsonParser.getIntOrZero(
												jsonObject, "code");
										if (code == 1) {
											liveItems = JsonParser
													.parseLiveMatches(jsonObject);
											bindLiveItems();
										} else {
											// Any code other than 1 clears the shared list, the
											// same as an empty body.
											AppController
													.getInstance()
													.setLiveItems(
															null);
											bindLiveItems();
										}
									} catch (JSONException e) {
										// Parse errors leave the shared list unchanged and
										// redisplay the one held.
										e.printStackTrace();
										showGridOrEmptyText();
									} catch (Exception e) {
										e.printStackTrace();
										showGridOrEmptyText();
									}
								}
							}
						});
			}
		}
	}

	private void initRefreshDialog() {
		// A single-entry list. The click compares the chosen label with the refresh string, so
		// only that entry starts a load.
		final CharSequence[] items = { this.getString(R.string.refresh) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (items[which].toString().equals(
						LiveActivity.this.getString(R.string.refresh))) {
					loadLiveItems();
				}
			}
		});

		// Example: a screen width of 1080 gives a dialog 540 wide.
		refreshDialog = builder.create();
		// The width depends on screenWidth, so initViews must have run before this.
		refreshDialog.getWindow().setLayout(screenWidth / 2,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;
		switch (keyCode) {
		// The menu key opens the refresh dialog and reports the key as handled; other keys get the
		// default handling.
		case KeyEvent.KEYCODE_MENU:
			if (refreshDialog != null) {
				refreshDialog.show();
			}
			handled = true;
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public void finish() {
		// Cancels requests made through the most recent client. The receiver is then unregistered
		// if the field is still set.
		if (apiClient != null) {
			apiClient.cancelRequests();
		}
		if (refreshReceiver != null) {
			try {
				this.unregisterReceiver(refreshReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		super.finish();
	}
}
