/*
 * Loads images into ImageViews, or fetches them as bitmaps, through Glide. Each public setImage
 * overload forwards a URL string or File to one of two setObject methods. One builds options from
 * a placeholder resource, and the other applies caller-supplied RequestOptions. Both request a
 * one-tenth-size thumbnail first and bind the load to the application context rather than the
 * view's Activity. getImage runs a blocking, uncached bitmap request sized to the given bounds.
 */
package com.it.securesystem.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

public final class ImageUtils
{
    public static void setImage(ImageView imageView, String imageUrl, int placeHolder)
    {
        setObject(imageView, imageUrl, placeHolder);
    }

    public static void setImage(ImageView imageView, String imageUrl, RequestOptions requestOptions)
    {
        setObject(imageView, imageUrl, requestOptions);
    }

    public static void setImage(ImageView imageView, File imageFile, int placeHolder)
    {
        setObject(imageView, imageFile, placeHolder);
    }

    public static void setImage(ImageView imageView, File imageFile, RequestOptions requestOptions)
    {
        setObject(imageView, imageFile, requestOptions);
    }

    private static void setObject(ImageView imageView, Object object, int placeHolder)
    {
        // Using the application context ties the request to the application's lifecycle, so an
        // Activity that stops or is destroyed does not cancel it.
        Context appContext = imageView.getContext().getApplicationContext();
        // thumbnail(0.1f) shows a copy at 10% of full size while the full image loads, and the
        // placeholder shows before either arrives.
        Glide.with(appContext).load(object)
                .apply(new RequestOptions().placeholder(placeHolder))
                .thumbnail(0.1f)
                .into(imageView);
    }

    /**
     * Only the given options are applied, so any placeholder or error image must already be set in
     * requestOptions.
     */
    private static void setObject(ImageView imageView, Object object, RequestOptions requestOptions)
    {
        Context appContext = imageView.getContext().getApplicationContext();
        Glide.with(appContext).load(object)
                .apply(requestOptions)
                .thumbnail(0.1f)
                .into(imageView);
    }

    /**
     * Blocks until the bitmap is decoded, so it must not run on the main thread. Disk caching is
     * off, so every call decodes from imageUri to fit inside width x height, never enlarged.
     */
    public static WeakReference<Bitmap> getImage(Context context, Uri imageUri, int width, int height) throws ExecutionException, InterruptedException
    {
        Context appContext = context.getApplicationContext();
        FutureTarget<Bitmap> futureTarget = Glide.with(appContext)
                .asBitmap().load(imageUri)
                .apply(new RequestOptions()
                        .override(width, height)
                        .downsample(DownsampleStrategy.CENTER_INSIDE)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .submit();
        // get() waits for the decode and rethrows a load failure as ExecutionException.
        // Interrupting the thread raises InterruptedException.
        return new WeakReference<>(futureTarget.get());
    }
}
