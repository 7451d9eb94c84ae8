package com.oblavia.android.apps.live.widget;

import android.graphics.Bitmap;

import com.oblavia.android.apps.live.framework.AppConfig;

import java.net.URL;

public final class ImageLoaderKt {
  /**
   * Helper to fetch a bitmap decoded to a desired size in a particular unit measure, synchronously on
   * the current thread.  This should be called only from a background worker thread.
   * @param urlString of remote bitmapped image
   * @param size number of specified units the bitmap should fit
   * @param sizeUnit unit measure of requested size
   * @return Bitmap decoded to size, if possible, else null if urlString is empty or any error occurred
   */
  public static final Bitmap loadBitmapSized(String urlString, int size, ImageRequest.SizeUnit sizeUnit) {
    // urlString must not be null; an empty string returns null without any lookup.
    if (urlString.length() == 0) {
      return null;
    }
    NetworkImageTarget target = new NetworkImageTarget(urlString);
    int maxShortEdge = 0;
    if (size > 0) {
      // Example: size 48 in UNIT_DP at density 2 asks the target for a 96 px edge. Size 0 passes 0
      // for both edges.
      maxShortEdge = sizeUnit == ImageRequest.SizeUnit.UNIT_PX ? size : (int)(size * AppConfig.getDensity());
    }
    URL url = target.getUrl(maxShortEdge, maxShortEdge);
    if (url != null) {
      ImageRequest imageRequest = new ImageRequest(url);
      if (size > 0) {
        imageRequest.setSize(size, sizeUnit);
      }
      ImageResult sr = fetchBitmap(imageRequest);
      // Any recorded error discards the bitmap. A non-200 response already has a null bitmap.
      if (sr.getError() == null) {
        return sr.getBitmap();
      }
      return null;
    }
    return null;
  }

  /** Applies default arguments selected by mask: bit 2 uses size 0, bit 4 uses UNIT_DP. */
  public static Bitmap loadBitmapSized$default(String urlString, int s, ImageRequest.SizeUnit u, int mask, Object marker) {
    boolean isMask2 = (mask & 2) != 0;
    int size = isMask2 ? 0 : s;
    ImageRequest.SizeUnit sizeUnit = ((mask & 4) != 0) ? ImageRequest.SizeUnit.UNIT_DP : u;
    return loadBitmapSized(urlString, size, sizeUnit);
  }

  private static final ImageResult fetchBitmap(ImageRequest request) {
    // The local cache is tried first and the network is used only when no stream opens.
    ImageDownloader.DownloadResult dr = ImageDownloader.decodeFromStream(request);
    if (dr != null) {
      return new ImageResult(request, dr.error, dr.bitmap);
    }
    ImageDownloader.DownloadResult dt = ImageDownloader.download(request);
    return new ImageResult(request, dt.error, dt.bitmap);
  }

  /**
   * Helper to fetch a bitmap at its original size, synchronously on the current thread.
   * This should be called only from a background worker thread.
   * @param urlString of remote bitmapped image
   * @return Bitmap decoded, if possible, else null if urlString is empty or any error occurred
   */
  public static final Bitmap loadBitmap(String urlString) {
    // Mask 6 sets bits 2 and 4, giving size 0 in UNIT_DP, so the image keeps its original size.
    return loadBitmapSized$default(urlString, 0, null, 6, null);
  }
}
