/*
 * Holds the empty default authen value and a Volley request for sctv streams. requestStream reads
 * the ApiConfig from the settings store, appends the channel, category, device, member and product
 * ids to its api URL, and sends a GET with Authorization and Token headers. The JSON reply or the
 * Volley error goes straight to the JsonCallback, without any parsing here.
 */
package com.brivalio.vn.service.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brivalio.vn.application.AppController;
import com.brivalio.vn.callback.JsonCallback;
import com.brivalio.vn.model.ApiConfig;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ServiceConstants {
    // Default "authen" value of the ApiConfig that UserSession builds when the config gave none.
    public static final String API_CONFIG_DEFAULT = "";


    private Context context;

    public ServiceConstants(Context context) {
        this.context = context;
    }

    /**
     * The sctv= request: asks the config's sctv api for a channel of a category, as the config's
     * device and member; the reply's data[0].RESULT_URL is the link.
     */
    public void requestStream(String category, String channelId, final JsonCallback callback) {
        final ApiConfig config = AppController.getInstance().getSettingsStore().getApiConfig();
        // A null or empty api fails at once through onError, so nothing is queued.
        if (config.getApi() == null || config.getApi().isEmpty()) {
            callback.onError(new VolleyError("no sctv api"));
            return;
        }
        // appendQueryParameter encodes each value. An api that already has a query keeps it, and
        // these five pairs follow in this order.
        String url = Uri.parse(config.getApi()).buildUpon()
                .appendQueryParameter("channel_id", channelId)
                .appendQueryParameter("category_id", category)
                .appendQueryParameter("device_id", config.getDeviceId())
                .appendQueryParameter("member_id", config.getMemberId())
                .appendQueryParameter("product_id", config.getProductId())
                .build().toString();
        // The cast selects the JSONObject constructor, and null means the GET carries no body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Concatenating with an empty string turns a null authen or token into the text
                // "null" instead of throwing.
                headers.put("Authorization", "" + config.getAuthen());
                headers.put("Token", "" + config.getToken());
                return headers;
            }
        };
        // Each call builds a new request queue from the stored context.
        Volley.newRequestQueue(context).add(request);
    }
}
