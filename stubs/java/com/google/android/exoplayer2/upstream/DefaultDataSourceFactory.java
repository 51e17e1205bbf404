// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.DefaultDataSourceFactory), which no registry serves:
// opens a local file itself and hands any other link to the given factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.FileInputStream;

public class DefaultDataSourceFactory implements DataSource.Factory {

    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter, DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                new FileInputStream(uri.getPath()).close();
            } else {
                baseDataSourceFactory.createDataSource().open(uri);
            }
        };
    }
}
