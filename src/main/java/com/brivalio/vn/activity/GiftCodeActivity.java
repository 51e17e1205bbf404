/*
 * Redeems a gift code for the logged-in user. It checks connectivity, a non-empty code and a
 * session, then posts the code with the session email on a background task. The reply's message is
 * shown in a dialog. When the JSON code is 1, the OK button returns RESULT_OK and closes the
 * screen; otherwise it puts focus back on the input for another try. The home arrow in the action
 * bar also closes the screen.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.service.ForegroundAsyncTask;
import com.brivalio.vn.service.HttpClient;
import com.brivalio.vn.service.RequestParam;
import com.brivalio.vn.service.ServerResponse;
import com.brivalio.vn.util.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class GiftCodeActivity extends BaseActivity {

	private EditText codeInput;
	private Button confirmButton;

	private ForegroundAsyncTask<Void, ServerResponse> submitTask;
	private HttpClient requester;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_giftcode);

		refreshBannerAds();
		// initViews() must run before setConfirmListener(), because it looks up confirmButton,
		// which setConfirmListener() uses.
		initViews();
		setConfirmListener();
	}

	private void initViews() {
		// Relies on the theme supplying an action bar; the up arrow enabled here is handled in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		codeInput = (EditText) findViewById(R.id.editGiftCode);
		confirmButton = (Button) findViewById(R.id.buttonConfirm);
	}

	private void setConfirmListener() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitGiftCode();
			}
		});
	}

	private void submitGiftCode() {
		// Checks run in order: network, empty code, then session. So a logged-out user with an
		// empty field sees the empty-code message first.
		if (!AppController.getInstance().isInternetAvailable()) {
			showMessageDialog(null, getString(R.string.txt_unavailable_network));
		} else {
			final String code = codeInput.getText().toString().trim();
			if (code.isEmpty()) {
				showMessageDialog(null, getString(R.string.enter_giftcode_empty));
				focusAndShowKeyboard(codeInput);
			} else if (AppController.getInstance().getCurrentSession() == null) {
				showToast(R.string.msg_require_login);
			} else {
				showLoading();

				// The session is read on the UI thread before the task starts, and the background
				// request takes the email from this object.
				final ChannelProgram channelProgram = AppController
						.getInstance().getCurrentSession();
				submitTask = new ForegroundAsyncTask<Void, ServerResponse>(
						false, GiftCodeActivity.this) {

					@Override
					protected ServerResponse runTask(Void... params)
							throws Exception {
						List<RequestParam> requestParams = new ArrayList<RequestParam>();
						requestParams.add(new RequestParam("code", code));
						requestParams.add(new RequestParam("email",
								channelProgram.getEmail()));
						String serviceUrl = AppController.getInstance()
								.buildApiUrl("=cWamR3YvRWZ");
						requester = new HttpClient(GiftCodeActivity.this);
						return requester.request(serviceUrl, "POST", requestParams);
					}

					@Override
					protected void onResult(ServerResponse result) {
						hideLoading();
						// Any code other than 100 shows the message carried by the ServerResponse
						// itself.
						if (result.getCode() != 100) {
							showMessageDialog(null, result.getMessage());
						} else {
							final String stringResponse = result.getBody();
							if (stringResponse == null
									|| stringResponse.trim().isEmpty()) {
								showMessageDialog(null, getString(R.string.msg_data_empty));
							} else {
								try {
									JSONObject jsonObject = new JSONObject(
											stringResponse);
									// The dialog shows the server message whether or not code is
									// 1; only code decides what OK does.
									final int code = JsonParser.getIntOrZero(
											jsonObject, "code");
									String stringMsg = JsonParser
											.getStringOrNull(jsonObject,
													"message");
									final boolean success = code == 1;
									AlertDialog.Builder builder = new AlertDialog.Builder(
											GiftCodeActivity.this);
									builder.setTitle(R.string.notification);
									builder.setMessage(stringMsg);
									// A success dialog cannot be dismissed with Back, so the user
									// must press OK and the result reaches the caller. A failure
									// dialog can be dismissed.
									builder.setCancelable(!success);
									builder.setPositiveButton(
											R.string.txt_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (success) {
														// The empty intent only tells the calling screen
														// that redemption succeeded.
														setResult(RESULT_OK,
																new Intent());
														finish();
													} else {
														focusAndShowKeyboard(codeInput);
													}
												}
											});
									builder.create().show();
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
				submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// After finish(), the item is still passed on to super.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
