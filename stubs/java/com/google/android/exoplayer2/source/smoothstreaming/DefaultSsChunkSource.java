// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource), which no registry serves: the stand-in player loads no chunks.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public class DefaultSsChunkSource {

    public static class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
