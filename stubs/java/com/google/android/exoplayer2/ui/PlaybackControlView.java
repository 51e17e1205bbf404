// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.ui.PlaybackControlView), which no registry serves: its visibility listener.
package com.google.android.exoplayer2.ui;

public class PlaybackControlView {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
