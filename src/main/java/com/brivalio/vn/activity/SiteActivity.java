/*
 * Web-based channel viewer. After a connectivity check, it takes the site list from AppController,
 * shows it in a ListView and loads the first channel's URL into a WebView. A channel is chosen
 * either by tapping a row or by typing up to three digits on the remote. The digits show on screen
 * and, 1.5 seconds after the last one, fade out; when the fade ends they are parsed as a channel
 * number. Each load sends request headers describing the device and, when a session exists, the
 * current user.
 */
package com.brivalio.vn.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.adapter.CategoryAdapter2;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.ViewCallback;
import com.brivalio.vn.util.CryptoUtils;
import com.brivalio.vn.model.CategoryItem2;
import com.brivalio.vn.model.ChannelProgram;
import com.brivalio.vn.widget.LoadingWebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Màn hình xem trên trình duyệt.
 */
@SuppressLint("NewApi")
public class SiteActivity extends BaseActivity {

    private ListView channelList;
    private LinearLayout contentLayout;
    private TextView selectedChannelText;
    private WebView webView;
    private ProgressBar mainProgressBar, progressBar;
    /**
     * List position p is expected to hold the channel whose id is p + 1; numeric entry relies on
     * this.
     */
    private ArrayList<CategoryItem2> channels;

    private CategoryAdapter2 adapter;
    private CategoryItem2 currentChannel;

    private Animation fadeOutAnimation;
    /**
     * Timer thread that waits before starting the fade; a new one is created for each digit.
     */
    private Thread hideThread;

