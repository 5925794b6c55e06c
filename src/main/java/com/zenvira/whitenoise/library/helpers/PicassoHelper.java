package com.zenvira.whitenoise.library.helpers;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.WhiteNoiseImageRequestHandler;

/**
 * Sets up the shared Picasso instance, which Picasso.get() returns, with the handler for the
 * app's whitenoise://image and whitenoise://thumb requests, and clears its memory cache when scene
 * pictures change. init must run before the first Picasso.get().
 */
public class PicassoHelper {
    public static final String TAG = "PicassoHelper";

    private static LruCache mMemoryCache;

    public static synchronized void init(Context context) {
        // The singleton can be set only once per process.
        if (mMemoryCache != null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        mMemoryCache = new LruCache(appContext);

        Picasso picasso = new Picasso.Builder(appContext)
                .memoryCache(mMemoryCache)
                .addRequestHandler(new WhiteNoiseImageRequestHandler(appContext))
                .build();
        Picasso.setSingletonInstance(picasso);

        Log.d(TAG, "Picasso set up with the whitenoise image handler.");
    }

    /**
     * Drops every bitmap Picasso holds in memory, so the next loads build the pictures again.
     */
    public static synchronized void clearMemoryCache() {
        if (mMemoryCache != null) {
            mMemoryCache.clear();
        }
    }
}
