package com.branofen.android.global;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point for the typed GlideRequests of MyGlideModule, as Glide's annotation processor would
 * generate it: Glide makes its RequestManagers through GeneratedAppGlideModuleImpl, so each one is
 * a GlideRequests.
 */
public final class GlideApp {
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        // The cast holds only while Glide builds its managers through the generated module as
        // GlideRequests. Otherwise it throws ClassCastException.
        return (GlideRequests) Glide.with(context);
    }
}
