/*
 * Checks the two fields locally, then hands them to LoginService with a callback. Success is
 * judged by whether AppController now holds a session, not by the HTTP result alone. On failure a
 * dialog shows either the server's text or a connection message.
 */
package com.brivalio.vn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.service.LoginService;
import com.brivalio.vn.util.JsonParser;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Log in with email and password through LoginService, which sets the session and saves the login;
 * the screen then returns RESULT_OK to the home screen (request 101).
 */
public class UserLoginActivity extends BaseActivity {
	private EditText emailEdit, passwordEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);
		emailEdit = (EditText) findViewById(R.id.edit_email);
		passwordEdit = (EditText) findViewById(R.id.edit_password);
		Button loginButton = (Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * Both values are trimmed, so input of only spaces counts as empty. The email check runs
	 * first, so one tap shows at most one error, and a password under 5 characters is refused
	 * before any request is sent.
	 */
	private void login() {
		String email = emailEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		if (email.isEmpty()) {
			showToast(R.string.txt_error_input_email);
			focusAndShowKeyboard(emailEdit);
		} else if (password.length() < 5) {
			showToast(R.string.txt_error_input_password);
			focusAndShowKeyboard(passwordEdit);
		} else {
			showLoading();
			new LoginService(this, email, password, new AuthHttpService.ResponseCallback() {
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					hideLoading();
					// Status 108 shows the server's own text from responseString; any other status
					// shows the generic message with the code appended, for example "... (500)".
					showNotificationDialog(statusCode == 108 ? responseString
							: getString(R.string.txt_not_connect_server) + " (" + statusCode + ")", false);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					hideLoading();
					if (AppController.getInstance().getCurrentSession() != null) {
						setResult(RESULT_OK, new Intent());
						finish();
					} else {
						// A success response that left no session is parsed as JSON for a
						// "message" field. Text that fails to parse is logged, and the generic
						// connection message is shown instead.
						String message = null;
						try {
							message = JsonParser.getStringOrNull(new JSONObject(responseString), "message");
						} catch (Exception e) {
							e.printStackTrace();
						}
						showNotificationDialog(message != null ? message : getString(R.string.txt_not_connect_server), false);
					}
				}
			});
		}
	}
}
