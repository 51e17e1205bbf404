// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.ExoPlaybackException), which no registry serves: why a source could not be opened.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
