package com.brivalio.vn.callback;

public interface StatusCallback {
    void onStarted();
    void onResult(boolean status, String message);
}
