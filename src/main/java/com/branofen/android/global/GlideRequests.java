/*
 * Request manager that hands out GlideRequest builders instead of plain RequestBuilders, so typed
 * option chains start from here. The as method is the single place where a builder is created; the
 * asX, load and download methods call the base RequestManager and cast its result to GlideRequest.
 * Default options passed in are wrapped in GlideOptions before storage, so the stored defaults are
 * always of that class.
 */
package com.branofen.android.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {
    /**
     * The lifecycle and tree node tie pending requests to the screen that owns this manager, so
     * they pause, resume and clear with it.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @CheckResult
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options already of the GlideOptions class are kept as is; others are copied into a new
        // GlideOptions so the stored defaults have a single class.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // The raw cast is needed because the base method declares RequestBuilder; the object it
        // returns comes from the as override above.
        return (GlideRequest) super.asBitmap();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest) super.asGif();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest) super.asDrawable();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // Each load overload is shorthand for asDrawable followed by load, so the result type is
        // Drawable.
        return (GlideRequest) super.load(bitmap);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest) super.load(drawable);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> load(@Nullable String str) {
        return (GlideRequest) super.load(str);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest) super.load(uri);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest) super.load(file);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> load(@DrawableRes @RawRes @Nullable Integer resourceId) {
        return (GlideRequest) super.load(resourceId);
    }

    @Deprecated
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest) super.load(url);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> load(@Nullable byte[] model) {
        return (GlideRequest) super.load(model);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public GlideRequest<Drawable> load(@Nullable Object model) {
        return (GlideRequest) super.load(model);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> downloadOnly() {
        // The File forms fetch the source into the disk cache and give back the file instead of a
        // decoded image.
        return (GlideRequest) super.downloadOnly();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> download(@Nullable Object model) {
        return (GlideRequest) super.download(model);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    @CheckResult
    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest) super.asFile();
    }
}
