/*
 * Fills an auto-complete drop-down with location strings that a background task loads into a cache
 * shared by every instance. loadLocations starts a load, or, if one is already running, puts this
 * adapter in pendingAdapters. When the load ends, onPostExecute refreshes the adapter that started
 * it and each queued one, then empties the queue. refreshSuggestions replaces this adapter's items
 * with the cached list.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintain a list of locations we've already entered, and use them
 * as auto-complete suggestions when adding/editing events.
 */
public class LocationAutoCompleteAdapter extends ArrayAdapter<String>
{
    protected final LayoutInflater inflater;

    /**
     * These static fields are shared by all adapters. The task and the queue are used from the
     * calling thread and onPostExecute, while cachedLocations is assigned in doInBackground.
     */
    private static LoadLocationsAsyncTask loadTask;
    private static List<String> cachedLocations;
    private static final List<LocationAutoCompleteAdapter> pendingAdapters = new ArrayList<>();

    LocationAutoCompleteAdapter(Context context)
    {
        super(context, 0);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private boolean isLoadTaskRunning()
    {
        // With no task, or a finished one, a new load may start.
        return ((loadTask != null) && (loadTask.getStatus() != AsyncTask.Status.FINISHED));
    }

    void loadLocations(Context context)
    {
        // While a load is running, the request waits for it. When that load ends, it refreshes
        // the adapter that started it and every adapter that waited.
        if (isLoadTaskRunning())
        {
            // This adapter is refreshed when the running load finishes, using whatever that load
            // returned.
            pendingAdapters.add(this);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "LocationAutoCompleteAdapter", "LoadLocationsAsyncTask did not execute, pending.");
        }
        else
        {
            loadTask = new LoadLocationsAsyncTask(context);
            loadTask.execute();
        }
    }

    public synchronized void refreshSuggestions()
    {
        clear();
        // Before any load, or when the load returned nothing, the adapter is left empty.
        if (cachedLocations == null || cachedLocations.isEmpty()) return;
        for (final String location : cachedLocations)
            add(location);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        final View view;

        // A new row view is inflated and themed only when there is none to reuse. Reused rows take
        // their holder back from the view tag.
        if (convertView == null)
        {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_autocomplete_location, parent, false);
            holder.label = view.findViewById(R.id.itemAutoCompleteLocation_text);

            DesignTheme.applyThemeToView(view);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        final String label = getItem(position);
        // A null item is shown as an empty label.
        holder.label.setText(label == null ? "" : label);
        return view;
    }

    protected class ViewHolder
    {
        TextView label;
    }

    private class LoadLocationsAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private final Context context;

        private LoadLocationsAsyncTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The cache reference is replaced as a whole with the new result, which may be null.
            cachedLocations = EventUtil.getLocationSuggestions(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            refreshSuggestions();
            for (final LocationAutoCompleteAdapter adapter : pendingAdapters)
                adapter.refreshSuggestions();
            pendingAdapters.clear();
        }
    }

}
