// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.extractor.DefaultExtractorsFactory), which no registry serves: the stand-in player extracts nothing.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
