package com.brivalio.vn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that FilmDetailActivity shows a film's HTML content in.
 */
public class TouchWebview extends WebView {

    public TouchWebview(Context context) {
        super(context);
    }

    public TouchWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
