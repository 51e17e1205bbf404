// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.SimpleExoPlayer), which no registry serves:
// a player that renders nothing. prepare() opens the source on a background thread (HTTP, or a local file),
// then reports STATE_READY, or onPlayerError when it cannot be read, to its listeners on the main looper.
// Listeners hear of playback state changes only (buffering, ready, idle).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int generation;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener videoListener) {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int current = ++generation;
        setPlaybackState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                mediaSource.open();
                handler.post(() -> {
                    if (current == generation) setPlaybackState(STATE_READY);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (current != generation) return;
                    setPlaybackState(STATE_IDLE);
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                });
            }
        }).start();
    }

    public void stop() {
        generation++;
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void setPlaybackState(int state) {
        if (state == playbackState) return;
        playbackState = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
