package com.brivalio.vn.widget;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages that BaseActivity's hidden WebView opens inside that WebView.
 */
public class PageWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
