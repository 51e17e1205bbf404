// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.ui.AspectRatioFrameLayout), which no registry serves: its resize mode.
package com.google.android.exoplayer2.ui;

public class AspectRatioFrameLayout {

    public static final int RESIZE_MODE_FILL = 3;
}
