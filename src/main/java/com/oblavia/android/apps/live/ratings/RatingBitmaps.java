/*
 * Turns a numeric rating into five star icons. getRatingBitmaps picks an icon index per star from
 * the rating's half-step tier, then fetches each index from a static cache that is filled lazily
 * from iconResIds. The cache is shared by every caller, so one Bitmap object can fill several
 * slots of a result and of later results.
 */
package com.oblavia.android.apps.live.ratings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.Utility;

/**
 * 评分位图
 */
public class RatingBitmaps {
    /**
     * Length of each returned array.
     */
    public static int starCount = 5;
    private static int bitmapCount = 10;
    private static int iconSize = 14;
    private static int indexEmpty = 0;
    private static int index1 = 1;
    private static int index2 = 2;
    private static int index3 = 3;
    private static int index4 = 4;
    private static int index5 = 5;
    private static int index6 = 6;
    private static int index7 = 7;
    private static int index8 = 8;
    private static int index9 = 9;
    /**
     * Ten drawables, one per icon index, set once in the static block.
     */
    private static int[] iconResIds = new int[bitmapCount];
    /**
     * Decoded bitmap per icon index, null until first requested, then kept for the life of the
     * process.
     */
    private static Bitmap[] cachedBitmaps;

    static {
        iconResIds[indexEmpty] = R.drawable.yelp_14x14_0;
        iconResIds[index1] = R.drawable.yelp_14x14_1;
        iconResIds[index2] = R.drawable.yelp_14x14_1_5;
        iconResIds[index3] = R.drawable.yelp_14x14_2;
        iconResIds[index4] = R.drawable.yelp_14x14_2_5;
        iconResIds[index5] = R.drawable.yelp_14x14_3;
        iconResIds[index6] = R.drawable.yelp_14x14_3_5;
        iconResIds[index7] = R.drawable.yelp_14x14_4;
        iconResIds[index8] = R.drawable.yelp_14x14_4_5;
        iconResIds[index9] = R.drawable.yelp_14x14_5;
        cachedBitmaps = new Bitmap[bitmapCount];
        for (int i = 0; i < bitmapCount; i++) {
            cachedBitmaps[i] = null;
        }
    }

    /**
     * Ratings below 1.0 leave all five slots at indexEmpty, and so does NaN because every
     * comparison fails. Ratings above 5.0 land in the 4.5 tier.
     */
    public static Bitmap[] getRatingBitmaps(Context context, double rating) {
        int[] indices = new int[starCount];
        for (int i = 0; i < starCount; i++) {
            indices[i] = indexEmpty;
        }
        // Only exactly 5.0 takes this branch; 4.99 gets the 4.5 tier.
        if (rating == 5.0d) {
            for (int i2 = 0; i2 < 5; i2++) {
                indices[i2] = index9;
            }
        } else if (rating >= 4.5d) {
            for (int i3 = 0; i3 < 4; i3++) {
                indices[i3] = index7;
            }
            indices[4] = index8;
        } else if (rating >= 4.0d) {
            for (int i4 = 0; i4 < 4; i4++) {
                indices[i4] = index7;
            }
        } else if (rating >= 3.5d) {
            // For 3.7 the indices end as 5, 5, 5, 6, 0, with the fifth slot keeping indexEmpty.
            indices[0] = index5;
            indices[1] = index5;
            indices[2] = index5;
            indices[3] = index6;
        } else if (rating >= 3.0d) {
            indices[0] = index5;
            indices[1] = index5;
            indices[2] = index5;
        } else if (rating >= 2.5d) {
            indices[0] = index3;
            indices[1] = index3;
            indices[2] = index4;
        } else if (rating >= 2.0d) {
            indices[0] = index3;
            indices[1] = index3;
        } else if (rating >= 1.5d) {
            indices[0] = index1;
            indices[1] = index2;
        } else if (rating >= 1.0d) {
            indices[0] = index1;
        }
        Resources res = context.getResources();
        Bitmap[] bitmaps = new Bitmap[starCount];
        for (int i5 = 0; i5 < starCount; i5++) {
            int idx = indices[i5];
            // Each index is decoded at most once, through Utility.getResourceBitmap at iconSize.
            Bitmap bitmap = cachedBitmaps[idx];
            if (bitmap == null) {
                cachedBitmaps[idx] = Utility.getResourceBitmap(res, iconResIds[idx], iconSize, true);
            }
            bitmaps[i5] = cachedBitmaps[idx];
        }
        return bitmaps;
    }
}
