package com.oblavia.android.apps.live.listitem;

import android.view.View;
import android.view.ViewGroup;

import com.oblavia.android.apps.live.framework.DesignTheme;

/** base for items that inflate their own view and add it to a parent group */
public abstract class ListItem {
    /**
     * Caller-owned payload; stored and returned as is.
     */
    private Object data = null;

    /** called on actually adding to parent */
    void addToGroup(View viewGroup, ViewGroup parent ) {
        if ( viewGroup == null || parent == null )
            return;

        DesignTheme.applyDarkThemeToView( viewGroup );

        parent.addView( viewGroup );
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public interface CheckedListener {
        void onCheckedChanged( boolean isChecked, ListItem item );
    }

    public interface ActionListener {
        void onAction();
    }

    public interface ClickListener {
        void onClick();
    }
}
