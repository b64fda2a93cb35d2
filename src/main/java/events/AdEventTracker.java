/*
 * Sends impression, click and install events as form-encoded POSTs whose path ends in the event
 * name. Each public method only fixes the event name. send builds the four parameters and makes a
 * request that queues itself.
 */
package events;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.network.JsonPostRequest;
import app.network.NetworkConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts ad events to the ad server, as AdLoader posts its request. Errors are ignored, so a lost
 * event is not sent again.
 */
public class AdEventTracker {

    private Context context;

    public AdEventTracker(Context context) {
        this.context = context;
    }

    public void impression(String userId, String packageName, String country, String type) {
        send("impression", userId, packageName, country, type);
    }

    public void click(String userId, String packageName, String country, String type) {
        send("click", userId, packageName, country, type);
    }

    public void install(String userId, String packageName, String country, String type) {
        send("install", userId, packageName, country, type);
    }

    private void send(String event, String userId, String packageName, String country, String type) {
        final Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("packageName", packageName);
        params.put("country", country);
        params.put("type", type);

        // Resets the HttpsURLConnection default socket factory to TLS 1.2 before each event. A
        // failure there is dropped and the request is still made.
        NetworkConfig.sslConnection();

        // Building the request is enough to send it, because the constructor adds it to the
        // uncached queue. Both listeners are empty, so the reply is never read.
        new JsonPostRequest(context, Request.Method.POST, "https://adserver.example:1337/" + event, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
