/*
 * Lets Glide's annotation processor pick up the app's settings, and enlarges Glide's in-memory
 * cache of decoded resources to 100 × 1024 × 1024 = 104,857,600 bytes.
 */
package com.branofen.android.global;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MyGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setMemoryCache(new LruResourceCache(100 * 1024 * 1024));    // 100MB
    }
}
