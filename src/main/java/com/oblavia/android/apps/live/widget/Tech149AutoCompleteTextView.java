package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;

/**
 *
 *  Provides:
 *    Adaptive drop down relative to the visible screen space
 */
public class Tech149AutoCompleteTextView extends AutoCompleteTextView {
    private View  contentRootView=null;
    private boolean hasLoggedHidden = false;
    private boolean hasAppliedHeight = false;
    private int wantedDropDownHeight;
    private int appliedDropDownHeight;

    public Tech149AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentRootView(final View root_) {
        this.contentRootView=root_;
    }

    @Override
    public void setText(CharSequence text, boolean filter) {
        // The two-argument setText is public from API 17 on. Below that, the threshold is raised
        // so the text change starts no filtering, then it is restored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.setText(text, filter);
        } else {
            if (filter) {
                setText(text);
            } else {
                // Raise the threshold so setting the text does not trigger filtering
                int threshold = getThreshold();
                setThreshold(66666);
                setText(text);
                setThreshold(threshold);
            }
        }
    }

    @Override
    public void showDropDown() {

        // Info relative to the screen
        Rect rOnScreen = new Rect();
        this.getWindowVisibleDisplayFrame(rOnScreen);

        int[] location = new int[2];
        // Location in div
        this.getLocationOnScreen(location);

        // Wanted height. A height applied by an earlier call is replaced by the wanted height
        // recorded before it was applied.
        int DDH = this.getDropDownHeight();
        if (hasAppliedHeight && DDH == appliedDropDownHeight) {
            DDH = wantedDropDownHeight;
        } else {
            wantedDropDownHeight = DDH;
        }

        // AC top Y 'location[1]'
        // AC bottom Y 'location[1]+this.getHeight()'

        int space_above = location[1] - 0; // Y 'rOnScreen.top' relative to screen
        int space_below = rOnScreen.bottom - (location[1] + this.getHeight()); // Y 'rOnScreen.bottom' relative to screen

        // Space above counts from the screen top, or from the content root's top when one is set.
        // Space below ends at the visible frame's bottom.
        if(null!=contentRootView) {
            int offset_y_in_root[] = new int[2];
            contentRootView.getLocationOnScreen(offset_y_in_root); // Y 'contentRootView.top'

            space_above=space_above-offset_y_in_root[1];
        }

        // Only when neither side fits, take the larger side minus a 10dp margin. Ties go below.
        if( space_below < DDH && space_above < DDH ) {
            if (!hasLoggedHidden) {
                //Adapt the drop down to the space remaining
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149AutoCompleteTextView", "showDropDown: adapting=true wantDDH=" + DDH + " aHB=" + space_below + " aHA=" + space_above);
            }

            boolean showBelow;
            //Calculate DDH to completely fill the larger space
            showBelow = space_below >=space_above;
            if (showBelow) {
                DDH =(int) ((float)space_below-(10.0f*AppConfig.getDensity())) ;
            } else {
                DDH = (int)((float) space_above - (10.0f* AppConfig.getDensity()));
            }
        }

        // Below 50dp the drop-down is not shown; the hidden state is logged only once per view.
        if (DDH >= 0 && DDH < (50.0f * AppConfig.getDensity())) {
            //There is not enough space to show the dropdown or a worthwhile portion of it
            if (!hasLoggedHidden) {
                hasLoggedHidden=true;
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149AutoCompleteTextView", "showDropDown: showing=false DDH="+DDH);
            }
        } else {
            //Set a real drop down height then show the drop down
            this.setDropDownHeight(DDH);
            appliedDropDownHeight = DDH;
            hasAppliedHeight = true;
            super.showDropDown();
        }
    }
}
