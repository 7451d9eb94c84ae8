/*
 * Shows a one-off alert banner whose background, icon and button color follow one of three types,
 * with an optional action button. The message and type come from the constructor. setAction stores
 * the button text and listener, and inflate reads both, so setAction must run before inflate for
 * the button row to appear. inflate builds an AlertHolder, styles it, and adds its root directly
 * to the parent. The holder's click handler reads the listener field at click time.
 */
package com.oblavia.android.apps.live.listitem;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

public class AlertItem extends ListItem {
    /**
     * Type codes compared in inflate; any value other than TYPE_PLAIN or TYPE_WARNING gets the
     * default info styling.
     */
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_WARNING = 1;
    public static int TYPE_PLAIN = 2;

    private AlertHolder holder;

    private String message;
    private int type = TYPE_DEFAULT;
    private String buttonText;
    private ActionListener listener;

    public AlertItem( String message, int type ) {
        this.message = message;
        this.type = type;
    }

    public void inflate(LayoutInflater inflater, ViewGroup parent ) {
        // An empty or null message skips the whole item, so nothing is created or added to the
        // parent.
        if ( TextUtils.isEmpty( message ) )
            return;

        holder = new AlertHolder( inflater, parent );

        // PLAIN uses the primary color, or the card background in dark mode, and hides the icon.
        if ( type == TYPE_PLAIN ) {
            if ( ! DesignTheme.isDarkMode() )
                Utility.setViewBackgroundColor( holder.root, DesignTheme.getPrimaryColor() );
            else
                Utility.setViewBackgroundColor( holder.root, ThemeColors.cardBackgroundColor );

            holder.alertIcon.setVisibility( View.GONE );

            holder.actionButton.setTextColor( DesignTheme.getPrimaryColor() );
        }
        else if ( type == TYPE_WARNING ) {
            Utility.setViewBackgroundColor( holder.root, ThemeColors.warningColor );

            holder.alertIcon.setVisibility( View.VISIBLE );
            holder.alertIcon.setImageResource( R.drawable.action_warning_40 );

            holder.actionButton.setTextColor( ThemeColors.warningColor );
        }
        else {
            Utility.setViewBackgroundColor( holder.root, DesignTheme.getPrimaryColor() );

            holder.alertIcon.setVisibility( View.VISIBLE );
            holder.alertIcon.setImageResource( R.drawable.action_info_40 );

            holder.actionButton.setTextColor( DesignTheme.getPrimaryColor() );
        }

        holder.alertText.setText( message );

        // The action row is shown only when setAction gave a non-null listener before inflate. A
        // null button text then shows an empty button.
        if ( listener != null ) {
            holder.actionLayout.setVisibility( View.VISIBLE );
            holder.actionButton.setText(buttonText != null ? buttonText : "" );
        }
        else {
            holder.actionLayout.setVisibility( View.GONE );
        }

        // Adds the root straight to the parent instead of going through addToGroup, so the
        // dark-theme pass in ListItem is not applied here.
        parent.addView( holder.root );
    }

    /**
     * Only stores the values; calling it after inflate changes neither the visible row nor the
     * button text, though the click handler will use the new listener.
     */
    public void setAction(String buttonText, ActionListener listener) {
        this.buttonText = buttonText;
        this.listener = listener;
    }

    class AlertHolder  {
        View root;

        private TextView alertText;
        private ImageView alertIcon;
        private LinearLayout actionLayout;
        private Button actionButton;

        AlertHolder(LayoutInflater inflater, ViewGroup group) {
            root = inflater.inflate( R.layout.item_alert, group, false );

            alertText = root.findViewById(R.id.itemAlert_alertText );
            alertIcon = root.findViewById(R.id.itemAlert_alertIcon );
            actionLayout = root.findViewById(R.id.itemAlert_actionLayout );
            actionButton = root.findViewById(R.id.itemAlert_actionButton );
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the outer item's listener at click time, so a later setAction still
                    // changes what a click does.
                    if ( listener != null )
                        listener.onAction();
                }
            });
        }
    }
}
