/*
 * Shows the current session's account fields, reading them in onResume rather than onCreate so
 * that coming back from the edit screen shows fresh values; with no session the screen closes
 * itself.
 */
package com.brivalio.vn.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.ChannelProgram;

/**
 * The logged-in account: name, email, phone, VIP state and end date. Edit profile opens
 * UserEditProfileActivity; its changes show on return.
 */
public class UserInfoActivity extends BaseActivity {
	private TextView fullNameText, emailText, phoneText, vipText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		fullNameText = (TextView) findViewById(R.id.text_fullName);
		emailText = (TextView) findViewById(R.id.text_email);
		phoneText = (TextView) findViewById(R.id.text_phone);
		vipText = (TextView) findViewById(R.id.text_vip);
		Button editButton = (Button) findViewById(R.id.button_edit_profile);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openScreen(UserEditProfileActivity.class);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The session is read again on every resume. A null session finishes the screen before any
		// text view is touched.
		ChannelProgram user = AppController.getInstance().getCurrentSession();
		if (user == null) {
			finish();
			return;
		}
		fullNameText.setText(user.getFullName());
		emailText.setText(user.getEmail());
		phoneText.setText(user.getPhone());
		// VIP accounts get two lines, the VIP label and then the end date formatted into the
		// end_vip_date string; other accounts get only the normal_account label.
		vipText.setText(user.isVipUser() ? getString(R.string.vip_account) + "\n"
				+ getString(R.string.end_vip_date, user.getEndVipDate()) : getString(R.string.normal_account));
	}
}
