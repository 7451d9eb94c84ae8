/*
 * Shows the user's categories as rows and lets the user pick one, or open one for editing,
 * depending on the mode. Each onResume starts a CategoryListAsyncTask that refills the shared
 * categories list under its lock, sorts it, and then calls resetViews on the UI thread to rebuild
 * every row. In the two lookup modes a row tap sends the picker id and the category's cache id
 * through dispatchDialog. In MODE_MGMT a row tap, and in any mode the edit icon or the title-bar
 * add button, instead publishes a request on "event_fragment" to open the category screen. Mode
 * and current category name are kept across recreation through the saved-instance bundle.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Category;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.listitem.EventActionItem;
import com.oblavia.android.apps.live.listitem.SectionHeaderItem;
import com.oblavia.android.apps.live.listitem.SpacerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CalEventDetailCategoryFragment extends CalEventDetailFragment
{
    /**
     * MODE_LOOKUP is the default. It is the only mode that adds an edit icon to each row and that
     * takes the current category from the event.
     */
    public final static int MODE_LOOKUP = 0;            // Manage categories and select one.
    public final static int MODE_MGMT = 1;              // Manage categories only.
    public final static int MODE_LOOKUP_DEFAULT = 2;    // Manage categories and select one default.

    /**
     * Shared between the background task, which clears and refills it, and resetViews on the UI
     * thread. Both touch it only inside blocks synchronized on the list itself.
     */
    private final List<Tech149Category> categories = new ArrayList<>();

    /**
     * Kept so that onStop can cancel a load that is still running.
     */
    private CategoryListAsyncTask categoryTask = null;

    private int mode= MODE_LOOKUP;
    /**
     * Matched by exact name against the loaded categories. In MODE_LOOKUP resetViews replaces it
     * with the event's category name.
     */
    private String currentCategory = null;

    
    /**
     * Category rows carry their Tech149Category as the view tag. Views with no tag or any other
     * tag make the tap do nothing.
     */
    private void onCategoryClick(View view)
    {
        if ((view.getTag() instanceof Tech149Category))
            selectCategory(((Tech149Category) view.getTag()));
    }

    /**
     * Bound only to the "currently selected" row, so tapping that row reports the -2 marker rather
     * than the category itself.
     */
    private void onAddClick(View view)
    {
        returnNewItem();
    }

    private void onEditClick(View view)
    {
        if ((view.getTag() instanceof Tech149Category))
            this.openCategory(((Tech149Category) view.getTag()));
    }

    /**
     * Call to provide some basic settings for the Fragment.
     *
     * @param mode
     *            Should be one of the MODE_ constants.
     */
    public static CalEventDetailCategoryFragment newInstance(int mode)
    {
        // The mode is set on the instance and not in the arguments. After the fragment is
        // recreated, onCreate takes it back from the saved state.
        final CalEventDetailCategoryFragment dialog = new CalEventDetailCategoryFragment();
        dialog.mode = mode;
        return dialog;
    }

    private void openCategory(Tech149Category item)
    {
        Bundle info = new Bundle();
        // With a null item the bundle carries no MainActivity_itemId, which is how
        // onTitleBarRightAction opens the screen without an existing category.
        info.putInt("MainActivity_fragmentNew", 48);
        
        if (item != null)
            info.putLong("MainActivity_itemId", item.getCacheId());
        
        EventBus.publish("event_fragment", info);
    }

    private void selectCategory(Tech149Category item)
    {
        if (item == null)
            return;

        // Both lookup modes hand the choice back to the caller. A mode value other than the three
        // constants makes a tap do nothing.
        if (this.mode == MODE_LOOKUP || this.mode == MODE_LOOKUP_DEFAULT)
        {
            // this item has been clicked - will return info to the presenter.
            final Bundle info = new Bundle();
            info.putInt("Tech149ListPicker_fickerId", getPickerId());
            info.putLong("Tech149ListPicker_itemId", item.getCacheId());
            super.dispatchDialog(info);
        }
        else if (this.mode == MODE_MGMT)
        {
            // Switch to edit mode for this category.
            openCategory(item);
        }
    }

    private void returnNewItem()
    {
        // this item has been clicked - will return info to the presenter.
        final Bundle info = new Bundle();
        info.putInt("Tech149ListPicker_fickerId", getPickerId());
        // Sends -2 in place of a cache id, on the same picker keys that selectCategory uses.
        info.putLong("Tech149ListPicker_itemId", -2L);
        super.dispatchDialog(info);
    }

    @Override
    protected void onTitleBarRightAction()
    {
        openCategory(null);
    }

    /**
     * In MODE_LOOKUP this value is overwritten from the event on the next resetViews, so it
     * matters only in the other two modes.
     */
    void setCurrentCategory(String category)
    {
        this.currentCategory = category;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        this.activity.setTitleCenter(getString(R.string.titlebar_Categories));
        this.activity.setTitleBarRightButtons(R.drawable.titlebar_button_add_48);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // If the key is missing, falls back to MODE_LOOKUP.
            this.mode = savedInstanceState.getInt("CalEventDetailCategoryFragment_mode", MODE_LOOKUP);
            this.currentCategory = savedInstanceState.getString("CalEventDetailCategoryFragment_currentCat");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A new load starts on every resume, so the list is read again each time the fragment
        // returns to the front. Its onPostExecute then rebuilds the rows.
        categoryTask = new CategoryListAsyncTask();
        categoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.getAppContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("CalEventDetailCategoryFragment_mode", this.mode);
        outState.putString("CalEventDetailCategoryFragment_currentCat", this.currentCategory);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
        // onPostExecute, so resetViews is not called after the fragment has stopped.
        if (Utility.isTaskRunning(this.categoryTask))
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventDetailCategoryFragment", "onStop: cancelling CategoryListAsyncTask.");
            this.categoryTask.cancel(false);
        }
    }

    @Override
    protected void resetViews()
    {
        super.resetViews();

        hideFooter();

        EventActionItem.EventActionData actionData;
        SectionHeaderItem sectionHeader;
        EventActionItem eventItem;
        SpacerItem spacerItem;
        
        // listeners

        final View.OnClickListener categoryClick = theView -> onCategoryClick(theView);
        final View.OnClickListener addClick = theView -> onAddClick(theView);
        final View.OnClickListener editClick = theView -> onEditClick(theView);

        // in order to display the category selected for this event, we need to
        // get the event's selected category name and look-up a matching Category object.

        if (this.mode == MODE_LOOKUP)
        {
            // When there is no event, the currentCategory that was set earlier stays in place.
            final Tech149Event event = this.getEvent();
            if (event != null)
                this.currentCategory = event.getEventCat();
        }

        // "currently selected category" section
        
        if (!Utility.isNullOrEmpty(this.currentCategory))
        {
            // Linear search by exact name that skips null entries and stops at the first match. If
            // nothing matches, for example when the named category is no longer in the list, the
            // whole "currently selected" section is left out.
            Tech149Category currentCatObj = null;
            
            synchronized (this.categories)
            {
                for (Tech149Category catObj: this.categories)
                {
                    if (catObj == null)
                        continue;
                    
                    if (Utility.stringEquals(catObj.getName(), this.currentCategory))
                    {
                        // found it!
                        currentCatObj = catObj;
                        break;
                    }
                }
            }

            if (currentCatObj != null)
            {
                // do a "currently selected" sub-header
                sectionHeader = new SectionHeaderItem(getString(R.string.categoryList_currentlySelectedHeader));
                sectionHeader.createView(this.inflater, this.contentItems);
    
                actionData = new EventActionItem.EventActionData();
                actionData.bitmap = currentCatObj.getIcon(this.activity);
                actionData.title = currentCatObj.getTitle();
                // A tap on this row goes to returnNewItem and reports -2. The decline icon gets no
                // listener of its own.
                actionData.rowClickListener = addClick;
                actionData.actionIconRes = R.drawable.action_decline_40;
                
                eventItem = new EventActionItem();
                eventItem.bind(this.inflater, this.contentItems, actionData);
            }
        }
        
        // notify the user how to manage the entries.

        if ((this.mode != MODE_LOOKUP) && (this.mode != MODE_LOOKUP_DEFAULT))
        {
            // do a "manage entries" sub-header
            sectionHeader = new SectionHeaderItem(getString(R.string.categoryList_manageEntriesHeader));
            sectionHeader.setSubtitle(getString(R.string.categoryList_manageEntriesSubHeader));
        }
        else
        {
            // do a "select entry" sub-header
            sectionHeader = new SectionHeaderItem(getString(R.string.categoryList_selectEntriesHeader));
        }
        
        // The header is added in every mode. It goes after the optional current-category section
        // and before the category rows.
        sectionHeader.createView(this.inflater, this.contentItems);

        // One entry per catObj.
        // For this fragment only one item layout is needed, and we need to prevent
        // editing in one case:

        synchronized (this.categories)
        {
            for (Tech149Category catObj: this.categories)
            {
                // For example, if the current default is "Work", every category except "Work" is
                // listed.
                if ((this.mode == MODE_LOOKUP_DEFAULT) && Utility.stringEquals(this.currentCategory, catObj.getName()))
                    continue;   // don't show the category already selected as default.
                
                actionData = new EventActionItem.EventActionData();

                actionData.tag = catObj;
                
                // Only MODE_LOOKUP rows get the edit icon and its listener. In the other modes a
                // row has no separate action.
                if (this.mode == MODE_LOOKUP)
                {
                    // if in manage mode, set the data object so we know how to
                    // position and on which object to call a listener.
                    
                    actionData.actionIconRes = R.drawable.action_edit_40;
                    actionData.actionClickListener = editClick;
                }
    
                actionData.bitmap = catObj.getIcon(this.activity);
                actionData.title = catObj.getTitle();
                actionData.subtitle = catObj.getNotes();
    
                actionData.subtitleMaxLines = 1;
    
                // Row taps go through selectCategory, so the same row returns the choice in the
                // lookup modes and opens the editor in MODE_MGMT.
                actionData.rowClickListener = categoryClick;
    
                eventItem = new EventActionItem();
                eventItem.bind(this.inflater, this.contentItems, actionData);
            }
        }

        // spacer
        
        final int resColorId = DesignTheme.isDarkMode() ? ThemeColors.darkBackgroundColor : ThemeColors.backgroundLight;
        spacerItem = new SpacerItem(8, resColorId);
        spacerItem.addSpacer(contentItems);
    }

    @Override
    public String getScreenName()       { return "CalEventDetailCategoryFragment"; }

    private class CategoryListAsyncTask extends AsyncTask<Context, Void, Void>
    {

        @Override
        protected Void doInBackground(final Context... contexts)
        {
            // This is the application context passed in from onResume.
            Context context = contexts[0];
            Tech149Session session = Tech149Session.getActiveSession();
            // With no active session the list keeps its old contents, and onPostExecute still
            // rebuilds the rows from it.
            if(session == null) return null;

            List<Tech149Category> categoryEntries
                    = Tech149Category.getCategoryList(context, session.getUserId());

            // The list is cleared, refilled and sorted under one lock, so resetViews never
            // iterates over a half-filled list.
            synchronized (CalEventDetailCategoryFragment.this.categories)
            {
                CalEventDetailCategoryFragment.this.categories.clear();

                // A null result leaves the list empty, so only the headers and the spacer are
                // shown.
                if (categoryEntries != null)
                {
                    // add entries to list while converting to mutable type.
                    for (Tech149Category categoryItem : categoryEntries)
                    {
                        // force bitmap load
                        categoryItem.getIcon(context);
                        CalEventDetailCategoryFragment.this.categories.add(categoryItem);
                    }

                    //
                    // Now sort alphabetically by name.
                    //
                    Collections.sort(CalEventDetailCategoryFragment.this.categories, Tech149Category.ALPHA_COMPARATOR);
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread after the load. It does not run if onStop cancelled the task.
            CalEventDetailCategoryFragment.this.resetViews();
        }

    }
}
