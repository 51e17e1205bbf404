// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.source.MediaSource), which no registry serves.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /** Opens the source's link (the media, or its manifest or playlist); throws when it cannot be read. */
    void open() throws IOException;
}
