/*
 * Builds, once per process, a Volley request queue and an ImageLoader whose memory cache is an
 * LruCache keyed by image URL. The getter hands that one loader to every caller.
 */
package com.selbeto.downloadkeek.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue and image loader for the whole app, made by MainActivity and read by the list
 * adapters for their NetworkImageView thumbnails.
 */
public class InitImageLoader {

    /**
     * Number of thumbnails kept in memory.
     */
    private static final int CACHE_SIZE = 20;
    private static ImageLoader mImageLoader;

    /**
     * Only the first call makes the queue; later calls keep it.
     */
    public static void init(Context context) {
        if (mImageLoader != null) return;
        // The application context is used, so the queue keeps no reference to the Activity that
        // called init.
        RequestQueue mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so LruCache counts entries here. The 21st bitmap put
            // evicts the least recently used one.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(CACHE_SIZE);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * Null until init has run.
     */
    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
