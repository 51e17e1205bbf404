package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.PlaybackCallback;
import com.brivalio.vn.model.Category2;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.remote.BroadcastAnnouncer;
import com.brivalio.vn.service.AuthHttpService;
import com.brivalio.vn.widget.PageWebViewClient;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

@SuppressLint("NewApi") public class BaseActivity extends AppCompatActivity {
    // Held only by this app (signature level): the remote and finish receivers take no other app's broadcast
    private static final String RECEIVER_PERMISSION = "com.brivalio.vn.permission.RECEIVER";
    protected BroadcastReceiver remoteReceiver;
    private static ArrayList<Integer> allowedKeyCodes;
    private static int savedVolume = 0;
    private BroadcastAnnouncer remoteAnnouncer;
    private AlertDialog alertDialog;
    private InterstitialAd interstitialAd;
    private StartAppAd startAppAd;
    private Dialog progressDialog;
    protected BroadcastReceiver finishReceiver;
    private long lastAdTime;

    private void checkAppController() {
        AppController appController = (AppController) getApplication();
        if (appController == null) {
        }
    }

    private void placeholder() {

    }

    protected void trackEvent(String category, String label) {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getClass().getCanonicalName().equals(MainScreenActivity.class.getCanonicalName())) {
    		SharedPreferences sharedPreferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
    		boolean allowRemoteControl = sharedPreferences.getBoolean("allow_remote", false);
    		AppController.getInstance().setAllowRemote(allowRemoteControl);
        }

        lastAdTime = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();
        initStartAppAd();
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        startRemoteControl();

        registerFinishReceiver();
        setupWebView();
        initAllowedKeyCodes();
        initInterstitialAd();

