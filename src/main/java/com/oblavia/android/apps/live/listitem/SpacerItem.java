/*
 * Adds a plain coloured strip of fixed height to a ViewGroup, spanning the container's full width.
 */
package com.oblavia.android.apps.live.listitem;

import android.view.View;
import android.view.ViewGroup;

import com.oblavia.android.apps.live.framework.AppConfig;

/**
 * A {@link ListItem}-implementation to add some clear space to the app.
 */
public class SpacerItem extends ListItem {

    private int height, color;

    public SpacerItem(int height, int color) {
        this.height = height;
        this.color = color;
    }

    public void addSpacer(ViewGroup container){
        View spacer = new View(container.getContext());
        // The height is multiplied by the display density. For example, 8 at density 2.5 gives 20
        // pixels, and the cast drops any fraction.
        int heightPx = (int) (height * AppConfig.getDensity());
        spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        spacer.setBackgroundColor(color);
        container.addView(spacer);
    }
}
