/*
 * Three-stage listener for the start of loading, its completion, and errors.
 */
package com.brivalio.vn.callback;

public interface ViewCallback {
    void onLoading();
    void onLoaded();
    void onError();
}
