// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection), which no registry serves: the stand-in player selects no tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection {

    public static class Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