        checkAppController();
        placeholder();
    }

    public void openScreen(Class<?> toClass) {
        Intent intent = new Intent(BaseActivity.this, toClass);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void openScreenWithExtras(Class<?> toClass, Bundle extras) {
        Intent intent = new Intent(BaseActivity.this, toClass);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void openScreenForResult(Class<?> toClass, Bundle extras, int requestCode) {
        Intent intent = new Intent(BaseActivity.this, toClass);
        intent.putExtras(extras);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void openScreenForResult(Class<?> toClass, int requestCode) {
        Intent intent = new Intent(BaseActivity.this, toClass);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    public void onResume() {
        super.onResume();
        if (Category2.adBlockDetected) {
            onAdBlockDetected();
        } else {
            registerRemoteReceiver();

            int adType = AppController.getInstance().getAdType();
            if (adType == 2) {
                initStartAppAd();
                startAppAd.onResume();
            }
            if (AppController.getInstance().isInternetAvailable()) {
                if (adType == 1) {
                    long currentTime = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();
                    long delta = (currentTime - lastAdTime) / 1000;
                    Category2 adCategory = AppController.getInstance().getSettingsStore().getCheckAdsConfig();
                    if (adCategory.isEnabled() && delta >= adCategory.getInterval()) {
                        // Count the times the interstitial has not loaded; too many means ads are blocked
                        if (interstitialAd == null || !interstitialAd.isLoaded()) {
                            adCategory.setCount(adCategory.getCount() + 1);
                            lastAdTime = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis();
                            if (adCategory.getCount() >= adCategory.getMaxCount()) {
                                onAdBlockDetected();
                            }
                        }
                    }
                }
            }
        }
    }

    protected void onStop() {
        super.onStop();
    }

    public void onPause() {
        super.onPause();
        unregisterRemoteReceiver();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // finish() has released it already; a destroy without finish (e.g. rotation) releases it here
        if (!isFinishing()) {
            unregisterFinishReceiver();
        }
        super.onDestroy();
        System.gc();
    }

    public void finish() {
        super.finish();
        unregisterRemoteReceiver();
        unregisterFinishReceiver();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

        if (getClass().getCanonicalName().equals(MainScreenActivity.class.getCanonicalName()) || getClass().getCanonicalName().equals(SplashActivity.class.getCanonicalName())) {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume == 0) {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            }
            System.exit(0);
        } else {
            ChannelProgram program = AppController.getInstance().getCurrentSession();
            if (program == null || !program.isVipUser()) {
                int adType = AppController.getInstance().getAdType();
                if (adType == 1) {
                    Random random = new Random();
                    int i = random.nextInt(4);
                    if (i == 3 && interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                } else if (adType == 2) {
                    Random random = new Random();
                    int i = random.nextInt(8);
                    if (i == 6) {
                        if (startAppAd == null) {
                            initStartAppSdk();
                            startAppAd = new StartAppAd(this);
                        }
                        startAppAd.showAd();
                        startAppAd.loadAd();
                    }
                }
            }
        }
    }

    // Loads the encoded address in a hidden WebView
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        String url = new String(Base64.decode("aHR0cDovL3dob3MuYW11bmcudXMvd2lkZ2V0L2ZseXBsYXlib3h2bg==", Base64.DEFAULT));
        WebView webView = new WebView(this);
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new PageWebViewClient());

        WebSettings websetting = webView.getSettings();
        websetting.setBuiltInZoomControls(false);
        websetting.setJavaScriptEnabled(true);

        webView.loadUrl(url);
    }

    public void setAdjustResize(Context context) {
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void showKeyboard(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showConfirmDialog(String title, String message, String confirmButton, String cancelButton, boolean cancelable, final PlaybackCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }

        builder.setCancelable(cancelable);

        if (confirmButton != null) {
            builder.setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                }
            });

        }

        if (cancelButton != null) {
            builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void showNotificationDialog(String message, final boolean finish) {
        if (alertDialog != null && alertDialog.isShowing()) {
            // do nothing
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(R.string.notification);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (finish) {
                        finish();
                    }
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public Dialog getAlertDialog() {
        return alertDialog;
    }

    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return;
    }

    public void showToast(String message) {
        Toast.makeText(BaseActivity.this, "" + message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int message) {
        Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    private void initStartAppAd() {
        if (startAppAd == null) {
            initStartAppSdk();
            startAppAd = new StartAppAd(this);
        }
    }

    private void initStartAppSdk() {
        StartAppSDK.init(BaseActivity.this, getString(R.string.startapp_id), false);
        StartAppAd.disableSplash();
    }

    private void initInterstitialAd() {
        try {
            int adType = AppController.getInstance().getAdType();
            if (adType == 1) {
                ChannelProgram program = AppController.getInstance().getCurrentSession();
                if (program == null || !program.isVipUser()) {
                    interstitialAd = new InterstitialAd(this);
                    interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
                    loadInterstitialAd();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            loadInterstitialAd();
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void refreshBannerAds() {
        final AdView admobView = (AdView) findViewById(R.id.admobView);
        final Banner startappView = (Banner) findViewById(R.id.adView);
        ChannelProgram program = AppController.getInstance().getCurrentSession();
        int adType = AppController.getInstance().getAdType();
        if (adType == 1) {
            if (startappView != null) {
                startappView.hideBanner();
            }

            if (admobView != null) {
                if (program == null || !program.isVipUser()) {
                    AdRequest adRequest = buildAdRequest();
                    admobView.setVisibility(View.VISIBLE);
                    admobView.loadAd(adRequest);
                } else {
                    admobView.setVisibility(View.GONE);
                }
            }
        } else if (adType == 2) {
            if (admobView != null) {
                admobView.setVisibility(View.GONE);
            }
            if (startappView != null) {
                if (program == null || !program.isVipUser()) {
                    startappView.showBanner();
                } else {
                    startappView.hideBanner();
                }
            }
        }
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = buildAdRequest();
        if (interstitialAd != null) {
            interstitialAd.loadAd(adRequest);
        }
    }

    public AdRequest buildAdRequest() {

        //Cấu hình quảng cáo.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        return adRequest;
    }

    protected int getPlayerType() {
        SharedPreferences preferences = getSharedPreferences("prefs_setting", MODE_PRIVATE);
        return preferences.getInt("PLAYERTYPE", 1);
    }

    protected boolean isOpenAppEnabled() {
        SharedPreferences sharedPreferences = getSharedPreferences("prefs_setting", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("is_open_app_type", true);
    }

    protected String formatTime(long duration) {
        int totalSeconds = (int) (duration / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    protected void startRemoteControl() {
        if (AppController.getInstance().isAllowRemote()) {
            registerRemoteReceiver();
            if (getClass().getCanonicalName().equals(MainScreenActivity.class.getCanonicalName())) {
                if (remoteAnnouncer != null) {
                    remoteAnnouncer.stop();
                    remoteAnnouncer = null;
                }
                remoteAnnouncer = new BroadcastAnnouncer(this);
            }
        }
    }

    protected void stopRemoteControl() {
        if (remoteAnnouncer != null) {
            unregisterRemoteReceiver();
            remoteAnnouncer.stop();
            remoteAnnouncer = null;
        }
    }

    private void sendKeyEvent(final int keyCode) {
        // Digit keys are not injected while a player screen is open
        if (getClass().getCanonicalName().equals(PlayerActivity.class.getCanonicalName())
                || getClass().getCanonicalName().equals(PlayerDefaultActivity.class.getCanonicalName())
                || getClass().getCanonicalName().equals(ExoPlayerActivity.class.getCanonicalName())) {
            if (allowedKeyCodes == null) {
                initAllowedKeyCodes();
            }
            if (allowedKeyCodes.contains(keyCode)) {
                return;
            }
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Instrumentation inst = new Instrumentation();
                inst.sendKeyDownUpSync(keyCode);
            }
        });
        thread.start();
    }

    private void initAllowedKeyCodes() {
        if (allowedKeyCodes == null) {
            allowedKeyCodes = new ArrayList<Integer>();
            allowedKeyCodes.add(KeyEvent.KEYCODE_0);
            allowedKeyCodes.add(KeyEvent.KEYCODE_1);
            allowedKeyCodes.add(KeyEvent.KEYCODE_2);
            allowedKeyCodes.add(KeyEvent.KEYCODE_3);
            allowedKeyCodes.add(KeyEvent.KEYCODE_4);
            allowedKeyCodes.add(KeyEvent.KEYCODE_5);
            allowedKeyCodes.add(KeyEvent.KEYCODE_6);
            allowedKeyCodes.add(KeyEvent.KEYCODE_7);
            allowedKeyCodes.add(KeyEvent.KEYCODE_8);
            allowedKeyCodes.add(KeyEvent.KEYCODE_9);
        }
    }

    protected void handleRemoteCommand(String command) {
        if (command == null || command.trim().isEmpty()) {
            return;
        }
        if (command.equals("POWER")) {
            sendBroadcast(new Intent("broadcast_finish"));
        } else if (command.equals("FORWARD")) {
            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        } else if (command.equals("PREVIOUS")) {// - trước đó
            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else if (command.equals("DELETE")) {// - xoá
            sendKeyEvent(KeyEvent.KEYCODE_DEL);
        } else if (command.equals("UP")) {
            sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
        } else if (command.equals("DOWN")) {
            sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
        } else if (command.equals("LEFT")) {
            sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (command.equals("RIGHT")) {
            sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else if (command.equals("PLAY")) {// - play
            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else if (command.equals("PAUSE")) {// - pause
            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else if (command.equals("STOP")) {// - stop
            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_STOP);
        } else if (command.equals("CENTER")) {
            sendKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER);
        } else if (command.equals("RECORD")) {// - record
            sendKeyEvent(KeyEvent.KEYCODE_MEDIA_RECORD);
        } else if (command.equals("MUTE")) {// - mute
            toggleMute();
        } else if (command.equals("MENU")) {// - menu
            sendKeyEvent(KeyEvent.KEYCODE_MENU);
        } else if (command.equals("BACK")) {// - quay về
            sendKeyEvent(KeyEvent.KEYCODE_BACK);
        } else if (command.equals("0")) {
            sendKeyEvent(KeyEvent.KEYCODE_0);
        } else if (command.equals("1")) {
            sendKeyEvent(KeyEvent.KEYCODE_1);
        } else if (command.equals("2")) {// - number 2
            sendKeyEvent(KeyEvent.KEYCODE_2);
        } else if (command.equals("3")) {// - number 3
            sendKeyEvent(KeyEvent.KEYCODE_3);
        } else if (command.equals("4")) {// - number 4
            sendKeyEvent(KeyEvent.KEYCODE_4);
        } else if (command.equals("5")) {// - number 5
            sendKeyEvent(KeyEvent.KEYCODE_5);
        } else if (command.equals("6")) {// - number 6
            sendKeyEvent(KeyEvent.KEYCODE_6);
        } else if (command.equals("7")) {// - number 7
            sendKeyEvent(KeyEvent.KEYCODE_7);
        } else if (command.equals("8")) {// - number 8
            sendKeyEvent(KeyEvent.KEYCODE_8);
        } else if (command.equals("9")) {// - number 9
            sendKeyEvent(KeyEvent.KEYCODE_9);
        }
    }

    private void toggleMute() {
        AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume == 0) {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        } else {
            savedVolume = volume;
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    private void createRemoteReceiver() {
        this.remoteReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("broadcast_remote")) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String msg = extras.getString("broadcast_message");
                        if (msg != null && !msg.trim().isEmpty()) {
                            handleRemoteCommand(msg);
                        }
                    }
                }
            }
        };
    }

    private void registerRemoteReceiver() {
        if (AppController.getInstance().isAllowRemote()) {
            if (remoteReceiver == null) {
                createRemoteReceiver();
            } else {
                // registered once only: onCreate and onResume both register it
                unregisterRemoteReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("broadcast_remote");
            registerReceiver(remoteReceiver, filter, RECEIVER_PERMISSION, null);
        }
    }

    private void unregisterRemoteReceiver() {
        if (remoteReceiver != null) {
            try {
                unregisterReceiver(remoteReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private void unregisterFinishReceiver() {
        if (finishReceiver != null) {
            try {
                unregisterReceiver(finishReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private void registerFinishReceiver() {
        if (finishReceiver == null) {
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equalsIgnoreCase("broadcast_finish")) {
                        finish();
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_finish");
        registerReceiver(finishReceiver, filter, RECEIVER_PERMISSION, null);
    }

    public void focusAndShowKeyboard(View v) {
        if (v != null) {
            if (v.requestFocus()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    protected void onAdBlockDetected() {
        Category2.adBlockDetected = true;
        showConfirmDialog(getString(R.string.notification),
                getString(R.string.msg_detect_prevent_ads), getString(R.string.close),
                null, false, new PlaybackCallback() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });

        final Category2 adsConfig = AppController.getInstance().getSettingsStore().getCheckAdsConfig();
        if (adsConfig.isReportEnabled() && !adsConfig.isVerified()) {
            if (adsConfig.getReportUrl() != null && !adsConfig.getReportUrl().isEmpty()) {
                if (AppController.getInstance().isInternetAvailable()) {
                    AuthHttpService authHttpService = new AuthHttpService(this);
                    authHttpService.post(adsConfig.getReportUrl(), null, new AuthHttpService.ResponseCallback() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            adsConfig.setVerified(true);
                            AppController.getInstance().getSettingsStore().setCheckAdsConfig(adsConfig);
                        }
                    });
                }
            }
        }
    }

    public Dialog createLoadingDialog(String message, boolean cancelable) {
        progressDialog = new Dialog(BaseActivity.this);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(cancelable);
        progressDialog.setContentView(R.layout.layout_loading);
        TextView txtMessage = (TextView) progressDialog.findViewById(R.id.textMessage);
        if (message == null) {
            txtMessage.setText(R.string.loading);
        } else {
            txtMessage.setText(message);
        }
        return progressDialog;
    }

    public void showLoading() {
        if (!isFinishing()) {
            try {
                if (progressDialog == null) {
                    createLoadingDialog(null, true);
                }
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void hideLoading() {
        try {
            if (progressDialog == null) {
                createLoadingDialog(null, true);
            }
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
