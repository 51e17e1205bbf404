/*
 * Shows a top-up screen that combines a web page, loaded with device and session headers, and a
 * native card-recharge form. On creation the recharge-type spinner is filled, then a POST fetches
 * the carrier list and promotion text, which fill the carrier spinner and reveal the card form; an
 * empty list offers a retry or closes the screen. Submitting checks the network, carrier, card
 * number, serial, recharge type and login in that order before posting the card, and a success
 * response marks the result so finish() reports RESULT_OK to the caller. Each label mirrors its
 * spinner's selection, and tapping a label opens its spinner.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.PlaybackCallback;
import com.brivalio.vn.util.HtmlUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.model.ApiResult;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.model.Telco;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpClient;
import com.brivalio.vn.service.RequestParam;
import com.brivalio.vn.service.ServerResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupActivity extends BaseActivity {
	private Spinner telcoSpinner, rechargeTypeSpinner;
	private EditText cardSeriEdit, cardNumberEdit;
	private TextView promotionText, telcoLabel, rechargeTypeLabel;
	private Button rechargeButton;
	private LinearLayout cardInfoLayout;
	/**
	 * Each request creates a new task and overwrites the matching field.
	 */
	private ForegroundAsyncTask<Void, ServerResponse> rechargeTask, telcoTask;
	private HttpClient telcoService, rechargeService;
	/**
	 * Carrier list from the server with a prompt entry inserted at index 0 by showTelcos, so
	 * spinner positions map directly to list indices.
	 */
	private ArrayList<Telco> telcoList;
	/**
	 * The prompt entry has id "-1", which submitCard treats the same as no carrier chosen.
	 */
	private Telco selectedTelco;
	/**
	 * Order matches the recharge-type spinner positions; index 0 is the prompt text.
	 */
	private ArrayList<String> rechargeTypes;
	private WebView webView;
	private TextView errorText;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topup);
		initViews();
		initRechargeTypes();
		loadTelcos();
		initListeners();
	}

	private void initViews() {
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		telcoSpinner = (Spinner) findViewById(R.id.spinnerSelectTelco);
		rechargeTypeSpinner = (Spinner) findViewById(R.id.spinnerSelectRechargeType);
		cardNumberEdit = (EditText) findViewById(R.id.editCardNumber);
		cardSeriEdit = (EditText) findViewById(R.id.editCardSeri);
		rechargeButton = (Button) findViewById(R.id.buttonRecharge);
		promotionText = (TextView) findViewById(R.id.textPromotion);
		telcoLabel = (TextView) findViewById(R.id.textSelectTelco);
		rechargeTypeLabel = (TextView) findViewById(R.id.textSelectRechargeType);
		cardInfoLayout = (LinearLayout) findViewById(R.id.layoutCardInfo);
		webView = (WebView) findViewById(R.id.web_content);
		errorText = (TextView) findViewById(R.id.text_not_connect);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Tapping the error text reloads the page after a failed main-frame load.
		errorText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTopupPage();
			}
		});
		loadTopupPage();
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void loadTopupPage() {
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.GONE);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				errorText.setVisibility(View.GONE);
				focusAndShowKeyboard(telcoLabel);
			}
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// Failures of subresources such as images or scripts are ignored; only a failure
				// of the page itself swaps the web view for the error text.
				if (!request.isForMainFrame()) {
					return;
				}
				errorText.setText(R.string.txt_unavailable_network);
				errorText.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		});
		WebSettings ws = webView.getSettings();
		ws.setBuiltInZoomControls(false);
		ws.setJavaScriptEnabled(true);
		// Passing true also clears disk-cached files, so each load fetches the page fresh.
		webView.clearCache(true);
		final int versionCode = AppController.getInstance().getVersionCode(this);
		final String deviceName = AppController.getInstance().getDeviceModel();

		ws.setDomStorageEnabled(true);

		Map<String, String> headers = new HashMap<>();
		// The ""+ prefix turns a null value into the text "null" instead of putting null into the
		// header map.
		headers.put("Serial-Number", ""+AppController.getInstance().getDeviceImei(this));
		headers.put("Package-Name", ""+getPackageName());
		headers.put("Version-Code", ""+versionCode);
		headers.put("Device-Name", ""+deviceName);
		headers.put("Device-Id", ""+AppController.getInstance().getAndroidId());
		ChannelProgram user = AppController.getInstance().getCurrentSession();
		// Without a session only an empty user_email header is sent and user_id is left out.
		if (user == null) {
			headers.put("user_email", "");
		} else {
			headers.put("user_id", ""+user.getId());
			headers.put("user_email", ""+user.getEmail());
		}
		webView.loadUrl(AppController.getInstance().getSettingsStore().getTopupUrl(), headers);
		webView.requestFocus(View.FOCUS_DOWN);
	}

	private void loadTelcos() {
		checkNetworkAndLoadTelcos();
	}

	/**
	 * Without connectivity a notification dialog is shown and no request starts.
	 */
	private void checkNetworkAndLoadTelcos() {
		if (!AppController.getInstance().isInternetAvailable()) {
			showNotificationDialog(getString(R.string.txt_check_error_network), true);
		} else {
			requestTelcos();
		}
	}

	private void requestTelcos() {
		showLoading();
		// runTask posts to the carrier endpoint with an empty parameter list; onResult hides the
		// loading indicator and checks the response before parsing.
		telcoTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
			@Override
			protected ServerResponse runTask(Void... params) throws Exception {
				ArrayList<RequestParam> requestParams = new ArrayList<>();
				String endpoint = AppController.getInstance().buildApiUrl("0VGbj9GTpNHd");
				telcoService = new HttpClient(TopupActivity.this);
				return telcoService.request(endpoint, "POST", requestParams);
			}

			@Override
			protected void onResult(ServerResponse response) {
				hideLoading();
				// Only response code 100 goes on to read the body; any other code shows the
				// response's own message.
				if (response.getCode() != 100) {
					showMessageDialog(null, response.getMessage());
				} else {
					String result = response.getBody();
					if (result == null || result.trim().isEmpty()) {
						showMessageDialog(null, getString(R.string.msg_data_empty));
					} else {
						applyTelcoResponse(response);
					}
				}
			}
		};
		// Uses AsyncTask's shared thread pool instead of the serial default executor, so this
		// request is not queued behind other tasks.
		telcoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Expects a JSON body with "code", "message", "data" (carriers) and "info" (promotion); code 1
	 * is success, and a missing code reads as 0 through getIntOrZero and lands in the error
	 * branch.
	 */
	private void applyTelcoResponse(ServerResponse response) {
		try {
			JSONObject json = new JSONObject(response.getBody());
			int code = JsonParser.getIntOrZero(json, "code");
			if (code != 1) {
				showMessageDialog(null, JsonParser.getStringOrNull(json, "message"));
			} else {
				telcoList = JsonParser.parseTelcos(JsonParser.getStringOrNull(json, "data"));
				showTelcos();
				// parse promotion
				ApiResult promotion = JsonParser.parseMessageStatus(JsonParser.getStringOrNull(json, "info"));
				// The promotion is hidden when it fails to parse, is not successful or has no
				// message; otherwise its HTML message is shown with the reveal animation.
				if (promotion == null || !promotion.isSuccess() ||
						promotion.getMessage() == null || promotion.getMessage().isEmpty()) {
					promotionText.setVisibility(View.GONE);
				} else {
					promotionText.setText(HtmlUtils.fromHtml(promotion.getMessage()));
					showWithAnimation(promotionText);
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is reported to the user as empty data instead of being rethrown.
			e.printStackTrace();
			showMessageDialog(null, getString(R.string.msg_data_empty));
		}
	}

	private void showTelcos() {
		// An empty or missing list offers a retry, which reruns the network check and request, or
		// closes the screen on cancel.
		if (telcoList == null || telcoList.size() == 0) {
			showConfirmDialog(null, getString(R.string.msg_data_empty),
					getString(R.string.txt_tryagain), getString(R.string.cancel), false, new PlaybackCallback() {
				@Override
				public void onConfirm() {
					checkNetworkAndLoadTelcos();
				}

				@Override
				public void onCancel() {
					finish();
				}
			});
		} else {
			// The prompt entry shifts server entries by one: a server list [A, B] becomes [prompt,
			// A, B], and spinner position 2 then selects B.
			telcoList.add(0, new Telco("-1", getString(R.string.select_telco)));
			selectedTelco = telcoList.get(0);
			telcoLabel.setText(selectedTelco.getName());
			ArrayList<String> values = new ArrayList<>();
			for (int i = 0; i < telcoList.size(); i ++) {
				values.add(telcoList.get(i).getName());
			}
			setSpinnerItems(telcoSpinner, values);
			showWithAnimation(cardInfoLayout);
			focusAndShowKeyboard(telcoLabel);
		}
	}

	/**
	 * Copies the labels into an array and overrides getView so the collapsed spinner item uses the
	 * theme colour; dropdown rows keep the default layout.
	 */
	private void setSpinnerItems(Spinner spinner, ArrayList<String> values) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item,
				values.toArray(new String[values.size()])) {
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View view = super.getView(position, convertView, parent);
		        TextView textView = (TextView) view;
		        textView.setTextColor(ContextCompat.getColor(TopupActivity.this, R.color.color_dark_cerulean));
		        return view;
		    }
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	private void initRechargeTypes() {
		rechargeTypes = new ArrayList<>();
		// Position 0 is the prompt; positions 1 and 2 are VIP and donate, which submitCard later
		// matches by label text.
		rechargeTypes.add(getString(R.string.select_recharge_type));
		rechargeTypes.add(getString(R.string.recharge_vip));
		rechargeTypes.add(getString(R.string.recharge_donate));
		setSpinnerItems(rechargeTypeSpinner, rechargeTypes);
	}

	private void showWithAnimation(View view) {
		// Starts the animation just before making the view visible so it plays as the view
		// appears.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.show_layout);
		view.startAnimation(animation);
		view.setVisibility(View.VISIBLE);
	}

	private void initListeners() {
		rechargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitCard();
			}
		});
		telcoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes telcoList directly, relying on the spinner having been
				// built from that same list.
				selectedTelco = telcoList.get(position);
				telcoLabel.setText(selectedTelco.getName());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		telcoLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label acts as the visible control; tapping it opens the spinner's dropdown.
				telcoSpinner.performClick();
			}
		});
		rechargeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Copies the chosen label, which is what submitCard later reads to decide the
				// recharge type.
				rechargeTypeLabel.setText(rechargeTypes.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		rechargeTypeLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rechargeTypeSpinner.performClick();
			}
		});
		// Preselects position 1, the VIP entry, and the listener above then copies that label into
		// rechargeTypeLabel.
		rechargeTypeSpinner.setSelection(1);
	}

	/**
	 * Checks stop at the first failure with a toast and focus on the field to fix; only when every
	 * check passes is the card posted.
	 */
	private void submitCard() {
		if (!AppController.getInstance().isInternetAvailable()) {
			showMessageDialog(null, getString(R.string.txt_unavailable_network));
		} else {
			if (selectedTelco == null || selectedTelco.getId().equals("-1")) {
				cardSeriEdit.clearFocus();
				cardNumberEdit.clearFocus();
				showToast(R.string.select_telco);
				focusAndShowKeyboard(telcoLabel);
				return;
			}
			final String cardNumber = cardNumberEdit.getText().toString().trim();
			if (cardNumber.isEmpty()) {
				showToast(R.string.enter_card_number);
				focusAndShowKeyboard(cardNumberEdit);
				return;
			}
			final String cardSeri = cardSeriEdit.getText().toString().trim();
			if (cardSeri.isEmpty()) {
				showToast(R.string.enter_card_seri);
				focusAndShowKeyboard(cardSeriEdit);
				return;
			}
			// The recharge type is read from the label text, so it counts as unset exactly when
			// the label still shows the prompt string.
			if (rechargeTypeLabel.getText().toString().equals(getString(R.string.select_recharge_type))) {
				cardSeriEdit.clearFocus();
				cardNumberEdit.clearFocus();
				showToast(R.string.select_recharge_type);
				focusAndShowKeyboard(rechargeTypeLabel);
				return;
			}
			final ChannelProgram profile = AppController.getInstance().getCurrentSession();
			if (profile == null) {
				showToast(R.string.msg_require_login);
				return;
			}
			showLoading();
			rechargeTask = new ForegroundAsyncTask<Void, ServerResponse>(false, this) {
				@Override
				protected ServerResponse runTask(Void... voids) throws Exception {
					// Maps the label to the server's numeric type: VIP sends 2, donate sends 1,
					// anything else 0; a label equal to the donate string gives recharge_type "1".
					int rechargeType = 0;
					String typeString = rechargeTypeLabel.getText().toString();
					if (typeString.equals(getString(R.string.recharge_vip))) {
						rechargeType = 2;
					} else if (typeString.equals(getString(R.string.recharge_donate))) {
						rechargeType = 1;
					}
					List<RequestParam> params = new ArrayList<>();
					params.add(new RequestParam("telco_id", selectedTelco.getId()));
					params.add(new RequestParam("card_number", cardNumber));
					params.add(new RequestParam("card_seri", cardSeri));
					params.add(new RequestParam("recharge_type", ""+rechargeType));
					params.add(new RequestParam("email", profile.getEmail()));
					String endpoint = AppController.getInstance().buildApiUrl("09Gc1B3QhJHZ");
					rechargeService = new HttpClient(TopupActivity.this);
					return rechargeService.request(endpoint, "POST", params);
				}

				@Override
				protected void onResult(ServerResponse response) {
					hideLoading();
					if (response.getCode() != 100) {
						showMessageDialog(null, response.getMessage());
					} else {
						String result = response.getBody();
						if (result == null || result.trim().isEmpty()) {
							showMessageDialog(null, getString(R.string.msg_data_empty));
						} else {
							try {
								JSONObject json = new JSONObject(result);
								int code = JsonParser.getIntOrZero(json, "code");
								String message = JsonParser.getStringOrNull(json, "message");
								// The server message is shown for both success and failure codes.
								showMessageDialog(null, message);
								// reset data
								if (code == 1) {
									setResultOk(true);
									cardNumberEdit.setText("");
									cardSeriEdit.setText("");
								}
								focusAndShowKeyboard(cardNumberEdit);
							} catch (JSONException e) {
								e.printStackTrace();
								showMessageDialog(null, getString(R.string.msg_data_empty));
							} catch (Exception e) {
								e.printStackTrace();
								showMessageDialog(null, getString(R.string.msg_data_empty));
							}

						}
					}
				}
			};
			rechargeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Set after a successful recharge and read by finish(); stays false when none succeeded.
	 */
	private boolean hasResult = false;
	public void setResultOk(boolean result) {
		this.hasResult = result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// The back arrow closes through finish(), so a recorded result is still delivered.
				finish();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		// The caller gets RESULT_OK only after a successful recharge; otherwise no result is set
		// here.
		if (hasResult) {
			setResult(RESULT_OK, new Intent());
		}
		super.finish();
	}
}
