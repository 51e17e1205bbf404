// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.trackselection.DefaultTrackSelector), which no registry serves: the stand-in player selects no tracks.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
