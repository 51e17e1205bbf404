// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.PlaybackParameters), which no registry serves: the player reports no playback parameters.
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
