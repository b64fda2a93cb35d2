/*
 * Keeps its own Volley request queue, separate from the caching one, and sends requests through it
 * with caching off. getInstance makes one lazily built instance whose queue comes from the
 * application context. addRequest marks each request non-cacheable and gives it the same retry
 * policy before enqueuing.
 */
package app.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

//Uses the Volley project to make HTTP requests without caching their results
class UncachedRequestQueue {

    //Variables

    private static UncachedRequestQueue instance;
    private RequestQueue requestQueue;
    private Context context;

    //Constructor
    private UncachedRequestQueue(Context context) {
        this.context = context;
        requestQueue = getQueue();
    }

    //Methods

    static synchronized UncachedRequestQueue getInstance(Context context) {

        if(instance == null) {
            // The first context wins; later calls return this instance whatever context they pass.
            instance = new UncachedRequestQueue(context);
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
        // Disables caching per request, so identical requests always go to the network.
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 3, 1.0f));
        getQueue().add(req);
    }

}
