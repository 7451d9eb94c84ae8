/*
 * Holds the content URI for the categories table of the com.oblavia.live provider, with defaultUri
 * aliasing it.
 */
package com.oblavia.android.apps.live.provider;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public final class CategoriesContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.oblavia.live/categories");
    public static final Uri defaultUri = contentUri;

}
