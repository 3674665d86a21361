package com.branofen.android.global;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * RequestOptions type of MyGlideModule's requests. MyGlideModule adds no extensions, so the only
 * override keeps apply(...) chains typed as GlideOptions.
 */
public final class GlideOptions extends RequestOptions {

    @NonNull
    @CheckResult
    @Override
    public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
        // The cast holds because apply returns the same object it was called on.
        return (GlideOptions) super.apply(options);
    }
}
