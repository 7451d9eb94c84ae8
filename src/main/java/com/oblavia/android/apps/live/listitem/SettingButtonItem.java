/*
 * Setting row whose main control is a button, built on SettingHintItem's inflate-and-bind flow.
 * The holder subclass supplies its own layout id, which the base holder constructor inflates, then
 * finds the button and forwards its clicks to the stored action listener. Weight must be set
 * before inflate; text can be set before or after.
 */
package com.oblavia.android.apps.live.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.R;

public class SettingButtonItem extends SettingHintItem {
    /**
     * Separate from SettingHintItem's own holder, which stays null for this class; bind receives
     * this holder explicitly.
     */
    private SettingButtonHolder holder2 = null;

    private String text2 = null;
    private float weight = -1;
    private ActionListener actionListener;

    public SettingButtonItem(String text) {
        this(text, 0);
    }

    public SettingButtonItem(String text, int flags) {
        super( text, flags );
    }

    @Override
    public void inflate(LayoutInflater inflater, ViewGroup parent ) {
        holder2 = new SettingButtonHolder( inflater, parent );
        // -1 means "keep the layout's weight"; any other value replaces the button's LinearLayout
        // weight.
        if ( weight != -1 ) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder2.button.getLayoutParams();
            params.weight = weight;
            holder2.button.setLayoutParams( params );
        }
        holder2.button.setText( text2 != null ? text2 : "" );
        // bind fills the label text view and adds the row to the parent.
        bind( holder2, parent );
    }

    /**
     * Stores the text for a later inflate and updates the button at once if already inflated; null
     * shows as empty.
     */
    public void setText( String text ) {
        text2 = text;
        if ( holder2 != null )
            holder2.button.setText( text != null ? text : "" );
    }

    public void setWeight(float settingsWeight) {
        weight = settingsWeight;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    class SettingButtonHolder extends SettingHintHolder {
        Button button;

        SettingButtonHolder(LayoutInflater inflater, ViewGroup parent) {
            super( inflater, parent );

            button = root.findViewById( R.id.settingsItem_button );
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( actionListener != null ) {
                        actionListener.onAction();
                    }
                }
            });
        }

        /**
         * Called from the base holder constructor, so the subclass layout is inflated before the
         * button lookup above.
         */
        @Override
        public int getLayoutId() {
            return R.layout.item_setting_button;
        }
    }
}
