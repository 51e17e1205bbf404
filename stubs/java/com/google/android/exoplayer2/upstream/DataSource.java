// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.DataSource), which no registry serves.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens uri, reads its first byte and closes it again; throws when it cannot be read. */
    void open(Uri uri) throws IOException;
}
