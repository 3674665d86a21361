package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.branofen.android.global.GlideRequests;
import com.branofen.android.global.MyGlideModule;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's @GlideModule, written by hand like
 * GlideApp, GlideRequests and GlideRequest: Glide finds this class by name, applies MyGlideModule
 * and makes every RequestManager a GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One instance; all three callbacks forward to it.
     */
    private final MyGlideModule appGlideModule = new MyGlideModule();

    /**
     * Takes the Context Glide passes when creating this class; nothing here uses it.
     */
    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // No library modules are excluded.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Depends on GlideRequests keeping a constructor with the factory's build arguments.
        return GlideRequests::new;
    }
}
