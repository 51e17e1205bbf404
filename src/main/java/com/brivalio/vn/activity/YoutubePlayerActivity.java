package com.brivalio.vn.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivalio.vn.R;
import com.brivalio.vn.util.CryptoUtils;

/**
 * Plays the video id of a "ytb=" link (the encrypted "video_link" extra) in the platform's WebView,
 * since no YouTube SDK is served.
 */
public class YoutubePlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String link = CryptoUtils.decryptField(getIntent().getStringExtra("video_link"));
        if (link == null || link.indexOf("ytb=") != 0) {
            showToast(R.string.txt_updating_data);
            finish();
            return;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        setContentView(webView);
        webView.loadUrl("https://www.youtube.com/embed/" + link.substring(4).trim() + "?autoplay=1");
    }
}