    /**
     * Digits typed so far. Cleared when the fade-out ends, and restarted once three digits are
     * present.
     */
    private String numberInput = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site);
        // Without a network connection, only the notification dialog is shown; the views, channel
        // list and banner ads are set up only in the connected branch.
        if (!AppController.getInstance().isInternetAvailable()) {
            showNotificationDialog(getString(R.string.txt_check_error_network), true);
        } else {
            initViews();
            loadChannels();
            refreshBannerAds();
        }
    }

    private void initViews() {
        contentLayout = (LinearLayout) findViewById(R.id.layoutContent);
        mainProgressBar = (ProgressBar) findViewById(R.id.progressbarMain);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        channelList = (ListView) findViewById(R.id.listContent);
        selectedChannelText = (TextView) findViewById(R.id.textSelectedChannel);
        webView = (WebView) findViewById(R.id.web_content);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // The typed number is acted on only here, when the fade ends. For example,
                    // typing 1 then 2 gives 12, which must lie within 1..channels.size() and match
                    // the id of channels.get(11).
                    int id = Integer.parseInt(numberInput);
                    // Xóa dữ liệu
                    numberInput = "";
                    selectedChannelText.setVisibility(View.GONE);
                    if (channels == null || channels.size() == 0) {
                        return;
                    }
                    if (id < 1 || id > channels.size()) {
                        return;
                    }
                    if (adapter == null) {
                        return;
                    }
                    CategoryItem2 item = channels.get(id - 1);
                    // Ties the typed number to list order: if row 12 holds a channel whose id is
                    // not 12, the entry is ignored.
                    if (item == null || item.getId() != id)
                        return;
                    //Khởi tạo kênh.
                    currentChannel = item;
                    loadChannel();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void loadChannel() {
        // A missing or blank URL returns before the highlight is moved, so the current page and
        // selection stay as they are.
        if (currentChannel.getUrl() == null || currentChannel.getUrl().trim().isEmpty())
            return;
        adapter.setSelectedId(currentChannel.getId());
        adapter.notifyDataSetChanged();
        // A new client with this callback is installed on every load. Loading shows the small
        // progress bar, success hides it and reveals the WebView, and an error hides both.
        webView.setWebViewClient(new LoadingWebViewClient(this, new ViewCallback() {
            @Override
            public void onLoading() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoaded() {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }));

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        int versionCode = AppController.getInstance().getVersionCode(this);
        String deviceModel = AppController.getInstance().getDeviceModel();
        webView.getSettings().setDomStorageEnabled(true);
        Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
        // Each value is concatenated with "", so a null result is sent as the text "null".
        additionalHttpHeaders.put("Serial-Number", "" + AppController.getInstance().getDeviceImei(this));
        additionalHttpHeaders.put("Package-Name", "" + getPackageName());
        additionalHttpHeaders.put("Version-Code", "" + versionCode);
        additionalHttpHeaders.put("Device-Name", "" + deviceModel);
        additionalHttpHeaders.put("Device-Id", "" + AppController.getInstance().getAndroidId());
        //Thêm thông tin người dùng vào header.
        ChannelProgram currentSession = AppController.getInstance().getCurrentSession();
        // Without a session, only an empty user_email header is added. With a session, the id,
        // email, the password passed through CryptoUtils.base64Encode and the VIP flag are added.
        if (currentSession == null) {
            additionalHttpHeaders.put("user_email", "");
        } else {
            additionalHttpHeaders.put("user_id", "" + currentSession.getId());
            additionalHttpHeaders.put("user_email", "" + currentSession.getEmail());
            additionalHttpHeaders.put("user_password", "" + CryptoUtils.base64Encode(currentSession.getPassword()));
            additionalHttpHeaders.put("user_is_vip_user", "" + currentSession.isVipUser());
        }
        webView.loadUrl(currentChannel.getUrl(), additionalHttpHeaders);
        webView.requestFocus(View.FOCUS_DOWN);
    }


    private void appendNumberInput(String number) {
        // A sleeping timer thread is interrupted, which makes it skip its fade, so the number is
        // parsed only after the user stops typing.
        cancelHideNumber();
        // At most three digits are kept: with "123" showing, pressing 4 starts over at "4".
        if (numberInput.length() > 2) {
            numberInput = "";
        }
        numberInput = numberInput + number;
        selectedChannelText.setText(numberInput);
        selectedChannelText.setVisibility(View.VISIBLE);
        scheduleHideNumber();
    }

    /**
     * Hủy luồng ẩn số kênh và animation đang chạy.
     */
    private void cancelHideNumber() {
        if (hideThread != null) {
            hideThread.interrupt();
        }
        if (selectedChannelText.getAnimation() != null) {
            selectedChannelText.getAnimation().cancel();
            selectedChannelText.clearAnimation();
        }
    }

    /**
     * Ẩn số kênh đã nhập sau 1,5 giây.
     */
    private void scheduleHideNumber() {
        hideThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fade touches a view, so after the 1500 ms wait it is started on the UI
                    // thread through runOnUiThread. An interrupt during the sleep skips it.
                    Thread.sleep(1500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectedChannelText.startAnimation(fadeOutAnimation);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        hideThread.start();
    }

    /**
     * Tải danh sách kênh.
     */
    @SuppressLint("NewApi")
    private void loadChannels() {
        if (!AppController.getInstance().isInternetAvailable()) {
            showNotificationDialog(getString(R.string.txt_check_error_network), false);
        } else {
            channels = AppController.getInstance().getSiteList();
            // A null or empty list shows the updating-data notification; otherwise the content
            // replaces the main progress bar.
            if (channels == null || channels.size() == 0) {
                showNotificationDialog(getString(R.string.txt_updating_data), true);
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                mainProgressBar.setVisibility(View.GONE);
                showChannels();
            }
        }
    }

    /**
     * Gán adapter và mở kênh đầu tiên.
     */
    private void showChannels() {
        adapter = new CategoryAdapter2(SiteActivity.this, channels);
        channelList.setAdapter(adapter);
        // Only called from loadChannels after it has checked that the list is non-empty, so entry
        // 0 exists. It is highlighted and loaded at once.
        currentChannel = channels.get(0);
        highlightChannel(currentChannel.getId());
        loadChannel();
        setItemClickListener();
    }

    private void highlightChannel(int channelId) {
        adapter.setSelectedId(channelId);
        adapter.notifyDataSetChanged();
    }

    private void setItemClickListener() {
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes channels directly. The highlight moves on every tap,
                // but the page reloads only when the tapped id differs from the current one.
                CategoryItem2 item = channels.get(position);
                if (item != null) {
                    highlightChannel(item.getId());
                    if (item.getId() != currentChannel.getId()) {
                        currentChannel = item;
                        SiteActivity.this.loadChannel();
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Digit keys feed numeric channel entry and the menu key moves focus to the channel list.
        // Both are reported as handled, and any other key is passed to super.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                appendNumberInput("0");
                break;
            case KeyEvent.KEYCODE_1:
                appendNumberInput("1");
                break;
            case KeyEvent.KEYCODE_2:
                appendNumberInput("2");
                break;
            case KeyEvent.KEYCODE_3:
                appendNumberInput("3");
                break;
            case KeyEvent.KEYCODE_4:
                appendNumberInput("4");
                break;
            case KeyEvent.KEYCODE_5:
                appendNumberInput("5");
                break;
            case KeyEvent.KEYCODE_6:
                appendNumberInput("6");
                break;
            case KeyEvent.KEYCODE_7:
                appendNumberInput("7");
                break;
            case KeyEvent.KEYCODE_8:
                appendNumberInput("8");
                break;
            case KeyEvent.KEYCODE_9:
                appendNumberInput("9");
                break;
            case KeyEvent.KEYCODE_MENU:
                channelList.requestFocus();
                channelList.requestFocusFromTouch();
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

}
