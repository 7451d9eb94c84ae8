/*
 * Describes one image to load: its URL, an optional largest edge in pixels, a callback for the
 * result and a flag. ImageDownloader reads these values to fetch, resize and deliver the image.
 */
package com.oblavia.android.apps.live.widget;

import com.oblavia.android.apps.live.framework.AppConfig;

import java.net.URL;

public final class ImageRequest {
    /**
     * ImageDownloader resizes only when this is above 0, so the default -1 keeps the decoded size.
     */
    private int maxSize;  //maximum edge length in pixels, -1 if not set
    
    /**
     * ImageDownloader compares pending keys by URL identity, so two requests merge only when they
     * share this same URL object.
     */
    private final URL url;
    private Callback callback;
    private boolean flag;

    public ImageRequest(URL url) {
        this.maxSize = -1;
        this.callback = null;
        this.flag = false;
        this.url = url;
    }
    
    public final Callback getCallback() {
        return this.callback;
    }

    public final int getMaxSize() {
        return this.maxSize;
    }
    
    public final URL getUrl() {
        return this.url;
    }

    public final boolean isFlag() {
        return this.flag;
    }

    public final void setCallback(Callback callback) {
      this.callback = callback;
    }

    public final void setFlag(boolean z) {
      this.flag = z;
    }
    
    public final void setSize(int size, SizeUnit sizeUnit) {
        // Any unit other than UNIT_PX counts as dp; for example, 48 dp at density 3.0 gives 144
        // px, with fractions truncated.
        this.maxSize = sizeUnit != SizeUnit.UNIT_PX
            ? (int)(size * AppConfig.getDensity())
            : size;
    }

    /**
     * ImageDownloader posts onResult to the main thread, and it skips delivery when no callback is
     * set.
     */
    public interface Callback {
      void onResult(ImageResult imageResult);
    }

    public static enum SizeUnit {
      UNIT_PX,
      UNIT_DP;
    }
}
