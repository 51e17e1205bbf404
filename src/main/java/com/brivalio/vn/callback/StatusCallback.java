/*
 * Same two notifications as ResultCallback, with onFailure declared first.
 */
package com.brivalio.vn.callback;

public interface StatusCallback {
    void onFailure();
    void onResult(boolean status, String message);
}
