/*
 * Reports a status flag with a message, or a bare failure.
 */
package com.brivalio.vn.callback;

public interface ResultCallback {

    void onResult(boolean status, String message);

    void onFailure();
}
