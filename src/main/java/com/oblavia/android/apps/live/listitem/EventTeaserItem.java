/*
 * Shows a teaser card with an icon, header, info text and a themed button. Content is set through
 * setIcon, setText and setButton. inflate only creates and adds the view, and updateViews copies
 * the stored content into it. updateViews uses the holder, so it must run after inflate and again
 * after any later setter call. The button's click handler reads the listener at click time, so
 * setButton needs no refresh for the listener itself.
 */
package com.oblavia.android.apps.live.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.Utility;

public class EventTeaserItem extends ListItem {
    private EventTeaserHolder holder;

    private int iconRes = -1;
    private int iconTint = -1;
    private String text = null;
    private String info = null;
    private String buttonText = null;
    private ActionListener listener = null;

    /**
     * Adds the card empty; nothing from the setters is shown until updateViews runs.
     */
    public void inflate(LayoutInflater inflater, ViewGroup parent) {
        holder = new EventTeaserHolder(inflater, parent);
        addToGroup(holder.root, parent);
    }

    public void updateViews() {
        // Icon and tint apply only when a resource was set. A tint without an icon does nothing,
        // and the tint goes on before the image.
        if (iconRes != -1) {
            if (iconTint != -1)
                holder.icon.setColorFilter( iconTint );

            holder.icon.setImageResource(iconRes);
        }

        // A null header shows as empty text, while the info view goes through setTextOrHide.
        holder.headerText.setText(text != null ? text : "");
        Utility.setTextOrHide(holder.infoText, info);
        holder.button.setText(buttonText);
    }

    public void setButton(String buttonText, ActionListener listener) {
        this.buttonText = buttonText;
        this.listener = listener;
    }

    public void setIcon(int resId, int iconTint) {
        iconRes = resId;
        this.iconTint = iconTint;
    }

    public void setText(String text, String infoText) {
        this.text = text;
        this.info = infoText;
    }

    class EventTeaserHolder {
        View root;
        Button button;
        TextView headerText;
        TextView infoText;
        ImageView icon;

        EventTeaserHolder(LayoutInflater inflater, ViewGroup parent) {
            root = inflater.inflate(R.layout.item_event_teaser, parent, false);

            LinearLayout contentLayout = (LinearLayout) root.findViewById(R.id.eventTeaser_contentLayout);
            // On tablets the content column gets a fixed width of 525dp, for example 1050px at
            // density 2, in place of the layout's width.
            if ( AppConfig.isTablet( root.getContext() ) ) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                params.width = (int)( AppConfig.getDensity() * 525 );
                contentLayout.setLayoutParams( params );

            }

            headerText = (TextView) root.findViewById(R.id.eventTeaser_headerText);
            infoText = (TextView) root.findViewById(R.id.eventTeaser_infoText);

            icon = (ImageView) root.findViewById(R.id.eventTeaser_icon);

            button = (Button) root.findViewById(R.id.eventTeaser_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAction();
                }
            });
            DesignTheme.applyButtonBackground(button);
        }

    }
}
