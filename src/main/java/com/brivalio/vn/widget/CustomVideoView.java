/*
 * Wraps VideoView so that each start or pause call also notifies one optional OnPlayPauseListener
 * after the player has acted.
 */
package com.brivalio.vn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The device player's view: Android's VideoView, which also tells an OnPlayPauseListener when
 * playback starts or pauses.
 */
public class CustomVideoView extends VideoView {

    /**
     * Only one listener is held: setting another replaces it, and null stops the notices.
     */
    private OnPlayPauseListener playPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void start() {
        // super.start runs first, so the listener hears onPlay after playback has been requested.
        super.start();
        if (playPauseListener != null) {
            playPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        // Same order as start: the player pauses before onPause is sent.
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }

    public interface OnPlayPauseListener {
        void onPlay();

        void onPause();
    }
}
