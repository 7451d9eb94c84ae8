/*
 * Shows a remote image in a single child ImageView that fills this FrameLayout. Once layout gives
 * the view a nonzero size, updateTargetSize derives the pixel size to request, the
 * NetworkImageTarget turns it into a URL, and loadImage sends an ImageRequest to ImageDownloader.
 * currentRequest holds the one request whose callback may still update the image: starting a new
 * load, setting another target, or detaching replaces or clears it, and onImageLoaded ignores any
 * other result. Preset size, crop, circular and scale type come from XML attributes or setters,
 * and are saved and restored with the target through a Bundle.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.ThemeIds;
import com.oblavia.android.apps.live.framework.DebugLog;

import java.net.URL;

public class NetworkImageView extends FrameLayout {
    /**
     * Counts constructions across all instances; each view takes the next value as its instanceId,
     * which is also saved and restored with state.
     */
    private static int instanceCounter = 0;
    public int instanceId = 0;

    /**
     * Width and height last derived by updateTargetSize and passed to the target's URL; 0 means
     * either no size yet or that the dimension is left out.
     */
    private int requestWidth = 0;
    private int requestHeight = 0;
    private ImageView imageView;
    private int presetSize = -1;
    private boolean cropped = true;
    private boolean circular = false;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
    private ImageRequest currentRequest = null;
    private NetworkImageTarget imageTarget = null;
    private boolean reloadOnAttach = false;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initImageView(context);
        readAttributes(attrs);
    }

    /**
     * Only the -1 case depends on fillWidth: onMeasure passes true and gets the normal size for
     * wrap content, while updateTargetSize passes false and gets 0, meaning no preset.
     */
    private int getPresetPixelSize(boolean fillWidth) {
        final int resourceId;
        // Preset sizes: -4 large, -3 normal, -2 small, -1 wrap content.
        switch (presetSize) {
            case -4:
                resourceId = R.dimen.com_oblavia_networkimageview_preset_size_large;
                break;

            case -3:
                resourceId = R.dimen.com_oblavia_networkimageview_preset_size_normal;
                break;

            case -2:
                resourceId = R.dimen.com_oblavia_networkimageview_preset_size_small;
                break;

            case -1:
                // Fill width or height measures regardless of layout width or height.
                if (fillWidth) {
                    resourceId = R.dimen.com_oblavia_networkimageview_preset_size_normal;
                } else {
                    return 0;
                }
                break;

            default:
                return 0;
        }
        Resources resources = getResources();
        return resources.getDimensionPixelSize(resourceId);
    }

    private void initImageView(Context context) {
        removeAllViews();
        imageView = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        scaleType = ImageView.ScaleType.CENTER_INSIDE;
        imageView.setScaleType(scaleType);
        addView(imageView);
        instanceId = instanceCounter++;
    }

    private void readAttributes(AttributeSet attrs) {
        int[] attrSet = ThemeIds.themeAttrs;

        // Indexes 0, 1 and 2 read scale type, crop and preset size from ThemeIds.themeAttrs; an
        // absent preset defaults to -1, and any value outside -1 to -4 makes setPresetSize throw.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, attrSet);
        setPresetSize(a.getInt(2, -1));
        cropped = a.getBoolean(1, true);
        final int scaleType = a.getInteger(0, -1);
        a.recycle();
        if (scaleType != -1) {
            // The attribute value is used as an ordinal into ImageView.ScaleType.
            setScaleType(ImageView.ScaleType.values()[scaleType]);
        }
    }

    /**
     * onImageLoaded callback method when an image has been loaded
     */
    private void onImageLoaded(ImageResult result) {
        ImageRequest request = result.getRequest();

        // Check if the current target is out of date and ignore it if so.
        if (request != currentRequest) {
            return;
        }
        // Guards to only update UI if needed.
        currentRequest = null;
        // error collects either the download exception text or a missing-bitmap marker; a
        // successful bitmap leaves it null.
        String error = null;
        Exception downloadException = result.getError();
        if (downloadException != null) {
            error = downloadException.toString();

        } else {
            final Bitmap bitmap = result.getBitmap();
            if (bitmap != null) {
                // Circular mode wraps the bitmap in a RoundedBitmapDrawable; the flag is read
                // here, so changing it affects only later loads.
                if (circular) {
                    RoundedBitmapDrawable roundedBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    roundedBitmapDrawable.setCircular(true);
                    imageView.setImageDrawable(roundedBitmapDrawable);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                error = "noResponseImage";
            }
        }

        // Don't clear the last image if we are using the cache.
        if (error != null) {
            // The flag is set only when loadImage runs with cached false; in that case a failure
            // keeps the shown image, otherwise the image is replaced by a transparent drawable.
            if (!request.isFlag()) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, Log.ERROR,
                        "NetworkImageView",
                        "Clearing bitmap error=" + error);
                imageView.setImageResource(R.drawable.transparent_16);
            } else {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, Log.ERROR,
                        "NetworkImageView",
                        "Keeping cached bitmap error=" + error);
            }
        }
    }

    private void requestImageIfNeeded(boolean force) {
        boolean updated = updateTargetSize();
        // Both sizes stay 0 until a layout with nonzero dimensions, so no request goes out before
        // then, even when forced.
        if (requestWidth == 0 && requestHeight == 0) {
            return;
        }
        // force loads even when the size is unchanged; otherwise a reload happens only when
        // updateTargetSize reports a new size.
        if (imageTarget != null && (updated || force)) {
            loadImage(true);
        }
    }

    private void loadImage(boolean cached) {
        // getUrl returns null when there is no url or a URL cannot be built, and then nothing is
        // requested.
        URL url = imageTarget.getUrl(requestHeight, requestWidth);
        if (url == null) {
            return;
        }

        // Create a new request.
        ImageRequest request = new ImageRequest(url);
        // The request is sized by the larger side of the view in pixels, independent of the crop
        // rules in updateTargetSize.
        int targetSize = Math.max(getWidth(), getHeight());
        request.setSize(targetSize, ImageRequest.SizeUnit.UNIT_PX);
        request.setCallback(this::onImageLoaded);

        if (!cached) {
            request.setFlag(true);
        }

        // Cancel previous requests, to reduce duplicate load.
        if (currentRequest != null) {
            // The replaced request is cancelled, and if its callback still arrives it no longer
            // matches currentRequest.
            ImageDownloader.cancelRequest(currentRequest);
        }

        currentRequest = request;
        ImageDownloader.downloadAsync(request);
    }


    private boolean updateTargetSize() {
        int h = getHeight();
        int w = getWidth();
        // Wait until after the layout manager has populated this view with non-zero dimensions.
        if (w < 1 || h < 1) {
            return false;
        }
        int targetHeight = h;
        int targetWidth = w;

        // Adjust parameters if we have a preset size or clipping
        int presetSize = getPresetPixelSize(false);
        // A preset makes the target square at the preset size before the crop rule below.
        if (presetSize != 0) {
            targetHeight = presetSize;
            targetWidth = targetHeight;
        }

        // Cropped targets become square on the smaller side; uncropped ones keep only that side
        // and zero the other. For example, 300 wide by 200 high gives 200 by 200 cropped and 0 by
        // 200 uncropped, and buildUrl leaves zero sizes out of the URL.
        if (targetWidth <= targetHeight) {
            targetHeight = isCropped() ? targetWidth : 0;
        } else {
            targetWidth = isCropped() ? targetHeight : 0;
        }

        // Update only if the target image size changed.
        boolean changed = false;
        if (targetWidth != requestWidth || targetHeight != requestHeight) {
            changed = true;
        }

        requestWidth = targetWidth;
        requestHeight = targetHeight;

        return changed;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the request so a late callback no longer matches and is ignored; the download
        // itself is not cancelled. A dropped load is started again on the next attach.
        reloadOnAttach = currentRequest != null;
        currentRequest = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (reloadOnAttach) {
            reloadOnAttach = false;
            requestImageIfNeeded(true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass rechecks the size, but only a changed target size triggers a new load.
        requestImageIfNeeded(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean needInit = false;
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int specType = MeasureSpec.getMode(heightMeasureSpec);
        // Only a non-exact spec with wrap_content is replaced: that side gets the preset pixel
        // size and an EXACTLY spec, so the MATCH_PARENT ImageView is measured to it; a side that
        // is not replaced keeps its spec size.
        if (specType != MeasureSpec.EXACTLY) {
            if (layoutParams.height == LayoutParams.WRAP_CONTENT) {
                measuredHeight = getPresetPixelSize(true);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight,
                        MeasureSpec.EXACTLY);
                needInit = true;
            }
        }
        specType = MeasureSpec.getMode(widthMeasureSpec);
        if (specType != MeasureSpec.EXACTLY) {
            if (layoutParams.width == LayoutParams.WRAP_CONTENT) {
                measuredWidth = getPresetPixelSize(true);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
                needInit = true;
            }
        }

        // When a side was replaced, this view sets its own size and measures its children directly
        // instead of using FrameLayout's measure.
        if (needInit) {
            setMeasuredDimension(measuredWidth, measuredHeight);
            measureChildren(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle, as built by onSaveInstanceState, is unpacked; any other state type goes
        // straight to the superclass.
        if (state.getClass() != Bundle.class) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState((Parcelable) bundle.getParcelable("NetworkImageView_superState"));
        presetSize = bundle.getInt("NetworkImageView_presetSize");
        cropped = bundle.getBoolean("NetworkImageView_isCropped");
        circular = bundle.getBoolean("NetworkImageView_isCircular");
        scaleType = (ImageView.ScaleType) bundle.getSerializable("NetworkImageView_scaleType");
        // The target is restored, but this method starts no load itself.
        imageTarget = bundle.getParcelable("NetworkImageView_networkImageTarget");
        // A missing instance id reads back as -1.
        instanceId = bundle.getInt("fuckId", -1);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("NetworkImageView_superState", state);
        bundle.putInt("NetworkImageView_presetSize", presetSize);
        bundle.putBoolean("NetworkImageView_isCropped", cropped);
        bundle.putSerializable("NetworkImageView_scaleType", scaleType);
        bundle.putParcelable("NetworkImageView_networkImageTarget", imageTarget);
        bundle.putBoolean("NetworkImageView_isCircular", circular);
        bundle.putInt("fuckId", instanceId);
        return bundle;
    }

    public final void clearColorFilter() {
        imageView.setColorFilter(null);
    }

    public final boolean isCropped() {
        return cropped;
    }

    public final NetworkImageTarget getNetworkImageTarget() {
        return imageTarget;
    }

    public final void setBitmapTarget(Bitmap bitmap) {
        // Clear the previously set image.
        if (imageTarget != null) {
            // A pending request is cancelled only when a target was set; a null bitmap leaves the
            // current image shown.
            if (currentRequest != null) {
                ImageDownloader.cancelRequest(currentRequest);
                currentRequest = null;
            }
            imageTarget = null;
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    public final void setCircular(boolean circular) {
        this.circular = circular;
    }

    public final void setColorFilter(int color) {
        imageView.setColorFilter(color);
    }

    public final void setNetworkImageTarget(NetworkImageTarget target) {
        boolean forceUpdate = false;

        // Cancel previous request if there is a new request
        if (target != null) {
            // A target with the same source URL returns early, so nothing is cancelled or
            // reloaded.
            if (imageTarget != null && imageTarget.isSameSource(target)) {
                return;
            }

            // When setting a new URL, force the view to update.
            if (currentRequest != null) {
                ImageDownloader.cancelRequest(currentRequest);
                currentRequest = null;
            }
            // A new non-null target forces a load even if the size is unchanged, though still not
            // before the view has a size; a null target clears the field and starts nothing,
            // leaving any running request in place.
            forceUpdate = true;
        }
        imageTarget = target;
        requestImageIfNeeded(forceUpdate);
    }

    private void setPresetSize(final int presetSize) {
        switch (presetSize) {
            case -1:
            case -4:
            case -3:
            case -2:
                break;
            default:
                // Only the four preset values are accepted, matching the cases in
                // getPresetPixelSize.
                throw new IllegalArgumentException("Must use a predefined preset size");
        }
        this.presetSize = presetSize;
        this.requestLayout();
    }

    public final void setResourceImageTarget(int id) {
        // Clear the previously set image.
        if (imageTarget != null || currentRequest != null) {
            if (currentRequest != null) {
                ImageDownloader.cancelRequest(currentRequest);
                currentRequest = null;
            }
            imageTarget = null;
        }
        imageView.setImageResource(id);
    }

    private void setScaleType(ImageView.ScaleType scaleType) {
        if (this.scaleType == scaleType) {
            return;
        }
        this.scaleType = scaleType;
        imageView.setScaleType(scaleType);
    }
}
