package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

/**
 * The app's map view, as the map screens' layouts declare it. The screens forward their lifecycle
 * to it and get the map through getMapAsync.
 */
public class Tech149MapView extends MapView {

    public Tech149MapView(Context context) {
        super(context);
    }

    public Tech149MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tech149MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
