/*
 * Builds one event row from a plain EventActionData bundle: an icon taken from a network URL,
 * resource, bitmap or background drawable, a title, an optional subtitle, and an optional chevron.
 * bind creates a fresh holder, applies each optional field only when it differs from its default
 * sentinel, and adds the row through addToGroup. applyImage fills the image fields of the data
 * from an EventIcons lookup, so it must run before bind to have any effect. -1 marks "not set" for
 * every int option.
 */
package com.oblavia.android.apps.live.listitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;
import com.oblavia.android.apps.live.widget.NetworkImageView;

public class EventActionItem extends ListItem {

    private EventActionHolder holder;

    public void bind(LayoutInflater inflater, ViewGroup parent, EventActionData data) {

        holder = new EventActionHolder(inflater, parent);

        // iconRes is passed as a color value to the row background.
        if ( data.iconRes != -1 ) {
            Utility.setViewBackgroundColor( holder.root, data.iconRes );
        }

        // Resizes whichever icon view will be visible and moves half the size change into each
        // margin, so the outer footprint stays about the same. Example: width 40px, iconSize 24 at
        // density 1 gives diff 16, so each margin grows by 8. A larger icon gives a negative diff,
        // and the margins shrink but never below 0.
        if ( data.iconSize != -1 ) {
            View target;
            if (data.networkUrl != null) {
                target = holder.networkIcon;
            } else {
                target = holder.icon;
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) target.getLayoutParams();
            int requestedSize = (int) (data.iconSize * AppConfig.getDensity());
            int diff = layoutParams.width - requestedSize;
            layoutParams.width = requestedSize;
            layoutParams.height = requestedSize;
            layoutParams.leftMargin = Math.max(0, layoutParams.leftMargin + (diff / 2));
            layoutParams.rightMargin = Math.max(0, layoutParams.rightMargin + (diff / 2));
            layoutParams.topMargin = Math.max(0, layoutParams.topMargin + (diff / 2));
            layoutParams.bottomMargin = Math.max(0, layoutParams.bottomMargin + (diff / 2));
            target.setLayoutParams(layoutParams);

            // The scale type goes on the local icon view whichever target was resized.
            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // iconMargin is in dp and becomes the right margin of both icon views; for example 8 at
        // density 2 gives 16px.
        if ( data.iconMargin != -1 ) {
            int density = (int) (data.iconMargin * AppConfig.getDensity());
            FrameLayout.LayoutParams layoutParams;
            layoutParams = (FrameLayout.LayoutParams) holder.icon.getLayoutParams();
            layoutParams.rightMargin = Math.max(0, density);
            holder.icon.setLayoutParams(layoutParams);
            layoutParams = (FrameLayout.LayoutParams) holder.networkIcon.getLayoutParams();
            layoutParams.rightMargin = Math.max(0, density);
            holder.networkIcon.setLayoutParams(layoutParams);
        }

        // A network URL takes over the icon slot; tint, background and local images are then
        // ignored.
        if ( data.networkUrl != null ) {
            holder.icon.setVisibility( View.GONE );
            holder.networkIcon.setVisibility( View.VISIBLE );
            holder.networkIcon.setCircular(data.circular);
            holder.networkIcon.setNetworkImageTarget( new NetworkImageTarget(data.networkUrl) );
        }
        else {
            holder.icon.setVisibility( View.VISIBLE );
            holder.networkIcon.setVisibility( View.GONE );
            if ( data.iconTint != -1 ) {
                holder.icon.setColorFilter( data.iconTint );
            }

            if ( data.backgroundDrawable != null ) {
                holder.icon.setBackgroundDrawable( data.backgroundDrawable );
            }

            // Precedence is fallback resource, then bitmap. With neither and no background
            // drawable, the icon is hidden, but a background alone still shows.
            if ( data.fallbackIconRes != -1 ) {
                holder.icon.setImageResource(data.fallbackIconRes);
            }
            else if ( data.bitmap != null ) {
                holder.icon.setImageBitmap(data.bitmap);
            }
            else if ( data.backgroundDrawable == null ) {
                holder.icon.setVisibility(View.GONE);
            }
        }

        // Without a row listener the chevron is always hidden and the row gets no click handler or
        // tag, whatever actionVisibility says.
        if ( data.rowClickListener == null ) {
            holder.chevron.setVisibility( View.GONE );
        }
        else {
            holder.chevron.setVisibility( data.actionVisibility );
            if ( data.actionVisibility == View.VISIBLE ) {
                holder.chevron.setColorFilter( ThemeColors.secondaryTextColor );

                if ( data.actionIconRes != -1 ) {
                    holder.chevron.setImageResource(data.actionIconRes);
                }

                if ( data.actionClickListener != null ) {
                    holder.chevron.setOnClickListener(data.actionClickListener);
                    // The tag is set on the chevron and on the root, so a shared listener can tell
                    // rows apart through the clicked view's tag.
                    holder.chevron.setTag( data.tag );
                }
            }

            holder.root.setOnClickListener( data.rowClickListener );
            holder.root.setTag( data.tag );
        }

        // With no subtitle the title may use at least two lines; titleMaxLines 1 becomes 2, and 3
        // stays 3.
        if ( Utility.isEmpty(data.subtitle ) && data.subtitleSpanned == null ) {
            holder.subtitle.setVisibility(View.GONE);
            holder.title.setMaxLines(Math.max(2, data.titleMaxLines));
        }
        else {
            // Colors are set only when they differ from the theme default, leaving the inflated
            // view's own color otherwise.
            if ( data.subtitleColor != ThemeColors.secondaryTextColor )
                holder.subtitle.setTextColor( data.subtitleColor );

            holder.title.setMaxLines(data.titleMaxLines);
            holder.subtitle.setMaxLines(data.subtitleMaxLines);
            holder.subtitle.setVisibility(View.VISIBLE);
            // A spanned subtitle wins over the plain string when both are set.
            holder.subtitle.setText(data.subtitleSpanned != null ? data.subtitleSpanned : data.subtitle);
        }

        if ( data.titleColor != ThemeColors.textColor )
            holder.title.setTextColor( data.titleColor );

        Utility.setTextOrHide(holder.title, data.title);

        addToGroup( holder.root, parent );
    }

    static class EventActionHolder {
        View root;

        private final ImageView icon;
        private final NetworkImageView networkIcon;
        private final TextView title;
        private final TextView subtitle;
        private final ImageView chevron;

        EventActionHolder(LayoutInflater inflater, ViewGroup group) {
            root = inflater.inflate( R.layout.item_event_action, group, false );

            icon = root.findViewById(R.id.eventViewItem_icon );
            networkIcon = root.findViewById(R.id.eventViewItem_networkIcon );
            title = root.findViewById(R.id.eventViewItem_text1 );
            subtitle = root.findViewById(R.id.eventViewItem_text2 );
            chevron = root.findViewById(R.id.eventViewItem_chevron );
        }
    }

    /**
     * Mutable option bundle read once by bind; changing it after bind has no effect on the row.
     */
    public static class EventActionData {
        public Object tag;
        public int iconRes = -1;
        public String title;
        public String subtitle;
        public Spanned subtitleSpanned = null;
        public Bitmap bitmap;
        public int titleMaxLines = 1;
        public int subtitleMaxLines = 1;
        public int titleColor = ThemeColors.textColor;
        public int subtitleColor = ThemeColors.secondaryTextColor;
        public int iconSize = -1;
        public int fallbackIconRes = -1;
        public int iconTint = -1;
        public int iconMargin = -1;
        public boolean circular = false;
        public String networkUrl;
        public int actionIconRes = -1;
        public int actionVisibility = View.VISIBLE;
        public View.OnClickListener rowClickListener = null;
        public View.OnClickListener actionClickListener = null;
        public Drawable backgroundDrawable;

        /**
         * A null EventIcons leaves every field untouched. A missing result or bitmap falls back to
         * the map icon with the action tint, which bind shows ahead of any bitmap.
         */
        public void applyImage(Context context, EventIcons eventIcons) {
            if ( eventIcons == null )
                return;

            EventIcons.IconResult iconResult = eventIcons.getIconFor( context );
            if ( iconResult == null || iconResult.bitmap == null ) {
                fallbackIconRes = R.drawable.action_map_40;
                iconTint = DesignTheme.getActionIconColor();
                return;
            }

            bitmap = iconResult.bitmap;
            // kind flag 2 gets a drawn background, kind flag 1 a tint
            if ( Utility.hasFlag( iconResult.kind, 2 ) ) {
                backgroundDrawable = DesignTheme.createButtonDrawable(40, 6);
            }
            else if ( Utility.hasFlag( iconResult.kind, 1 ) ) {
                iconTint = DesignTheme.getActionIconColor();
            }
        }
    }
}
