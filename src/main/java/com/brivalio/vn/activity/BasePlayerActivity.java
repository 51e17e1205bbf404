package com.brivalio.vn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalio.vn.R;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.model.Channel;
import com.brivalio.vn.model.ItemLive;
import com.brivalio.vn.model.LogoConfig;
import com.brivalio.vn.util.JsonParser;
import com.brivalio.vn.util.UserSession;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * What the seven players share: the ad overlay, the navigation-bar check and hide, the channel logo
 * overlay, the pushed info overlay, the seek-bar arithmetic and the ad delay.
 */
public class BasePlayerActivity extends BaseActivity {

    /**
     * Milliseconds before the players' ad countdown ends.
     */
    protected long adDelay = 60 * 1000;
    private static final long INFO_DURATION = 15 * 1000;
    private TextView infoView;
    private BroadcastReceiver infoReceiver;
    private ImageView logoView;
    private AdView pauseAdView;

    protected void checkAppController() {
        AppController appController = (AppController) getApplication();
    }

    // The ad overlay: prepared on opening (not for ad-free sessions), shown on pause, hidden while playing
    protected void preparePauseAd() {
        if (pauseAdView == null) {
            pauseAdView = new AdView(this);
            pauseAdView.setVisibility(View.GONE);
            ((ViewGroup) findViewById(android.R.id.content)).addView(pauseAdView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            pauseAdView.loadAd(buildAdRequest());
        }
    }

    protected void showPauseAd() {
        if (pauseAdView != null) {
            pauseAdView.setVisibility(View.VISIBLE);
        }
    }

    protected void hidePauseAd() {
        if (pauseAdView != null) {
            pauseAdView.setVisibility(View.GONE);
        }
    }

    // The config's hasNavigationBar tells whether the device shows a navigation bar to hide
    protected boolean hasNavigationBar() {
        return AppController.getInstance().getSettingsStore().isHasNavigationBar();
    }

    protected void hideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected void setInfoView(TextView view) {
        infoView = view;
    }

    // Shows the message of a "show_info_player" push, now if one is pending and on each broadcast
    protected void setupInfoReceiver(final TextView textView) {
        if (textView == null) {
            return;
        }
        showInfoMessage(textView);
        infoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showInfoMessage(textView);
            }
        };
        registerReceiver(infoReceiver, new IntentFilter("show_info_player"));
    }

    private void showInfoMessage(final TextView textView) {
        UserSession store = AppController.getInstance().getSettingsStore();
        String message = store.getInfoPlayerMessage();
        if (!store.isShowInfoPlayer() || message == null || message.trim().isEmpty()) {
            return;
        }
        store.setShowInfoPlayer(false);
        textView.setText(message);
        textView.setSelected(true);
        textView.setVisibility(View.VISIBLE);
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                textView.setVisibility(View.GONE);
            }
        }, INFO_DURATION);
    }

    /**
     * Places the logo that the channel's (type 0) or the match's (type 1) logoData describes over
     * the video; hides it when the item shows none.
     */
    protected void showLogo(Channel channel, ItemLive live, int type) {
        LogoConfig config = null;
        if (type == 0 && channel != null && channel.isShowLogo()) {
            config = JsonParser.parseLogoConfig(channel.getLogoData());
        } else if (type == 1 && live != null && live.isShowLogo()) {
            config = JsonParser.parseLogoConfig(live.getLogoData());
        }
        if (config == null) {
            if (logoView != null) {
                logoView.setVisibility(View.GONE);
            }
            return;
        }
        if (logoView == null) {
            logoView = new ImageView(this);
            ((ViewGroup) findViewById(android.R.id.content)).addView(logoView);
        }
        int gravity = (config.isBottom() ? Gravity.BOTTOM : Gravity.TOP)
                | (config.isLeft() ? Gravity.LEFT : Gravity.RIGHT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(config.getWidth()),
                dp(config.getHeight()), gravity);
        params.setMargins(dp(config.getLeftMargin()), dp(config.getTopMargin()),
                dp(config.getRightMargin()), dp(config.getBottomMargin()));
        logoView.setLayoutParams(params);
        if (config.isUseDefaultLogo() || config.getUrl() == null) {
            logoView.setImageResource(R.mipmap.ic_launcher);
        } else {
            ImageLoader.getInstance().displayImage(config.getUrl(), logoView);
        }
        logoView.setVisibility(View.VISIBLE);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    // A link without a provider marker plays as it is
    protected String rewriteStreamUrl(String url, int playerType) {
        return url;
    }

    protected int calcPercent(long position, long duration) {
        return duration <= 0 ? 0 : (int) (position * 100 / duration);
    }

    // The position, in milliseconds, of a seek bar at percent
    protected int calcBufferSize(int percent, int duration) {
        return (int) ((long) duration * percent / 100);
    }

    @Override
    protected void onDestroy() {
        if (infoReceiver != null) {
            unregisterReceiver(infoReceiver);
            infoReceiver = null;
        }
        super.onDestroy();
    }
}
