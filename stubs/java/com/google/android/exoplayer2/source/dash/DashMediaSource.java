// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.source.dash.DashMediaSource), which no registry serves: opening it opens the manifest.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public class DashMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * The chunk source factory, handler and listener are ignored; unlike ExoPlayer, no segments
     * are loaded.
     */
    public DashMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void open() throws IOException {
        dataSourceFactory.createDataSource().open(uri);
    }
}
