// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.ui.SimpleExoPlayerView), which no registry serves:
// a view that renders nothing; its controller is only a shown/hidden state, told to the visibility listener,
// that hides itself 5 s after it is shown.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {

    private final Runnable hideAction = this::hideController;
    private PlaybackControlView.VisibilityListener visibilityListener;
    private boolean controllerVisible;

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
    }

    public void setResizeMode(int resizeMode) {
    }

    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
        visibilityListener = listener;
    }

    public void showController() {
        removeCallbacks(hideAction);
        postDelayed(hideAction, 5000);
        setControllerVisible(true);
    }

    public void hideController() {
        removeCallbacks(hideAction);
        setControllerVisible(false);
    }

    private void setControllerVisible(boolean visible) {
        if (visible == controllerVisible) return;
        controllerVisible = visible;
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(visible ? VISIBLE : GONE);
        }
    }
}
