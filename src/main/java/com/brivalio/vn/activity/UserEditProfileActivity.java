/*
 * Lets the logged-in user change their full name, phone and optionally password, then posts the
 * changes to the server. Without a session the screen closes at once. The password fields appear
 * only after tapping the change-password text, and that text's visibility then decides whether
 * passwords are checked, sent and saved. A success response updates the shared session user and
 * stored login, returns RESULT_OK and closes, and finish() also cancels any pending request.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.LoginUtils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEditProfileActivity extends BaseActivity implements View.OnClickListener {
	private Button updateButton, cancelButton;
	private EditText fullNameEdit, phoneEdit, oldPasswordEdit, passwordEdit, retypePasswordEdit;
	private TextView changePasswordText;
	/**
	 * One toast is reused and its text replaced for each validation error, so a new message takes
	 * over the shown one.
	 */
	private Toast inputToast;
	private AuthHttpService httpClient;
	/**
	 * Password loaded from local login storage, compared against the old-password field when
	 * changing the password.
	 */
	private String savedPassword;
	private ChannelProgram currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_edit_profile);
		currentUser = AppController.getInstance().getCurrentSession();
		if (currentUser == null) {
			finish();
		} else {
			initViews();
			showUserInfo();
			setClickListeners();
		}
	}

	private void initViews() {
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		updateButton = (Button) findViewById(R.id.button_register);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		fullNameEdit = (EditText) findViewById(R.id.edit_fullName);
		oldPasswordEdit = (EditText) findViewById(R.id.edit_old_password);
		phoneEdit = (EditText) findViewById(R.id.edit_phone);
		passwordEdit = (EditText) findViewById(R.id.edit_password);
		retypePasswordEdit = (EditText) findViewById(R.id.edit_retype_password);
		changePasswordText = (TextView) findViewById(R.id.text_change_password);

		inputToast = Toast.makeText(this, getString(R.string.txt_error_input_email), Toast.LENGTH_SHORT);
	}

	private void showUserInfo() {
		savedPassword = LoginUtils.loadPassword(this);
		// A stored "null" string is shown as an empty field, the same as a missing value.
		fullNameEdit.setText(currentUser.getFullName() == null || currentUser.getFullName().equals("null")
				? "" : currentUser.getFullName());
		phoneEdit.setText(currentUser.getPhone() == null || currentUser.getPhone().equals("null")
				? "" : currentUser.getPhone());
	}

	private void setClickListeners() {
		updateButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		changePasswordText.setOnClickListener(this);
	}

	/**
	 * Requires a trimmed full name of at least 5 characters and a phone of at least 10; a 9-digit
	 * phone stops with the phone error and focuses that field. When the password section is open
	 * it also checks the old password, a new password of at least 5 characters and a matching
	 * retype; otherwise an empty password is passed on.
	 */
	private void validateAndSubmit() {
		focusAndShowKeyboard(phoneEdit);
		String fullname = fullNameEdit.getText().toString().trim();
		if (fullname.length() < 5) {
			inputToast.setText(getString(R.string.txt_error_input_fullname));
			inputToast.show();
			fullNameEdit.requestFocus();
		} else {
			String phone = phoneEdit.getText().toString().trim();
			if (phone.length() < 10) {
				inputToast.setText(getString(R.string.txt_error_input_phone));
				inputToast.show();
				phoneEdit.requestFocus();
			} else {
				String password = "";
				// The change-password text becomes INVISIBLE when the password fields are opened,
				// so isShown() being false means the user asked to change the password.
				if (!changePasswordText.isShown()) {
					String oldPassword = oldPasswordEdit.getText().toString().trim();
					if (!oldPassword.equalsIgnoreCase(savedPassword)) {
						inputToast.setText(getString(R.string.txt_error_retype_old_password));
						inputToast.show();
						oldPasswordEdit.requestFocus();
						return;
					}
					password = passwordEdit.getText().toString().trim();
					if (password.length() < 5) {
						inputToast.setText(getString(R.string.txt_error_input_password));
						inputToast.show();
						passwordEdit.requestFocus();
						return;
					}
					String retypePassword = retypePasswordEdit.getText().toString().trim();
					if (!password.equals(retypePassword)) {
						inputToast.setText(getString(R.string.txt_error_retype_password));
						inputToast.show();
						retypePasswordEdit.requestFocus();
						return;
					}
					focusAndShowKeyboard(retypePasswordEdit);
				} else {
					focusAndShowKeyboard(phoneEdit);
				}
				if (!AppController.getInstance().isInternetAvailable()) {
					showNotificationDialog(getString(R.string.text_unavailable_network_finish), false);
				} else {
					sendProfileUpdate(fullname, phone, password);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void sendProfileUpdate(final String fullname, final String phone, final String password) {
		showLoading();
		String deviceSerial = AppController.getInstance().getDeviceImei(UserEditProfileActivity.this);
		httpClient = new AuthHttpService(this);
		RequestParams params = new RequestParams();
		params.put("id", "" + currentUser.getId());
		params.put("full_name", "" + fullname);
		params.put("phone", ""+phone);
		if (changePasswordText.getVisibility() != View.VISIBLE) {
			// The password is sent Base64-encoded only when the password section is open;
			// otherwise the field is left out.
			params.put("password", ""+ CryptoUtils.base64Encode(password));
		}
		params.put("device_serial_number", ""+deviceSerial);
		params.put("device_manufacturer", ""+ Build.MANUFACTURER);
		String endPoint = AppController.getInstance().buildApiUrl("==QdwRWY0VGUy9mZpxWZ");
		httpClient.post(endPoint, params, new AuthHttpService.ResponseCallback() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				hideLoading();
				// The failure dialog appends the HTTP status code, and an empty success body is
				// reported as (200).
				showNotificationDialog(getString(R.string.txt_not_connect_server)
						+" ("+statusCode+")", false);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				hideLoading();
				if (responseString == null || responseString.trim().isEmpty()) {
					showNotificationDialog(getString(R.string.txt_not_connect_server)
							+" (200)", false);
				} else {
					handleUpdateResponse(responseString, password, fullname, phone);
				}
			}
		});
	}
	/**
	 * Code 1 is success; a missing code reads as 0 and shows the server message instead.
	 */
	private void handleUpdateResponse(String response, String password, String fullname, String phone) {
		try {
			JSONObject json = new JSONObject(response);
			int code = JsonParser.getIntOrZero(json, "code");
			if (code != 1) {
				showNotificationDialog(JsonParser.getStringOrNull(json, "message"), false);
			} else {
				// update app controller users
				currentUser.setFullName(fullname);
				currentUser.setPhone(phone);
				// Writes the edited user back as the app's current session so other screens see
				// the new name and phone.
				AppController.getInstance().setCurrentSession(currentUser);
				// save new password
				if (!changePasswordText.isShown()) {
					// The saved login is updated only when a new password was entered, keeping the
					// stored password in step with the server.
					LoginUtils.saveLogin(this, currentUser.getEmail(), password);
				}
				setResult(RESULT_OK, new Intent());
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showNotificationDialog(getString(R.string.txt_msg_error_occurred), false);
		} catch (Exception e) {
			e.printStackTrace();
			showNotificationDialog(getString(R.string.txt_msg_error_occurred), false);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Pending requests are cancelled after closing; any exception there is logged and ignored.
		try {
			if (httpClient != null) {
				httpClient.cancelRequests();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.text_change_password: {
				// Opening the password section sets the trigger text INVISIBLE, which switches the
				// later visibility checks into password mode.
				oldPasswordEdit.setVisibility(View.VISIBLE);
				passwordEdit.setVisibility(View.VISIBLE);
				retypePasswordEdit.setVisibility(View.VISIBLE);
				changePasswordText.setVisibility(View.INVISIBLE);
				break;
			}
			case R.id.button_register: {
				validateAndSubmit();
				break;
			}
			case R.id.button_cancel: {
				// Cancel returns RESULT_CANCELED to the caller before closing.
				setResult(RESULT_CANCELED, new Intent());
				finish();
				break;
			}
		}
	}
}
