/*
 * Receives the JSON object from a Volley request, or its error.
 */
package com.brivalio.vn.callback;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface JsonCallback {
    void onResponse(JSONObject response);

    void onError(VolleyError error);
}
