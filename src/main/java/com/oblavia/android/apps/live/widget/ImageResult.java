/*
 * Holds the outcome of one image load: the request it answers, the decoded bitmap and any error.
 * Both ImageDownloader and ImageLoaderKt create it.
 */
package com.oblavia.android.apps.live.widget;

import android.graphics.Bitmap;

public final class ImageResult {
    private final Bitmap bitmap;
    /**
     * Null on success. ImageLoaderKt returns the bitmap only when this is null.
     */
    private final Exception error;
    private final ImageRequest request;

    public ImageResult(ImageRequest imageRequest, Exception exception, Bitmap bitmap) {
        this.request = imageRequest;
        this.error = exception;
        this.bitmap = bitmap;
    }

    public final Bitmap getBitmap() {
        return this.bitmap;
    }
    
    public final Exception getError() {
        return this.error;
    }
    
    public final ImageRequest getRequest() {
        return this.request;
    }
}
