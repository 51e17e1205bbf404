/*
 * Settings screen that reads and writes the "prefs_setting" SharedPreferences file. onCreate loads
 * the three checkbox states, builds the player and open-mode choice dialogs, and then attaches
 * click handlers. Choosing a player stores an int type (1, 2 or 3) in preferences and in the
 * AppController settings store; choosing an open mode stores a boolean. Toggling the category
 * checkbox goes through a password flow: with no stored "password18" the user first sets one,
 * otherwise they must enter it, and only an accepted entry reaches toggleShowCategory. The
 * notification and auto-start checkboxes are written only in finish.
 */
package com.brivalio.vn.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity cài đặt
 */

public class SettingActivity extends BaseActivity {

    /**
     * The show-category box changes lasting state only through toggleShowCategory; the other two
     * are read back and saved when the screen finishes.
     */
    private CheckBox checkboxShowCategory, checkboxNotification, checkboxAutoStart;
    private TextView textSelectPlayer, textSelectAppMode;

    /**
     * Dialogs are kept in fields so the anonymous button listeners can dismiss them; the password
     * dialogs are built anew on each call.
     */
    private AlertDialog playerDialog;
    private AlertDialog appModeDialog;
    private AlertDialog passwordDialog;
    private AlertDialog currentPasswordDialog;
    private AlertDialog newPasswordDialog;
    private AlertDialog confirmPasswordDialog;
    private AlertDialog setupSuccessDialog;

    // Độ dài tối thiểu của mật khẩu.
    private int minPasswordLength = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();

