/*
 * Listener with separate cancel and confirm notifications and no arguments.
 */
package com.brivalio.vn.callback;

public interface PlaybackCallback {
    void onCancel();
    void onConfirm();
}
