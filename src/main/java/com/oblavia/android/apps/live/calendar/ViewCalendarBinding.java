/*
 * Looks up the child views of a calendar screen layout by resource id and holds them in final
 * fields for direct access. inflate builds the view tree from fragment_view_calendar, optionally
 * attaches it to the parent, then hands the root to bind; bind can also be called on a tree
 * inflated elsewhere. bind checks each required child in a fixed order and stops at the first one
 * absent, so a binding only exists when every listed id was found. The root must be a FrameLayout,
 * since bind casts it before construction.
 */
package com.oblavia.android.apps.live.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.oblavia.android.apps.live.R;

public final class ViewCalendarBinding {
    /**
     * Each lookup first stores its id in i, so when a findViewById returns null the nested checks
     * fall through with i still naming that view, and the exception at the end reports it; for
     * example, if contentItems is absent, i holds R.id.contentItems and the message names that
     * resource.
     */
    public static ViewCalendarBinding bind(View view) {
        int i = R.id.bottomBar;
        LinearLayout bottomBar = view.findViewById(R.id.bottomBar);
        if (bottomBar != null) {
            i = R.id.bottomBarActionDeleteIcon;
            ImageView bottomBarActionDeleteIcon = view.findViewById(R.id.bottomBarActionDeleteIcon);
            if (bottomBarActionDeleteIcon != null) {
                i = R.id.bottomBarActionDeleteLayout;
                LinearLayout bottomBarActionDeleteLayout = view.findViewById(R.id.bottomBarActionDeleteLayout);
                if (bottomBarActionDeleteLayout != null) {
                    i = R.id.bottomBarActionEditIcon;
                    ImageView bottomBarActionEditIcon = view.findViewById(R.id.bottomBarActionEditIcon);
                    if (bottomBarActionEditIcon != null) {
                        i = R.id.bottomBarActionEditLayout;
                        LinearLayout bottomBarActionEditLayout = view.findViewById(R.id.bottomBarActionEditLayout);
                        if (bottomBarActionEditLayout != null) {
                            i = R.id.bottomBarActionExportIcon;
                            ImageView bottomBarActionExportIcon = view.findViewById(R.id.bottomBarActionExportIcon);
                            if (bottomBarActionExportIcon != null) {
                                i = R.id.bottomBarActionExportLayout;
                                LinearLayout bottomBarActionExportLayout = view.findViewById(R.id.bottomBarActionExportLayout);
                                if (bottomBarActionExportLayout != null) {
                                    i = R.id.bottomBarActions;
                                    LinearLayout bottomBarActions = view.findViewById(R.id.bottomBarActions);
                                    if (bottomBarActions != null) {
                                        i = R.id.bottomBarSep;
                                        View bottomBarSep = view.findViewById(R.id.bottomBarSep);
                                        if (bottomBarSep != null) {
                                            i = R.id.contentItems;
                                            LinearLayout contentItems = view.findViewById(R.id.contentItems);
                                            if (contentItems != null) {
                                                i = R.id.loading;
                                                LinearLayout loading = view.findViewById(R.id.loading);
                                                if (loading != null) {
                                                    i = R.id.scrollView;
                                                    ScrollView scrollView = view.findViewById(R.id.scrollView);
                                                    if (scrollView != null) {
                                                        // Reached only when all twelve lookups succeeded;
                                                        // the cast throws ClassCastException if the root
                                                        // view is not a FrameLayout.
                                                        return new ViewCalendarBinding((FrameLayout) view, bottomBar, bottomBarActionDeleteIcon, bottomBarActionDeleteLayout, bottomBarActionEditIcon, bottomBarActionEditLayout, bottomBarActionExportIcon, bottomBarActionExportLayout, bottomBarActions, bottomBarSep, contentItems, loading, scrollView);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any failed lookup ends here; getResourceName turns the recorded id into its full
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    /**
     * Inflates with the parent so layout parameters can be derived from it, but always with
     * attachToParent false so the returned view is the inflated root itself; attaching is then
     * done by addView. A null parent with attachToParent true fails at addView.
     */
    public static ViewCalendarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_view_calendar, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        // bind runs after attaching, so a missing child still throws even though the view has
        // already been added to the parent.
        return bind(view);
    }

    public final LinearLayout bottomBar;
    public final ImageView bottomBarDeleteIcon;
    public final LinearLayout bottomBarDeleteLayout;
    public final ImageView bottomBarEditIcon;
    public final LinearLayout bottomBarEditLayout;
    public final ImageView bottomBarExportIcon;
    public final View bottomBarSeparator;
    public final LinearLayout contentItems;
    public final LinearLayout loading;
    /**
     * Kept private and exposed through getRoot.
     */
    private final FrameLayout rootView;

    /**
     * Stores the root and nine of the twelve looked-up views; the field names differ from the ids
     * they came from, for example bottomBarActionDeleteIcon is kept as bottomBarDeleteIcon.
     */
    private ViewCalendarBinding(FrameLayout rootView, LinearLayout bottomBar, ImageView bottomBarActionDeleteIcon, LinearLayout bottomBarActionDeleteLayout, ImageView bottomBarActionEditIcon, LinearLayout bottomBarActionEditLayout, ImageView bottomBarActionExportIcon, LinearLayout bottomBarActionExportLayout, LinearLayout bottomBarActions, View bottomBarSep, LinearLayout contentItems, LinearLayout loading, ScrollView scrollView) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.bottomBarDeleteIcon = bottomBarActionDeleteIcon;
        this.bottomBarDeleteLayout = bottomBarActionDeleteLayout;
        this.bottomBarEditIcon = bottomBarActionEditIcon;
        this.bottomBarEditLayout = bottomBarActionEditLayout;
        this.bottomBarExportIcon = bottomBarActionExportIcon;
        this.bottomBarSeparator = bottomBarSep;
        this.contentItems = contentItems;
        this.loading = loading;
    }

    /**
     * Returns the view that was passed to bind, as the FrameLayout root of the layout.
     */
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