        createPlayerDialog();
        createAppModeDialog();
        // initListeners attaches handlers to the views found in initViews, so it must run after
        // it.
        initListeners();
    }

    private void initViews() {
        // getSupportActionBar returns null when the theme has no action bar, and the up-button
        // setup is then skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        checkboxAutoStart = (CheckBox) findViewById(R.id.checkbox_auto_start);
        checkboxShowCategory = (CheckBox) findViewById(R.id.checkbox_show_category);
        textSelectPlayer = (TextView) findViewById(R.id.textSelectPlayer);
        textSelectAppMode = (TextView) findViewById(R.id.textSelectOpenAppMode);
        checkboxNotification = (CheckBox) findViewById(R.id.checkbox_enable_notification);
        // Defaults differ: category display starts off, while notification and auto-start start on
        // until finish first writes them.
        SharedPreferences preferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
        boolean isAlreadyShowCategory = preferences.getBoolean("is_showed_category_18", false);
        boolean isEnableNotification = preferences.getBoolean("enable_notification", true);
        boolean isEnableAutoStart = preferences.getBoolean("enable_auto_start", true);

        checkboxShowCategory.setChecked(isAlreadyShowCategory);
        checkboxNotification.setChecked(isEnableNotification);
        checkboxAutoStart.setChecked(isEnableAutoStart);
    }

    /**
     * Khởi tạo dialog lựa chọn player xem.
     */
    private void createPlayerDialog() {
        final List<String> items = new ArrayList<String>();
        items.add(getString(R.string.use_e_player));
        items.add(getString(R.string.use_v_player));
        items.add(getString(R.string.use_device_player));

        int playerType = getPlayerType();
        // Maps the stored type to a row in the list above. For example, type 2 preselects row 1,
        // and any value other than 1 or 2, such as 3 or an unexpected 0, preselects the
        // device-player row 2.
        int selectedIndex = playerType == 1 ? 0 : (playerType == 2 ? 1 : 2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_player);

        builder.setSingleChoiceItems(items.toArray(new String[items.size()]), selectedIndex,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The type is picked by comparing the tapped label with the string
                        // resources, not by index. A label matching neither of the first two maps
                        // to 3.
                        String itemName = items.get(which);
                        int playerType;
                        if (itemName.equals(getString(R.string.use_e_player))) {
                            playerType = 1;
                        } else if (itemName.equals(getString(R.string.use_v_player))) {
                            playerType = 2;
                        } else {
                            playerType = 3;
                        }
                        SharedPreferences preferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
                        Editor editor = preferences.edit();
                        // The value is saved to preferences with apply, which writes
                        // asynchronously, and is also passed to the AppController settings store.
                        editor.putInt("PLAYERTYPE", playerType);
                        editor.apply();
                        AppController.getInstance().getSettingsStore().setPlayerType(playerType);
                        // The choice takes effect on the first tap; there is no confirm button.
                        dialog.dismiss();
                    }
                });
        playerDialog = builder.create();
    }

    /**
     * Khởi tạo lựa chọn loại ứng dụng sẽ sử dụng
     */
    private void createAppModeDialog() {
        final List<String> items = new ArrayList<String>();
        items.add(getString(R.string.app_type));
        items.add(getString(R.string.tv_type));

        // Row 0 is the app type and row 1 the TV type, preselected from isOpenAppEnabled.
        int selectedIndex = (isOpenAppEnabled() ? 0 : 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_open_app_mode);

        builder.setSingleChoiceItems(items.toArray(new String[items.size()]), selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        String itemName = items.get(position);
                        // Only the app-type label yields true; any other row stores false.
                        boolean isOpenApp = itemName.equals(getString(R.string.app_type));
                        SharedPreferences preferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
                        Editor editor = preferences.edit();
                        editor.putBoolean("is_open_app_type", isOpenApp);
                        editor.apply();
                        dialogInterface.dismiss();
                        // After saving, a notification dialog shows the txt_show_category_msg
                        // text. Nothing in this handler reloads the screen.
                        showMessageDialog(getString(R.string.notification), getString(R.string.txt_show_category_msg));
                    }
                });
        appModeDialog = builder.create();
    }

    /**
     * Gán sự kiện click cho các view.
     */
    private void initListeners() {
        checkboxShowCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CompoundButton toggles itself before calling this listener, so this line puts
                // the box back to its old state. The visible state changes only when
                // toggleShowCategory inverts it after a password is accepted. If the dialog is
                // cancelled, the box stays as it was.
                checkboxShowCategory.setChecked(!checkboxShowCategory.isChecked());
                requestCategoryPassword();
            }
        });

        textSelectPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerDialog == null) {
                    createPlayerDialog();
                }
                playerDialog.show();
            }
        });

        textSelectAppMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appModeDialog == null) {
                    createAppModeDialog();
                }
                appModeDialog.show();
            }
        });
    }

    /**
     * Yêu cầu đặt mật khẩu (lần đầu) hoặc nhập mật khẩu trước khi đổi hiển thị danh mục.
     */
    private void requestCategoryPassword() {
        SharedPreferences preferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
        // A null value means no password has been set yet, so the else branch asks the user to
        // create one. Otherwise the stored value is checked in showConfirmPasswordDialog.
        final String passwordText = preferences.getString("password18", null);
        if (passwordText != null) {
            showConfirmPasswordDialog(passwordText);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.txt_enter_password_first_msg);
            final EditText inputLayout = new EditText(this);
            inputLayout.setTextColor(ContextCompat.getColor(this, R.color.red2));
            inputLayout.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(inputLayout);
            builder.setCancelable(true);
            // The empty builder handlers only make the buttons appear. The real confirm logic is
            // attached after show(), because getButton returns the button only once the dialog is
            // shown. A listener set directly on the button also keeps the dialog open on invalid
            // input.
            builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            passwordDialog = builder.create();
            passwordDialog.show();
            passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = inputLayout.getText().toString().trim();
                    // For example, "ab" fails: the dialog stays open, the keyboard is shown again
                    // and an error toast appears. "abc" passes, is saved as the password and
                    // applies the toggle straight away, so setting the first password also flips
                    // the checkbox.
                    if (password.length() < minPasswordLength) {
                        showKeyboard(SettingActivity.this, inputLayout);
                        showToast(R.string.txt_min_password_error);
                    } else {
                        passwordDialog.dismiss();
                        hideKeyboard(inputLayout);
                        showToast(R.string.txt_set_password_success);
                        SharedPreferences preferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
                        Editor editor = preferences.edit();
                        editor.putString("password18", password);
                        editor.apply();
                        // toggleShowCategory negates the checkbox state that the click listener
                        // restored.
                        toggleShowCategory();
                    }
                }
            });
        }
    }

    /**
     * Nhập mật khẩu hiện tại để thay đổi mật khẩu.
     */
    private void showChangePasswordDialog(final String password) {
        // Reached from the second button of the confirm dialog, which uses a builder listener and
        // so has already closed that dialog. This step checks the current password before
        // showNewPasswordDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle(R.string.txt_change_password);
        builder.setMessage(R.string.txt_enter_current_password);
        final EditText inputLayout = new EditText(this);
        inputLayout.setTextColor(ContextCompat.getColor(this, R.color.red2));
        inputLayout.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(inputLayout);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        currentPasswordDialog = builder.create();
        currentPasswordDialog.show();
        currentPasswordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String inputPassword = inputLayout.getText().toString().trim();
                        // The length check runs first, so a short entry gets the length error
                        // rather than the mismatch error. The match ignores case, so "Abc" matches
                        // a stored "abc".
                        if (inputPassword.length() < minPasswordLength) {
                            showKeyboard(SettingActivity.this, inputLayout);
                            showToast(R.string.txt_min_password_error);
                        } else if (!inputPassword.equalsIgnoreCase(password)) {
                            showKeyboard(SettingActivity.this, inputLayout);
                            showToast(R.string.txt_current_password_error);
                        } else {
                            currentPasswordDialog.dismiss();
                            // The stored password is left as it is until the new-password step
                            // saves one.
                            showNewPasswordDialog();
                        }
                    }
                });
    }

    /**
     * Nhập và lưu mật khẩu mới.
     */
    private void showNewPasswordDialog() {
        // Saves the new entry over "password18" under the same minimum-length rule. Unlike the
        // first-time flow, it does not call toggleShowCategory, so category display is left as it
        // was.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle(R.string.txt_change_password);
        builder.setMessage(R.string.txt_enter_new_password);
        final EditText inputLayout = new EditText(this);
        inputLayout.setTextColor(ContextCompat.getColor(this, R.color.red2));
        inputLayout.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(inputLayout);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        newPasswordDialog = builder.create();
        newPasswordDialog.show();

        newPasswordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String inputPassword = inputLayout.getText().toString().trim();
                        if (inputPassword.length() < minPasswordLength) {
                            showKeyboard(SettingActivity.this, inputLayout);
                            showToast(R.string.txt_min_password_error);
                        } else {
                            newPasswordDialog.dismiss();
                            SharedPreferences preferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
                            Editor editor = preferences.edit();
                            editor.putString("password18", inputPassword);
                            editor.apply();
                            showToast(R.string.txt_change_password_success);
                            hideKeyboard(inputLayout);
                        }
                    }
                });
    }

    /**
     * Hiển thị dialog lựa chọn xác nhận password.
     */
    private void showConfirmPasswordDialog(final String password) {
        // Checks an existing password: confirm compares the entry with the stored value passed in,
        // and the second button leads into the change-password chain instead of toggling.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setMessage(R.string.txt_enter_password_first_msg);
        final EditText inputLayout = new EditText(this);
        inputLayout.setTextColor(ContextCompat.getColor(this, R.color.red2));
        inputLayout.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(inputLayout);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // A builder listener, so tapping it closes this dialog before the change-password dialog
        // opens.
        builder.setPositiveButton(R.string.txt_change_password, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showChangePasswordDialog(password);
            }
        });
        confirmPasswordDialog = builder.create();
        confirmPasswordDialog.show();
        confirmPasswordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String inputPassword = inputLayout.getText().toString().trim();
                        if (inputPassword.length() < minPasswordLength) {
                            showKeyboard(SettingActivity.this, inputLayout);
                            showToast(R.string.txt_min_password_error);
                        } else if (!inputPassword.equalsIgnoreCase(password)) {
                            showKeyboard(SettingActivity.this, inputLayout);
                            showToast(R.string.txt_confirm_password_error);
                        } else {
                            // On a match the dialog closes and the toggle is applied. A mismatch
                            // keeps it open with an error toast.
                            confirmPasswordDialog.dismiss();
                            hideKeyboard(inputLayout);
                            toggleShowCategory();
                        }
                    }
                });
    }

    /**
     * Show dialog thành công khi đã đặt password.
     */
    private void showSetupSuccessDialog() {
        // Shown after every toggle, whether category display was turned on or off; its OK button
        // only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle(R.string.txt_setup_success);
        builder.setMessage(R.string.txt_show_category_msg);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        setupSuccessDialog = builder.create();
        setupSuccessDialog.show();
    }

    /**
     * Đảo trạng thái hiển thị danh mục và lưu lại.
     */
    private void toggleShowCategory() {
        SharedPreferences preferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
        // The click listener restored the checkbox to its state before the tap, so negating it
        // gives the state the user asked for. For example, a box unchecked before the tap yields
        // true, which is saved, set on the box and passed to AppController.setDataLoaded.
        boolean isAlreadyShowCategory = !checkboxShowCategory.isChecked();
        Editor editor = preferences.edit();
        editor.putBoolean("is_showed_category_18", isAlreadyShowCategory);
        checkboxShowCategory.setChecked(isAlreadyShowCategory);
        editor.apply();
        AppController.getInstance().setDataLoaded(isAlreadyShowCategory);

        showSetupSuccessDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow calls finish, which also saves the checkbox preferences. The event
                // still falls through to super, and super's result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The notification and auto-start states are saved only here, not on each click, so they
        // persist only when the screen is closed through finish. apply writes asynchronously after
        // super.finish.
        SharedPreferences preferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putBoolean("enable_notification", checkboxNotification.isChecked());
        editor.putBoolean("enable_auto_start", checkboxAutoStart.isChecked());
        editor.apply();
    }

}
