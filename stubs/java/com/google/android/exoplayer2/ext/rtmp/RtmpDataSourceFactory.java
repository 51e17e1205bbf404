// Stand-in for ExoPlayer 2.5's rtmp extension (com.google.android.exoplayer2.ext.rtmp), which no registry serves:
// the stand-in speaks no RTMP, so opening an rtmp link fails and the player reports an error.
package com.google.android.exoplayer2.ext.rtmp;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public class RtmpDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        return uri -> {
            throw new IOException("RTMP is not served by the stand-in player: " + uri);
        };
    }
}
