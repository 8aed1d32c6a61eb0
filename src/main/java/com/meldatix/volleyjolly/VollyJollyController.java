/*
 * Lazily creates one process-wide RequestQueue, started as soon as it is built, and an ImageLoader
 * that shares it. Responses skip Volley's disk cache, so decoded images live only in the loader's
 * in-memory cache.
 */
package com.meldatix.volleyjolly;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

/**
 * The app's one Volley request queue and image loader.
 */
public class VollyJollyController {

    private static VollyJollyController instance;

    private final RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private VollyJollyController() {
        // Built by hand with no Context, so getInstance needs none; NoCache means no response is
        // ever stored.
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    /**
     * synchronized so two threads arriving first cannot each build and start a queue.
     */
    public static synchronized VollyJollyController getInstance() {
        if (instance == null) {
            instance = new VollyJollyController();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // sizeOf is not overridden, so the limit counts entries: 20 bitmaps whatever their
            // size, and a 21st evicts the least recently used.
            final LruCache<String, Bitmap> cache = new LruCache<>(20);
            imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
