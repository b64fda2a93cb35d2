package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;

/**
 * Volley image request that queues itself on CachedRequestQueue when it is made, so icons are
 * kept in Volley's disk cache.
 */
public class ImageRequest extends com.android.volley.toolbox.ImageRequest {

    public ImageRequest(Context context, String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                        ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        CachedRequestQueue.getInstance(context).addRequest(this);
    }
}
