package app.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Volley string request that sends params as its form body and queues itself, uncached, on
 * UncachedRequestQueue when it is made.
 */
public class JsonPostRequest extends StringRequest {

    private final Map<String, String> params;

    public JsonPostRequest(Context context, int method, String url, Map<String, String> params,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.params = params;
        UncachedRequestQueue.getInstance(context).addRequest(this);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
