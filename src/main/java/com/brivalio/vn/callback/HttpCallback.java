/*
 * Receives an OkHttp call's outcome: result text, or the failed request with its exception.
 */
package com.brivalio.vn.callback;

import com.squareup.okhttp.Request;

import java.io.IOException;

public interface HttpCallback {

	void onResult(boolean success, String result);

	void onRequestFailed(Request request, IOException exception);
}
