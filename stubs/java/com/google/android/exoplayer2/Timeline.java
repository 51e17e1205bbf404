// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.Timeline), which no registry serves: the player reports no timeline.
package com.google.android.exoplayer2;

public class Timeline {
}
