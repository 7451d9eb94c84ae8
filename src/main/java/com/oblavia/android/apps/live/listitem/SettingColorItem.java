/*
 * Setting row with a button and a round color swatch. The swatch is drawn as a bitmap of iconSize
 * pixels in the stored color, both at inflate and on each later setColor once inflated. Button
 * clicks go to the stored ActionListener, read at click time.
 */
package com.oblavia.android.apps.live.listitem;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.Utility;

public class SettingColorItem extends SettingHintItem {
    private SettingColorHolder holder3;
    private ActionListener listener2;
    /**
     * Defaults are taken when the item is constructed, so theme or density changes afterwards do
     * not affect this item.
     */
    private int color = DesignTheme.getPrimaryColor();
    /**
     * Swatch size in pixels, 20dp; for example 40px at density 2.
     */
    private int iconSize = (int) (20 * AppConfig.getDensity());

    public SettingColorItem(String text) {
        this(text, 0);
    }

    public SettingColorItem(String text, int flags) {
        super( text, flags );
    }

    @Override
    public void inflate(LayoutInflater inflater, ViewGroup parent ) {
        holder3 = new SettingColorHolder( inflater, parent );
        Bitmap circle = Utility.createCircleWithBorder( iconSize, color );
        holder3.colorIcon.setImageBitmap( circle );

        bind( holder3, parent );
    }

    public void setText( String text ) {
        // Not stored: text set before inflate is lost, and after inflate it goes straight to the
        // button.
        if ( holder3 != null ) {
            holder3.button.setText( text );
        }
    }

    public void setColor(int color) {
        // The color is stored even before inflate, so inflate draws the latest value.
        this.color = color;
        if ( holder3 != null ) {
            Bitmap circle = Utility.createCircleWithBorder(iconSize, color);
            holder3.colorIcon.setImageBitmap(circle);
        }
    }

    public void setActionListener(ActionListener listener) {
        this.listener2 = listener;
    }

    class SettingColorHolder extends SettingHintHolder {
        Button button;
        ImageView colorIcon;

        SettingColorHolder(LayoutInflater inflater, ViewGroup parent) {
            super( inflater, parent );

            button = root.findViewById( R.id.settingsItem_button );
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener2 != null)
                        listener2.onAction();
                }
            });

            colorIcon = root.findViewById(R.id.settingsItem_colorIcon );
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_setting_button_color;
        }
    }
}
