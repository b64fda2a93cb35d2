/*
 * Keeps one shared Volley request queue and sends each request through it with response caching
 * on. getInstance creates the single instance; the constructor builds the queue from the
 * application context, and addRequest sets the caching flag and retry policy before enqueuing.
 */
package app.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

//Uses the Volley project to make HTTP requests and cache their results
class CachedRequestQueue {

    //Variables

    private static CachedRequestQueue instance;
    private RequestQueue requestQueue;
    private Context context;

    //Constructor
    private CachedRequestQueue(Context context) {
        this.context = context;
        requestQueue = getQueue();
    }

    //Methods

    static synchronized CachedRequestQueue getInstance(Context context) {

        if(instance == null) {
            // Only the first caller's context is used; contexts passed to later calls are ignored.
            instance = new CachedRequestQueue(context);
        }

        return instance;

    }

    private RequestQueue getQueue() {

        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        return requestQueue;

    }

    <T> void addRequest(Request<T> req) {
        req.setShouldCache(true);
        // 30 s first timeout and up to 3 retries; with a multiplier of 1.0, Volley adds the
        // current timeout on each retry, so 30 s becomes 60 s, 120 s and then 240 s.
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 3, 1.0f));
        getQueue().add(req);
    }
}
