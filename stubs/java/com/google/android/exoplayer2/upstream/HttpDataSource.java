// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.HttpDataSource), which no registry serves.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
