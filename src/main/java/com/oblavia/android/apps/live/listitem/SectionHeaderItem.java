package com.oblavia.android.apps.live.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

/**
 * A simple {@link ListItem}-implementation for a section title.
 */
public class SectionHeaderItem extends ListItem {

    private String title;
    private String subtitle;
    private SettingsListener settingsListener;

    private SectionHeaderHolder holder;
    /**
     * Read only in createView, so it must be set before. createView turns focusability on but
     * never off.
     */
    private boolean focusable = false;

    public SectionHeaderItem(String title) {
        this.title = title;
        this.subtitle = null;
        this.settingsListener = null; // to be set later if available
    }

    public void createView(LayoutInflater inflater, ViewGroup parent){
        holder = new SectionHeaderHolder(inflater, parent);
        if (focusable){
            holder.root.setFocusableInTouchMode(true);
            holder.root.setFocusable(true);
        }
        // A null title shows as an empty string here; setTitle passes null through unchanged.
        holder.title.setText(title != null ? title : "");
        Utility.setTextOrHide(holder.subtitle, subtitle);
        // Visibility is decided once, here. A listener set later is still called on click, but
        // does not show the icon.
        holder.settingsIcon.setVisibility(settingsListener != null ? View.VISIBLE : View.GONE);
        addToGroup(holder.root, parent);
    }

    /**
     * Does nothing before createView has run.
     */
    public void requestHeaderFocus(){
        if (holder != null) {
            holder.root.requestFocus();
        }
    }

    public void setFocusable(boolean focusable){
        this.focusable = focusable;
    }

    /**
     * Set a {@link SettingsListener} to link this header with a settings click.
     * @param settingsListener The listener to inform about settings clicks.
     */
    public void setSettingsListener(SettingsListener settingsListener){
        this.settingsListener = settingsListener;
    }

    /**
     * Set the subtitle of the header.
     * @param subtitle The subtitle to be shown on the view.
     */
    public void setSubtitle(String subtitle){
        this.subtitle = subtitle;
        // Before createView, the value is only stored and shown when the view is created.
        if (holder != null){
            Utility.setTextOrHide(holder.subtitle, subtitle);
        }
    }

    /**
     * Set the title of the header.
     * @param title The title to be shown on the view.
     */
    public void setTitle(String title){
        this.title = title;
        if (holder != null) {
            holder.title.setText(title);
        }
    }

    /**
     * Listener to react on click events on the settings icon of the section header.
     */
    public interface SettingsListener{
        void onSettingsClicked();
    }

    /**
     * The {@link SectionHeaderHolder} bundles every needed view.
     */
    class SectionHeaderHolder {
        View root;
        TextView title, subtitle;
        ImageView settingsIcon;

        SectionHeaderHolder(LayoutInflater inflater, ViewGroup container) {
            root = inflater.inflate(R.layout.item_event_section_header, container, false);
            title = root.findViewById(R.id.eventView_sectionHeaderText);
            subtitle = root.findViewById(R.id.eventView_sectionSubHeaderText);
            settingsIcon = root.findViewById(R.id.eventView_sectionHeaderSettingsIcon);
            settingsIcon.setColorFilter(ThemeColors.secondaryTextColor);
            settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so a later setSettingsListener takes
                    // effect without recreating the view.
                    if (settingsListener != null){
                        settingsListener.onSettingsClicked();
                    }
                }
            });
        }
    }
}
