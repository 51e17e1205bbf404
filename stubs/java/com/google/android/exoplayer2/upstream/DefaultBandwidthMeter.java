// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.DefaultBandwidthMeter), which no registry serves: it measures nothing.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
