/*
 * Pager adapter that tracks every page view it creates as an entry that is either active at a
 * position or recycled after removal. instantiateItem reactivates any recycled view and hands it
 * to createView for rebinding, registering only newly made views, while destroyItem removes the
 * view and marks its entry recycled. The refresh methods rerun createView on active views in
 * place. shiftPositions moves active positions and flags them dirty so the next getItemPosition
 * reports each new position once. Subclasses supply createView.
 */
package com.oblavia.android.apps.live.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.oblavia.android.apps.live.framework.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PagerAdapter that keeps the page views it removes and hands them back for reuse.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    @Override
    public int getCount()
    {
        // With 0 pages the pager shows nothing unless a subclass returns its own count.
        return 0;
    }

    /**
     * Object handed to the pager for each page; isViewFromObject matches it by view identity.
     */
    protected class PageHolder {

        View view;

        protected PageHolder(View v, int page) {
            view = v;
        }
    }

    /**
     * Position is -1 while recycled; dirty is set by shiftBy and cleared once getPositionForView
     * reports the new position.
     */
    protected class RecycledEntry
    {
    	View 	view = null;
    	int 	position = -1;
    	int		state = RecyclingPagerAdapter.ViewRecycler.STATE_ACTIVE;
    	boolean dirty = false;
    }

    private final ViewRecycler recycler;

    public RecyclingPagerAdapter() {
        recycler = new ViewRecycler();
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Objects this adapter didn't create are ignored.
        if (!(object instanceof PageHolder)) return;

        PageHolder pageHolder = (PageHolder) object;
        View view = pageHolder.view;
        ((ViewPager) container).removeView(view);
        // The view stays in the recycler's list, ready for the next instantiateItem.
        recycler.markRecycled(view);

    }

    @Override
    public int getItemPosition(Object object) {

        // POSITION_NONE makes the pager drop objects this adapter doesn't know.
        if (!(object instanceof PageHolder)) return POSITION_NONE;

        PageHolder pageHolder = (PageHolder) object;
        View view = pageHolder.view;

        return recycler.getPositionForView(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ViewPager pager = (ViewPager) container;
        // Takes any recycled view, not one last shown at this position, so createView must fully
        // rebind it; null means createView must build a new view.
        View recycledView = recycler.takeRecycled(position);
        View newView = createView(position, recycledView, null);
        pager.addView(newView);
        
        // A reused view already has an entry that takeRecycled reactivated, so registering it
        // again would duplicate it.
        if (recycledView == null) {
            recycler.registerView(newView, position);
        }

        PageHolder rv = new PageHolder(newView, position);
        return rv;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        if (!(object instanceof PageHolder)) return false;

        PageHolder pageHolder = ((PageHolder) object);
        return pageHolder.view == view;
    }
    
    @Override
    public void notifyDataSetChanged() {
    	super.notifyDataSetChanged();
    	
    }

    public abstract View createView(int pos, View recycledView,
            ViewGroup container);

    /**
     * For an existing view, indicate whether it should be refreshed
     */
    public boolean shouldRefresh(int position, View view, long changedItemId)
    {
    	// Refresh the world
    	return true;
    }
    
	public void clearViews()
	{
    	recycler.clear();
	}

    /**
     * Returns the view currently active at the position, or null.
     */
    protected View getRecycledView(int position) {
        return recycler.findRecycled(position);
    }
    
    public void refreshPosition(int position)
    {
    	recycler.refreshAtPosition(position);
    }

    public void refreshAll()
    {
    	recycler.refreshAllValid();
    }
    
    public void refreshForItem(long itemId)
    {
    	recycler.refreshIfChanged(itemId);
    }
    
    /**
     * e.g. after one item is inserted before the shown pages, shiftPositions(1) moves the page at
     * 3 to 4; call notifyDataSetChanged afterwards so the pager asks getItemPosition and sees the
     * new positions.
     */
    protected void shiftPositions(int amount)
    {
    	recycler.shiftBy(amount);
    }
    
    protected class ViewRecycler {

    	public final static int STATE_ACTIVE = 0;
    	public final static int STATE_RECYCLED = 1;
    	
    	
        protected final List<RecycledEntry> entries;

        public ViewRecycler() {

            entries = new ArrayList<RecycledEntry>();
        }

        protected void clear() {
            entries.clear();
        }

        protected View findRecycled(int position)
        {
            // An empty list returns early without taking the lock.
            if (entries.isEmpty() == true)
            {
            	return null;
            }
        	
        	synchronized(entries)
        	{
	            Iterator<RecycledEntry> entryIter = entries.iterator();
	        	
	        	while (entryIter.hasNext())
	        	{
	        		RecycledEntry entry = entryIter.next();
	        		
	        		// Only active entries match, so a recycled view with position -1 is never
	        		// returned.
	        		if (entry.state != STATE_ACTIVE
	        		|| 	entry.position != position)
	        		{
	        			continue;
	        		}

	        		return entry.view;
	        	}
	        	
	        	return null;
        	}
        }
        
        protected View takeRecycled(int position) {
        	if (entries.isEmpty() == true)
        	{
        		return null;
        	}
            
        	synchronized(entries)
        	{
	            Iterator<RecycledEntry> entryIter = entries.iterator();
	            
	        	while (entryIter.hasNext())
	        	{
	        		RecycledEntry entry = entryIter.next();
	        		
	        		// The first recycled entry in list order is reactivated at the requested
	        		// position.
	        		if (entry.state != STATE_RECYCLED)
	        		{
	        			continue;
	        		}
	        			
	        		entry.state = STATE_ACTIVE;
	        		entry.position = position;
	        		
	        		return entry.view;
	        	}
	        
	        	return null;
        	}
        }

        protected int getPositionForView(View view) {
        
        	synchronized(entries)
        	{
	        	Iterator<RecycledEntry> entryIter = entries.iterator();
	        	
	        	while (entryIter.hasNext())
	        	{
	        		RecycledEntry entry = entryIter.next();
	        		
	        		if (entry.view != view)
	        		{
	        			continue;
	        		}

	        		// Example: an entry moved from 2 to 3 by shiftBy reports 3 once, then
	        		// POSITION_UNCHANGED on later calls.
	        		if (entry.dirty == true)
	        		{
	                    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149PagerAdapter",
	                            "Returned updated pos: pos=" + entry.position);
	                    entry.dirty = false;
	        			return entry.position;
	        		}
	        		
	        		return PagerAdapter.POSITION_UNCHANGED; 
	        	}
	        	
        	}
            // A view with no entry is reported as removed.
            return PagerAdapter.POSITION_NONE;
        }

        protected void registerView(View view, int position) {          	
        	RecycledEntry entry = new RecycledEntry();
        	entry.view = view;
        	entry.state = STATE_ACTIVE;
        	entry.position = position;

        	synchronized(entries)
        	{
        		entries.add(entry);
        	}
        }

        protected void markRecycled(View view) {
        
        	synchronized(entries)
        	{
	        	Iterator<RecycledEntry> entryIter = entries.iterator();
	        	
	        	while (entryIter.hasNext())
	        	{
	        		RecycledEntry entry = entryIter.next();
	        		
	        		if (entry.view != view)
	        		{
	        			continue;
	        		}
	        		
	        		entry.state = STATE_RECYCLED;
	        		// Position -1 keeps findRecycled and refreshAtPosition from matching the
	        		// entry; only the first entry with this view is changed.
	        		entry.position = -1;
	        		break;
	        	}
        	}
       }

        protected void refreshAllValid()
        {
        	synchronized(entries)
        	{
	        	Iterator<RecycledEntry> entryIter = entries.iterator();
	        	
	        	while (entryIter.hasNext())
	        	{
	        		RecycledEntry entry = entryIter.next();
	        		
	        		if (entry.state != STATE_ACTIVE)
	        		{
	        			continue;
	        		}

	                // Passing the existing view lets createView rebind it in place instead of
	                // building a new one.
	                createView(entry.position, entry.view, null);
	                DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149PagerAdapter",
	                        "Refreshed View: pos=" + entry.position);
	        	}
        	}
        }

        protected void refreshIfChanged(long itemId)
        {
        	synchronized(entries)
        	{
	           	Iterator<RecycledEntry> entryIter = entries.iterator();
	        	
	        	while (entryIter.hasNext())
	        	{
	        		RecycledEntry entry = entryIter.next();

	        		if (entry.state != STATE_ACTIVE)
	        		{
	        			continue;
	        		}
	        			
	        		// shouldRefresh filters which active pages are rebuilt for the item.
	        		if (shouldRefresh(entry.position, entry.view, itemId) == false)
	        		{
	        			continue;
	        		}

	                createView(entry.position, entry.view, null);
	                DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149PagerAdapter",
	                        "Refreshed View: pos=" + entry.position);
	        	}
        	}
        }

        protected void refreshAtPosition(int position)
        {
        	synchronized(entries)
        	{
        		Iterator<RecycledEntry> entryIter = entries.iterator();
	        	
	        	while (entryIter.hasNext())
	        	{
	        		RecycledEntry entry = entryIter.next();

	        		if (entry.state != STATE_ACTIVE)
	        		{
	        			continue;
	        		}
	        			
	        		// Every active entry at the position is refreshed, not just the first.
	        		if (entry.position != position)
	        		{
	        			continue;
	        		}

	                createView(entry.position, entry.view, null);
	                DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "Tech149PagerAdapter",
	                        "Refreshed View: pos=" + entry.position);
	        	}
        	}
        }
        
        protected void shiftBy(int amount)
        {
        	synchronized(entries)
        	{
        		Iterator<RecycledEntry> entryIter = entries.iterator();
	        	
	        	while (entryIter.hasNext())
	        	{
	        		RecycledEntry entry = entryIter.next();

	        		if (entry.state != STATE_ACTIVE)
	        		{
	        			continue;
	        		}
	        			
	        		// Amount may be negative; recycled entries are skipped so their position stays
	        		// -1.
	        		entry.position += amount;
	        		entry.dirty = true;
	        	}
        	}
        }
    }
}
