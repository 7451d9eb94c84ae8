/*
 * Setting row with a main button and a separate clear icon, each with its own ActionListener.
 * inflate builds the holder from the clear-button layout and binds it through SettingHintItem.
 * setText and setClearVisible use the holder directly, so they must only be called after inflate.
 * Listener setters may be called at any time, because the click handlers read the fields when
 * clicked.
 */
package com.oblavia.android.apps.live.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;

public class SettingClearItem extends SettingHintItem {
    private SettingClearHolder holder4;
    private ActionListener listener3;
    private ActionListener clearListener;

    public SettingClearItem(String text) {
        this(text, 0);
    }

    public SettingClearItem(String text, int flags) {
        super( text, flags );
    }

    @Override
    public void inflate(LayoutInflater inflater, ViewGroup parent ) {
        holder4 = new SettingClearHolder( inflater, parent );
        bind( holder4, parent );
    }

    public void setText( String text ) {
        // Uses the holder without a null check and does not store the text, so it works only after
        // inflate.
        holder4.button.setText( text );
    }

    public void setActionListener(ActionListener listener) {
        this.listener3 = listener;
    }

    public void setClearListener(ActionListener listener4) {
        clearListener = listener4;
    }

    /**
     * Hiding the clear icon resets the padding to 5dp all round; showing it widens the right
     * padding to 34dp to reserve room for the icon. At density 2 that is 10px and 68px.
     */
    public void setClearVisible( boolean isVisible ) {
        int density5 = (int)( AppConfig.getDensity() * 5 );
        int density34 = (int)( AppConfig.getDensity() * 34 );

        if ( ! isVisible ) {
            holder4.clearIcon.setVisibility( View.GONE );
            holder4.button.setPadding( density5, density5, density5, density5 );
        } else {
            holder4.clearIcon.setVisibility( View.VISIBLE );
            holder4.button.setPadding( density5, density5, density34, density5 );
        }
    }

    class SettingClearHolder extends SettingHintHolder {
        Button button;
        ImageView clearIcon;

        SettingClearHolder(LayoutInflater inflater, ViewGroup parent) {
            super( inflater, parent );

            button = root.findViewById( R.id.settingsItem_button );
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener3 != null)
                        listener3.onAction();
                }
            });

            clearIcon = root.findViewById(R.id.settingsItem_clearIcon );
            clearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clearListener != null)
                        clearListener.onAction();
                }
            });
            // The icon is tinted once with the action color when the holder is built.
            clearIcon.setColorFilter( DesignTheme.getActionIconColor() );
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_setting_button_x;
        }
    }
}
