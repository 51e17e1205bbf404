// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.trackselection.TrackSelectionArray), which no registry serves: the player reports no tracks.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
