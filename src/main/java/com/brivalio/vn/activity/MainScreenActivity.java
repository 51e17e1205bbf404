/*
 * Acts as the home screen of a TV-style app. It shows a fixed grid of ten category tiles and sends
 * grid clicks and numbers typed on the remote to the matching category screen. A left sliding menu
 * offers account, top-up, update, sharing, feedback, settings and remote-control options. onCreate
 * runs a fixed sequence: views, then tiles, then listeners, auto-login, the sliding menu, the
 * package checks, the ads, and finally playlist, channel and push-token loading. Remote digits
 * pass through typedChannelNumber, a background hide thread and a fade-out animation, and the
 * animation's end handler performs the jump.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.MainCategoryAdapter;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.fcm.FcmRegistrar;
import com.brivalio.vn.model.Account;
import com.brivalio.vn.model.Category3;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.UpdateInfo;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.service.ChannelLoader;
import com.brivalio.vn.service.LoginService;
import com.brivalio.vn.service.PlaylistLoader;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.util.HtmlUtils;
import com.brivalio.vn.util.IntentHelper;
import com.brivalio.vn.util.ScreenSize;
import com.brivalio.vn.util.UpdateDownloader;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MainScreenActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in finish, so getInstance returns null both before the first
     * creation and after the screen finishes.
     */
    private static MainScreenActivity instance;

    /**
     * Grid of category tiles; it must be found in initViews before initCategories attaches
     * categoryAdapter to it.
     */
    private GridView gridView;

    /**
     * Overlay that echoes the typed digits; it is hidden only when fadeOutAnimation ends.
     */
    private TextView selectedChannelText;

    /**
     * Tile order gives each tile its remote number, which is position plus one. Typing 4 selects
     * index 3, which initCategories fills with id 4 (radio). The account tile, id 10, is retitled
     * in place by updateAccountMenuTitle.
     */
    private ArrayList<Category3> categories;

    /**
     * Adapter over the categories list itself, so a title changed in that list shows after
     * notifyDataSetChanged.
     */
    private MainCategoryAdapter categoryAdapter;

    /**
     * Sleeps 1.5 seconds before starting the fade; cancelPendingHide interrupts it when another
     * digit arrives, which restarts the wait.
     */
    private Thread hideThread;

    /**
     * Its end listener parses the typed digits and opens the chosen category.
     */
    private Animation fadeOutAnimation;

    /**
     * Null until initSlidingMenu runs; the menu button and the MENU key both check it before
     * toggling.
     */
    private SlidingMenu slidingMenu;
    /**
     * Assigned last among the menu setup steps that those toggle checks test, so a non-null value
     * means the menu layout has been inflated.
     */
    private TextView sendFeedbackText;

    private ImageButton menuButton;

    // Digits typed on the remote, used to jump to a category by its position
    private String typedChannelNumber = "";
    /**
     * Kept as fields so the BACK key can dismiss whichever ad dialog is showing before it acts on
     * the menu or the exit prompt.
     */
    private Dialog adsDialog;
    private AlertDialog adsWebDialog;

    public static MainScreenActivity getInstance() {
        return instance;
    }

    /**
     * The call order matters: initCategories needs gridView from initViews, and initListeners
     * reads categories, gridView and menuButton.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_screen);
        // Set before any loader runs, so code that reaches this screen through getInstance during
        // startup finds it.
        instance = this;

        initViews();
        initCategories();
        initListeners();

        // Logs in with the saved credentials; the result only changes the account tile title.
        autoLogin();

        initSlidingMenu();

        // At most one uninstall prompt appears here; it is cancelable and does not block the
        // screen.
        promptUninstallOldVersion();

        // Either shows a blocking dialog or, when no listed package is found, may open the default
        // channel straight away.
        checkAdRemoverApps();
        showMainScreenAds();

        // Exceptions from the loaders or from reading settings are printed and swallowed, so the
        // home screen still shows if loading fails.
        try {
            new PlaylistLoader().loadPlaylists(this);

            if (AppController.getInstance().getSettingsStore().isLoadChannelsEnabled())
                new ChannelLoader().loadChannels(this);

            registerPushToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has its own try block, so a registration failure is logged without affecting anything else.
     */
    private void registerPushToken() {
        try {
            new FcmRegistrar(this).register();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A stored id of -1 means no default channel. The player opens only when the channel is found
     * and its servers string is not blank. Player type 1 opens ExoPlayerActivity, type 2 opens
     * PlayerActivity, and any other value opens PlayerDefaultActivity; category_type is always 0
     * here.
     */
    private void openDefaultChannel() {
        int defaultChannelId = AppController.getInstance().getSettingsStore().getDefaultChannelId();
        if (defaultChannelId != -1) {
            Channel defaultChannel = AppController.getInstance().getChannelByCode(defaultChannelId);
            if (defaultChannel != null) {
                String url = defaultChannel.getServers();
                if (url != null && url.trim().length() != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("channel", defaultChannel);
                    bundle.putInt("category_type", 0);

                    int player = AppController.getInstance().getSettingsStore().getPlayerType();
                    if (player == 1) {
                        openScreenWithExtras(ExoPlayerActivity.class, bundle);
                    } else if (player == 2) {
                        openScreenWithExtras(PlayerActivity.class, bundle);
                    } else {
                        openScreenWithExtras(PlayerDefaultActivity.class, bundle);
                    }
                }
            }
        }
    }

    /**
     * Walks the configured package list and prompts only for the first installed one; the break
     * keeps dialogs from stacking. A null list does nothing.
     */
    private void promptUninstallOldVersion() {
        ArrayList<String> uninstallApps = AppController.getInstance().getUninstallApps();
        if (uninstallApps != null) {
            for (int i = 0; i < uninstallApps.size(); i++) {

                final String packageName = uninstallApps.get(i);
                final boolean installed = isPackageInstalled(this, packageName);
                if (installed) {
                    final Uri packageURI = Uri.parse("package:" + packageName);
                    showUninstallOldVersionDialog(packageURI);
                    break;
                }
            }
        }
    }

    /**
     * The negative button, labelled OK, launches the system uninstall screen for the package URI.
     * The positive "later" button just closes the dialog.
     */
    private void showUninstallOldVersionDialog(final Uri packageURI) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.msg_uninstall_old_version);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);
            }
        });

        builder.setPositiveButton(R.string.update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Returns on the first installed package, which also skips opening the default channel. With
     * no match, or with a null list, the default channel opens unless isOpenAppEnabled is true.
     */
    private void checkAdRemoverApps() {
        ArrayList<String> adRemoverApps = AppController.getInstance().getAdRemoverApps();
        if (adRemoverApps != null) {
            for (int i = 0; i < adRemoverApps.size(); i++) {

                final String packageName = adRemoverApps.get(i);
                final boolean installed = isPackageInstalled(this, packageName);
                if (installed) {
                    final Uri packageURI = Uri.parse("package:" + packageName);
                    showUninstallAdsDialog(packageURI);
                    return;
                }
            }
        }

        if (!isOpenAppEnabled()) {
            openDefaultChannel();
        }
    }

    /**
     * The dialog cannot be cancelled, and both buttons call finish, so the home screen closes
     * whichever one is chosen. Only OK also starts the uninstall screen.
     */
    private void showUninstallAdsDialog(final Uri packageURI) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.msg_uninstall_ads_app);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);
                finish();
            }
        });

        builder.setPositiveButton(R.string.update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Treats a successful getPackageInfo as installed and NameNotFoundException as absent; other
     * exceptions are not caught.
     */
    public boolean isPackageInstalled(Activity activity, String packagename) {

        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * The menu slides over the content from the left, and its width is half the screen width: a
     * 1920-pixel-wide screen gives a 960-pixel menu. All item click handlers are attached here,
     * after setMenu inflates the layout, because findViewById on the menu returns null before
     * that.
     */
    private void initSlidingMenu() {
        final ScreenSize screenSize = new ScreenSize(this);
        int width = screenSize.getWidth();

        slidingMenu = new SlidingMenu(this);

        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow_left);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_offset);
        slidingMenu.setBehindWidth(width / 2);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        slidingMenu.setMenu(R.layout.layout_mainscreen_menu_left);
        TextView shareText = (TextView) slidingMenu.findViewById(R.id.text_share);
        final TextView rechargeCardText = (TextView) slidingMenu.findViewById(R.id.textRechargeCard);
        final TextView giftCodeText = (TextView) slidingMenu.findViewById(R.id.textGiftCode);
        final CheckBox allowRemoteCheckBox = (CheckBox) slidingMenu.findViewById(R.id.checkboxAllowRemote);
        final TextView updateVoteText = (TextView) slidingMenu.findViewById(R.id.textview_update_vote);
        final TextView updateHistoryText = (TextView) slidingMenu.findViewById(R.id.textUpdateHistory);
        final TextView aboutText = (TextView) slidingMenu.findViewById(R.id.textview_about);

        TextView settingText = (TextView) slidingMenu.findViewById(R.id.text_setting);
        TextView recordGalleryText = (TextView) slidingMenu.findViewById(R.id.textRecordVideoGallery);
        sendFeedbackText = (TextView) slidingMenu.findViewById(R.id.textSendFeedback);
        sendFeedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sendFeedback();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.txt_msg_error_occurred);
                }
            }
        });

        // Reads allow_remote, defaulting to false, and pushes it into AppController at startup, so
        // the shared flag matches the checkbox before any click.
        SharedPreferences settingPreferences = getSharedPreferences("prefs_setting", MODE_PRIVATE);
        boolean allowRemote = settingPreferences.getBoolean("allow_remote", false);
        AppController.getInstance().setAllowRemote(allowRemote);
        allowRemoteCheckBox.setChecked(allowRemote);
        // Each click saves the new state with apply(), which writes asynchronously, updates
        // AppController, and then starts or stops remote control through the inherited methods.
        allowRemoteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = allowRemoteCheckBox.isChecked();
                allowRemoteCheckBox.setChecked(check);

                SharedPreferences settingPreferences = getSharedPreferences("prefs_setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = settingPreferences.edit();
                editor.putBoolean("allow_remote", check);
                editor.apply();
                AppController.getInstance().setAllowRemote(check);

                if (check) {
                    startRemoteControl();
                } else {
                    stopRemoteControl();
                }
            }
        });

        // Compares the installed version code with the offered one. If reading either value
        // throws, both stay 0, 0 >= 0 holds, and the "no update" toast shows. Installed 12 against
        // offered 13 continues: a non-blank URL is either downloaded in the app or opened
        // externally, depending on isDirectDownload.
        updateVoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                UpdateInfo updateInfo = AppController.getInstance().getUpdateInfo();
                if (updateInfo == null) {
                    showToast(R.string.msg_update_null);
                } else {
                    int oldVersionCode = 0;
                    int newVersionCode = 0;
                    try {
                        oldVersionCode = AppController.getInstance().getVersionCode(MainScreenActivity.this);
                        newVersionCode = updateInfo.getVersionCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (oldVersionCode >= newVersionCode) {
                        showToast(R.string.msg_update_null);
                    } else {
                        String updateUrl = updateInfo.getUrl();
                        if (updateUrl != null && !updateUrl.trim().trim().isEmpty()) {
                            if (updateInfo.isDirectDownload()) {
                                new UpdateDownloader(MainScreenActivity.this).downloadUpdate(updateUrl);
                            } else {
                                IntentHelper.openUrl(MainScreenActivity.this, updateUrl);
                            }
                        } else {
                            showToast(R.string.msg_update_null);
                        }
                    }
                }
            }
        });

        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAboutDialog();
                trackEvent("Action Left Menu", getString(R.string.about));
            }
        });

        updateHistoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateHistoryDialog();
                trackEvent("Action Left Menu", getString(R.string.update_history));
            }
        });

        // Without a session, the user is sent to login with request 101; otherwise top-up opens
        // with request 105. An OK result for 105 makes onActivityResult run autoLogin again.
        rechargeCardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().getCurrentSession() == null) {
                    showToast(R.string.msg_require_login);
                    openScreenForResult(UserLoginActivity.class, 101);
                } else {
                    openScreenForResult(TopupActivity.class, 105);
                }
                trackEvent("Action Left Menu", getString(R.string.recharge_card));
            }
        });

        // Follows the same session rule as top-up, using the same request codes.
        giftCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppController.getInstance().getCurrentSession() == null) {
                    showToast(R.string.msg_require_login);
                    openScreenForResult(UserLoginActivity.class, 101);
                } else {
                    openScreenForResult(GiftCodeActivity.class, 105);
                }
                trackEvent("Action Left Menu", getString(R.string.enter_giftcode));
            }
        });

        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or null share URL makes shareApp show an error toast instead of a
                // chooser.
                String playStoreUrl = AppController.getInstance().getSettingsStore().getShareUrl();
                shareApp(playStoreUrl);
                trackEvent("Action Left Menu", getString(R.string.share));
            }
        });

        settingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(SettingActivity.class);
                trackEvent("Action Left Menu", getString(R.string.setting));
            }
        });

        recordGalleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(RecordVideoGallery.class);
                trackEvent("Action Left Menu", getString(R.string.record_video_gallery));
            }
        });

        // Focus moves to the first menu item when the menu opens, so D-pad navigation starts
        // inside the menu; closing clears it.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                rechargeCardText.requestFocus();
                rechargeCardText.requestFocusFromTouch();
            }
        });

        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                rechargeCardText.clearFocus();
            }
        });
    }

    /**
     * Shows a bundled HTML asset inside a plain dialog; the OK button only closes it.
     */
    private void showAboutDialog() {
        WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/about.html");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(HtmlUtils.fromHtml("<b>" + getString(R.string.about) + "</b>"));
        builder.setView(webView);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Same as the about dialog, but loads the update history asset.
     */
    private void showUpdateHistoryDialog() {
        WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/update_history.html");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(HtmlUtils.fromHtml("<b>" + getString(R.string.update_history) + "</b>"));
        builder.setView(webView);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Needs a non-empty content string. Type 1 treats the content as an image URL, type 2 as HTML,
     * and any other type shows nothing.
     */
    private void showMainScreenAds() {
        final Account account = AppController.getInstance().getSettingsStore().getMainScreenAds();
        if (account != null) {
            final String content = account.getContent();
            if (content != null && !content.isEmpty()) {
                // Type 1 shows an image, type 2 shows HTML content
                if (account.getType() == 1) {
                    showAdsImageDialog(account);
                } else if (account.getType() == 2) {
                    showAdsWebDialog(account);
                }
            }
        }
    }

    /**
     * Transparent window with no title. Touching outside does not close it, but BACK does. Tapping
     * the image closes it and, if there is an action URL, opens it; a failure such as no app
     * handling the URL is only logged.
     */
    private void showAdsImageDialog(final Account account) {
        adsDialog = new Dialog(this);
        adsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        adsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        adsDialog.setCanceledOnTouchOutside(false);
        adsDialog.setCancelable(true);
        adsDialog.setContentView(R.layout.layout_ads_image);

        ImageView img = (ImageView) adsDialog.findViewById(R.id.image);
        ImageLoader.getInstance().displayImage(account.getContent(), img, AppController.getInstance().getPosterOptions());

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adsDialog.dismiss();
                String actionUrl = account.getActionUrl();
                if (actionUrl != null && !actionUrl.isEmpty()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        adsDialog.show();
    }

    /**
     * JavaScript is enabled for the ad HTML, which is loaded with no base URL. The dialog has no
     * buttons and is closed with BACK.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showAdsWebDialog(final Account account) {
        String content = account.getContent();

        WebView webview = new WebView(this);
        WebSettings settings = webview.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(webview);
        builder.setCancelable(true);

        adsWebDialog = builder.create();
        adsWebDialog.show();
    }

    /**
     * Sends the URL as plain text through the system chooser.
     */
    public void shareApp(String url) {
        if (url != null && !url.trim().isEmpty()) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(emailIntent, getString(R.string.select_share_app)));
        } else {
            showToast(R.string.select_share_invalid);
        }
    }

    /**
     * versionCode stays 1 if the package lookup fails. The body starts with blank lines so the
     * user can type above the device details block. message/rfc822 is the email MIME type, and the
     * recipient comes from settings.
     */
    private void sendFeedback() {
        String serialNumber = AppController.getInstance().getDeviceImei(this);
        int versionCode = 1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String extraText = "\n" +
                "\n------------------------------" +
                "\nDevice Name: " + AppController.getInstance().getDeviceModel() +
                "\nManufacturer: " + Build.MANUFACTURER +
                "\nSerial Number: " + serialNumber +
                "\nVersion Name: " + getString(R.string.version_name_feedback) +
                "\nSdk version: " + Build.VERSION.SDK_INT +
                "\nVersion Code: " + versionCode +
                "\n------------------------------";

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
        builder.setType("message/rfc822");
        builder.addEmailTo(AppController.getInstance().getSettingsStore().getFeedbackEmail());
        builder.setSubject("Góp ý cho ứng dụng: " + getString(R.string.app_name));
        builder.setChooserTitle("Chọn ứng dụng để gửi:");
        builder.setText(extraText);
        builder.startChooser();
    }


    /**
     * Binds the grid, digit overlay and menu button, and builds the fade-out animation that
     * commits a typed number.
     */
    private void initViews() {
        gridView = (GridView) findViewById(R.id.gridContent);
        selectedChannelText = (TextView) findViewById(R.id.textSelectedChannel);

        menuButton = (ImageButton) findViewById(R.id.buttonMenu);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Runs when the fade finishes, 1.5 seconds after the last digit plus the fade time,
            // and turns the typed digits into a 1-based tile position.
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // An empty buffer throws NumberFormatException, which is caught below, so a
                    // stray animation end does nothing.
                    int channelNumber = Integer.parseInt(typedChannelNumber);
                    // The buffer and overlay are reset before any jump, so the next digit starts a
                    // new number.
                    typedChannelNumber = "";
                    selectedChannelText.setVisibility(View.GONE);

                    // Zero is ignored, and the number is converted to a 0-based index. "12" with
                    // ten tiles gives index 11, which is not below 10, so nothing opens.
                    if (channelNumber > 0) {
                        channelNumber--;
                        if (categories == null || categories.size() == 0) return;

                        if (channelNumber < categories.size() && categoryAdapter != null) {
                            Category3 category = categories.get(channelNumber);
                            if (category != null) {
                                openCategory(category.getId());
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Ids 1 to 10 match the cases in openCategory, and their order sets each tile's remote number.
     */
    private void initCategories() {
        categories = new ArrayList<>();
        categories.add(new Category3(1, getString(R.string.television), R.drawable.img_tv));
        categories.add(new Category3(2, getString(R.string.live), R.drawable.img_live));

        categories.add(new Category3(3, getString(R.string.txt_entertainment_tv_show), R.drawable.img_tvshow));
        categories.add(new Category3(4, getString(R.string.radio), R.drawable.img_radio));
        categories.add(new Category3(5, getString(R.string.txt_entertainment_football_video), R.drawable.img_football_video));
        categories.add(new Category3(6, getString(R.string.txt_entertainment_film), R.drawable.img_cinema));
        categories.add(new Category3(7, getString(R.string.txt_entertainment_cartoon), R.drawable.img_cartoon));
        categories.add(new Category3(8, getString(R.string.txt_entertainment_replay), R.drawable.img_replay));

        categories.add(new Category3(9, getString(R.string.util), R.drawable.img_util));
        categories.add(new Category3(10, getString(R.string.login_upper), R.drawable.img_user));

        categoryAdapter = new MainCategoryAdapter(this, categories);
        gridView.setAdapter(categoryAdapter);
        gridView.setSelection(0);

        // Stores the inherited player type in settings, which openDefaultChannel later reads.
        AppController.getInstance().getSettingsStore().setPlayerType(getPlayerType());

        // A WebView is created only to read the device's default user agent, which is stored in
        // AppController.
        final WebView webview = new WebView(this);
        String webViewUserAgent = webview.getSettings().getUserAgentString();
        AppController.getInstance().setWebViewUserAgent(webViewUserAgent);
    }

    private void initListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is checked against the list size before the id is looked up.
                if (categories.size() > i) {
                    int key = categories.get(i).getId();
                    openCategory(key);
                }
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles only once the sliding menu has been fully set up.
                if (slidingMenu != null && sendFeedbackText != null) {
                    slidingMenu.toggle();
                }
            }
        });
    }

    /**
     * Informational dialog whose only button closes it.
     */
    private void showComingSoonDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification);
        builder.setMessage(R.string.comming_soon);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Sends a tile id to its screen and logs an analytics event. Ids 3, 5 and 7 share
     * BaseCategoryActivity and differ only in their extras and screen_horizontal flag. Ids with no
     * case do nothing.
     */
    private void openCategory(int categoryId) {
        final Bundle bundle = new Bundle();
        switch (categoryId) {
            case 1: {
                openScreen(TelevisionActivity.class);
                trackEvent("Action Category", getString(R.string.television));
                break;
            }
            case 2: {
                openScreen(LiveActivity.class);
                trackEvent("Action Category", getString(R.string.live));
                break;
            }

            case 3: {
                bundle.putBoolean("screen_horizontal", true);
                bundle.putString("url_category", "i9GeUZ3co92dDFGdld2bylHTpNHd");
                bundle.putString("url_list", "==gYvhHV2NHavdHTpNHd");
                openScreenWithExtras(BaseCategoryActivity.class, bundle);
                trackEvent("Action Category", getString(R.string.txt_entertainment_tv_show));
                break;

            }

            case 6: {
                openScreen(FilmActivity.class);
                trackEvent("Action Category", getString(R.string.txt_entertainment_film));
                break;
            }

            case 7: {
                bundle.putBoolean("screen_horizontal", false);
                bundle.putString("url_category", "==gYvh3QhJHdv9mbDFGdld2bylHTpNHd");
                bundle.putString("url_list", "=I2b4NUYyR3bv5GTpNHd");
                openScreenWithExtras(BaseCategoryActivity.class, bundle);
                trackEvent("Action Category", getString(R.string.txt_entertainment_cartoon));
                break;
            }

            case 5: {
                bundle.putBoolean("screen_horizontal", true);
                bundle.putString("url_category", "i9GeG92b0JWYsxmVpRWZvNUY0V2ZvJXe");
                bundle.putString("url_list", "=I2b4Z0bvRnYhxGbWlGZl9GTpNHd");
                openScreenWithExtras(BaseCategoryActivity.class, bundle);
                trackEvent("Action Category", getString(R.string.txt_entertainment_football_video));
                break;
            }

            case 8: {
                openScreen(ReplayActivity.class);
                trackEvent("Action Category", getString(R.string.txt_entertainment_replay));
                break;
            }

            case 4: {
                openScreen(RadioActivity.class);
                trackEvent("Action Category", getString(R.string.radio));
                break;
            }

            case 9: {
                openScreen(SiteActivity.class);
                trackEvent("Action Category", getString(R.string.util));
                break;
            }

            // Both branches use request 101, so returning with OK from either the login or the
            // user info screen refreshes the account tile title.
            case 10: {
                if (AppController.getInstance().getCurrentSession() == null) {
                    openScreenForResult(UserLoginActivity.class, 101);
                } else {
                    openScreenForResult(UserInfoActivity.class, 101);
                }
                trackEvent("Action Category", getString(R.string.account_upper));

                break;
            }

            case 11: {
                showComingSoonDialog();
                trackEvent("Action Category", getString(R.string.setting));
                break;
            }
        }
    }

    /**
     * The buffer holds at most three digits: with "123" already typed, a fourth key "4" resets it
     * to "4". Each digit cancels the pending hide and schedules a new one, so the number commits
     * 1.5 seconds after the last key.
     */
    private void onDigitEntered(String number) {
        cancelPendingHide();

        if (typedChannelNumber.length() > 2)
            typedChannelNumber = "";

        typedChannelNumber += number;

        selectedChannelText.setText(typedChannelNumber);
        selectedChannelText.setVisibility(View.VISIBLE);

        scheduleHideChannelNumber();
    }

    /**
     * Interrupting the sleeping thread sends it to its InterruptedException handler, so the old
     * fade never starts. A fade already running is cancelled and removed from the view.
     */
    private void cancelPendingHide() {
        if (hideThread != null) hideThread.interrupt();
        if (selectedChannelText.getAnimation() != null) {
            selectedChannelText.getAnimation().cancel();
            selectedChannelText.clearAnimation();
        }
    }

    /**
     * The sleep runs off the UI thread, and the animation is started back on the UI thread with
     * runOnUiThread, as view changes require.
     */
    private void scheduleHideChannelNumber() {
        hideThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectedChannelText.startAnimation(fadeOutAnimation);
                        }
                    });
                } catch (InterruptedException ex) {
                    ex.printStackTrace();

                }
            }
        });
        hideThread.start();
    }

    /**
     * Acts as a toggle: if the exit dialog is already showing, this call closes it. "Vote" opens
     * the update URL when one exists and otherwise finishes. "Exit" finishes, and "cancel" only
     * closes the dialog.
     */
    private void showExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.txt_exit_confirm_message);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.vote, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UpdateInfo updateInfo = AppController.getInstance().getUpdateInfo();
                    if (updateInfo == null) {
                        finish();
                    } else {
                        String updateUrl = updateInfo.getUrl();
                        if (updateUrl != null && !updateUrl.trim().trim().isEmpty()) {
                            IntentHelper.openUrl(MainScreenActivity.this, updateUrl);
                        } else {
                            finish();
                        }
                    }
                }
            });
            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            exitDialog = builder.create();
            exitDialog.show();
        }
    }

    /**
     * Shared with showExitDialog so that a second BACK press closes the dialog instead of opening
     * another.
     */
    private AlertDialog exitDialog;
    /**
     * Stops overlapping auto-login attempts; it is set before the request and cleared in
     * refreshLoginMenu from either callback.
     */
    private boolean loginRequested = false;

    /**
     * Runs only with internet and when both the saved email and password are non-empty. The
     * password is stored Base64-encoded and decoded before use. Success and failure both just
     * refresh the account tile title.
     */
    private void autoLogin() {
        if (!loginRequested && AppController.getInstance().isInternetAvailable()) {
            SharedPreferences loginSharedPreferences = getSharedPreferences("prefs_login", MODE_PRIVATE);
            final String username = loginSharedPreferences.getString("email", "");
            final String password = loginSharedPreferences.getString("password", "");
            if (!username.isEmpty() && !password.isEmpty()) {
                loginRequested = true;
                final String decodePass = CryptoUtils.base64Decode(password);

                new LoginService(this, username, decodePass, new AuthHttpService.ResponseCallback() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                        refreshLoginMenu();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {
                        refreshLoginMenu();
                    }
                });
            }
        }
    }

    /**
     * Clears the in-flight flag and labels the account tile login or account, depending on whether
     * AppController holds a session.
     */
    private void refreshLoginMenu() {
        loginRequested = false;
        if (AppController.getInstance().getCurrentSession() == null) {
            updateAccountMenuTitle(getString(R.string.login_upper));
        } else {
            updateAccountMenuTitle(getString(R.string.account_upper));
        }
    }

    /**
     * Digit keys feed the channel-number buffer, MENU toggles the menu, and BACK follows a
     * priority order. Any other key goes to the superclass, and every handled key returns true.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                onDigitEntered("0");
                break;

            case KeyEvent.KEYCODE_1:
                onDigitEntered("1");
                break;

            case KeyEvent.KEYCODE_2:
                onDigitEntered("2");
                break;

            case KeyEvent.KEYCODE_3:
                onDigitEntered("3");
                break;

            case KeyEvent.KEYCODE_4:
                onDigitEntered("4");
                break;

            case KeyEvent.KEYCODE_5:
                onDigitEntered("5");
                break;

            case KeyEvent.KEYCODE_6:
                onDigitEntered("6");
                break;

            case KeyEvent.KEYCODE_7:
                onDigitEntered("7");
                break;

            case KeyEvent.KEYCODE_8:
                onDigitEntered("8");
                break;

            case KeyEvent.KEYCODE_9:
                onDigitEntered("9");
                break;

            case KeyEvent.KEYCODE_MENU:
                if (slidingMenu != null && sendFeedbackText != null) {
                    slidingMenu.toggle();
                } else {
                    result = super.onKeyUp(keyCode, event);
                }
                break;

            // Handled in this order: image ad, web ad, open menu, and finally the exit dialog.
            // Each BACK press handles only the first item that applies.
            case KeyEvent.KEYCODE_BACK: {
                if (adsDialog != null && adsDialog.isShowing()) {
                    adsDialog.dismiss();
                } else if (adsWebDialog != null && adsWebDialog.isShowing()) {
                    adsWebDialog.dismiss();
                } else if (slidingMenu != null && slidingMenu.isMenuShowing()) {
                    slidingMenu.toggle();
                } else {
                    showExitDialog();
                }
                break;
            }

            default: {
                result = super.onKeyUp(keyCode, event);
            }
        }
        return result;
    }

    /**
     * Only RESULT_OK results are used. Request 101 updates the account tile title from the current
     * session. Request 105 runs autoLogin again, which logs in afresh with the saved credentials.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 101) {
                if (AppController.getInstance().getCurrentSession() == null) {
                    updateAccountMenuTitle(getString(R.string.login_upper));
                } else {
                    updateAccountMenuTitle(getString(R.string.account_upper));
                }
            } else if (requestCode == 105) {
                autoLogin();
            }
        }
    }

    /**
     * Looks for the tile with id 10 rather than using its position, renames it, and redraws the
     * grid through the adapter.
     */
    private void updateAccountMenuTitle(String text) {
        if (categories == null) return;

        for (int i = 0; i < categories.size(); i++) {
            Category3 category = categories.get(i);
            if (category.getId() == 10) {
                category.setTitle(text);
                if (categoryAdapter != null)
                    categoryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Leaving this screen clears the static instance, the current session and the cookie manager,
     * so later screens see no login until auto-login runs again.
     */
    @Override
    public void finish() {
        instance = null;
        AppController.getInstance().setCurrentSession(null);
        AppController.getInstance().setAppCookieManager(null);
        super.finish();
    }
}
