package com.brivalio.vn.callback;

public interface ViewCallback {
    void onShow();
    void onHide();
    void onRefresh();
}
