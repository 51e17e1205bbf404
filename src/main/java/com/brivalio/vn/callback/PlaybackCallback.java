package com.brivalio.vn.callback;

public interface PlaybackCallback {
    void onStop();
    void onReady();
}
