// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.source.dash.DefaultDashChunkSource), which no registry serves: the stand-in player loads no chunks.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public class DefaultDashChunkSource {

    public static class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
