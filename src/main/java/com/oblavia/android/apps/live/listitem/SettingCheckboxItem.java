/*
 * Setting row with an optional icon, a label, an optional sub text and a checkmark toggle. inflate
 * applies the stored icon, sub text, enabled state and check state, then hands off to
 * SettingHintItem.bind for the label and adding to the parent. Icon and sub text setters only
 * count before inflate, while setChecked and setEnabled also update a live view. A click on the
 * checkmark flips the stored state through setChecked and then reports the new value with this
 * item to the CheckedListener.
 */
package com.oblavia.android.apps.live.listitem;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

public class SettingCheckboxItem extends SettingHintItem {
    private SettingCheckboxHolder holder5;
    private String subText = null;
    private boolean checked = false;
    private boolean enabled = true;
    private Bitmap iconBitmap = null;
    private int iconRes = -1;
    private int iconTint = -1;
    private CheckedListener listener4;

    public SettingCheckboxItem(String text) {
        this(text, 0);
    }

    public SettingCheckboxItem(String text, int flags) {
        super(text, flags);
    }

    @Override
    public void inflate(LayoutInflater inflater, ViewGroup parent) {
        holder5 = new SettingCheckboxHolder( inflater, parent );
        // Tint goes on before the image so it also covers the resource or bitmap set next.
        if ( iconTint != -1 )
            holder5.icon.setColorFilter( iconTint );

        // The resource wins over the bitmap; with neither, the icon view is hidden.
        if ( iconRes != -1 ) {
            holder5.icon.setImageResource( iconRes );
        }
        else if ( iconBitmap != null ) {
            holder5.icon.setImageBitmap( iconBitmap );
        }
        else {
            holder5.icon.setVisibility( View.GONE );
        }

        // With a sub text both lines are limited to one; without it the label may use two lines.
        if ( ! Utility.isEmpty( subText ) ) {
            holder5.textView.setMaxLines( 1 );
            holder5.subText.setMaxLines( 1 );
            holder5.subText.setVisibility(View.VISIBLE);
            holder5.subText.setText(subText);
        }
        else {
            holder5.textView.setMaxLines( 2 );
            holder5.subText.setVisibility( View.GONE );
        }

        holder5.checkBox.setEnabled(enabled);

        // The checkmark style depends on the label color: only the exact ThemeColors.textColor
        // gets the accent-colored mark. The default label color from SettingHintItem is
        // secondaryTextColor, so the default style applies unless setTextColor chose textColor.
        if ( getTextColor() != ThemeColors.textColor ) {
            Utility.setCheckmarkIconDefault( holder5.checkBox, checked );
        } else {
            Utility.setCheckmarkIcon( holder5.checkBox, DesignTheme.getAccentColor(), checked );
        }

        bind( holder5, parent );
    }

    /**
     * After inflate, this redraws with the same checkmark style that inflate chose.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Before inflate only the field changes, and inflate later shows it.
        if ( holder5 == null )
            return;
        if ( getTextColor() != ThemeColors.textColor )
            Utility.setCheckmarkIconDefault( holder5.checkBox, checked );
        else
            Utility.setCheckmarkIcon( holder5.checkBox, DesignTheme.getAccentColor(), checked );
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if ( holder5 != null )
            holder5.checkBox.setEnabled(enabled);
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setIconBitmap( Bitmap bitmap ) {
        iconBitmap = bitmap;
    }

    public void setIconTint(int iconTint) {
        this.iconTint = iconTint;
    }

    public void setCheckedListener(CheckedListener listener) {
        listener4 = listener;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    class SettingCheckboxHolder extends SettingHintHolder {
        ImageView icon;
        TextView subText;
        ImageView checkBox;

        private SettingCheckboxHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent);

            icon = root.findViewById( R.id.settingsItem_icon );
            subText = root.findViewById(R.id.settingsItem_subText );

            checkBox = root.findViewById( R.id.settingsItem_checkBox );
            // Only the checkmark view toggles; the label's clicks still go to SettingHintItem's
            // ClickListener.
            checkBox.setOnClickListener( (view)-> onCheckBoxClicked(view) );

            if ( DesignTheme.isDarkMode() )
                checkBox.setBackgroundResource(R.drawable.background_checkbox_dark);
        }

        private void onCheckBoxClicked(View view) {
            // The state is flipped and redrawn first, so the listener receives the new value.
            setChecked( ! checked );

            if ( listener4 != null )
                listener4.onCheckedChanged( checked, SettingCheckboxItem.this );
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_setting_checkbox;
        }
    }
}
