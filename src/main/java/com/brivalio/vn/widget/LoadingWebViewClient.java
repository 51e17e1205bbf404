/*
 * Maps WebView page events to the ViewCallback. Each page start calls onLoading, each finish calls
 * onLoaded, and a failed main-frame load calls onError.
 */
package com.brivalio.vn.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivalio.vn.callback.ViewCallback;

/**
 * Keeps navigation inside the WebView and tells the callback when a page starts, finishes or fails.
 */
public class LoadingWebViewClient extends WebViewClient {

    /**
     * Must not be null, because every event calls it without a check.
     */
    private ViewCallback callback;

    public LoadingWebViewClient(Context context, ViewCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callback.onLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        callback.onLoaded();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors for subresources such as images or scripts are ignored, so one missing file does
        // not fail the page.
        if (request.isForMainFrame()) {
            callback.onError();
        }
    }
}
