/*
 * Supplies title suggestions to an auto-complete view from two static lists shared by all
 * instances: mode 3 reads and writes the special list, and every other mode uses the default list.
 * loadSuggestions starts a background task that fetches suggestions through EventUtil and stores
 * them under cacheLock. When the task finishes, refresh runs on the UI thread and copies the
 * cached list into the adapter. refresh can also be called directly to fill a new adapter from a
 * list an earlier task already loaded.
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
import com.oblavia.android.apps.live.framework.DesignTheme;

import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter<String> {

    /**
     * Guards both caches, because the background task writes them while refresh reads them on the
     * UI thread.
     */
    private static final Object cacheLock = new Object();
    private static List<String> cachedListDefault = null;
    private static List<String> cachedListSpecial = null;

    private int mode;
    protected final LayoutInflater inflater;

    AutoCompleteAdapter(Context context, int mode) {
        super(context, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
    }

    void loadSuggestions(Context c) {
        LoadListTask task = new LoadListTask(c);
        task.execute();
    }

    public void refresh() {
        // Clearing first means a null or empty cache leaves the adapter empty rather than showing
        // old items.
        clear();
        List<String> cachedList = null;
        synchronized (cacheLock) {
            if (mode == 3) {
                cachedList = cachedListSpecial;
            }
            else {
                cachedList = cachedListDefault;
            }
            if (cachedList == null) {
                return;
            }
            if (cachedList.isEmpty() == true) {
                return;
            }
            // Items are copied while the lock is held, so a background task cannot swap the list
            // mid-copy.
            for (String text : cachedList) {
                add(text);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleHolder h = null;
        // View holder pattern: a new row is inflated, themed and tagged once, and recycled rows
        // reuse the holder from their tag.
        if (convertView == null) {
            h = new TitleHolder();
            convertView = inflater.inflate(R.layout.item_autocomplete_title, parent, false);

            h.titleText = (TextView) convertView.findViewById(R.id.itemAutoCompleteTitle_text);

            DesignTheme.applyThemeToView(convertView);
            convertView.setTag(h);
        } else {
            h = (TitleHolder) convertView.getTag();
        }
        String text = getItem(position);
        // A null item shows as empty text.
        if (text == null) {
            text = "";
        }
        h.titleText.setText(text);
        return convertView;
    }

    // ===========================================================================
    // Inner Classes
    // ===========================================================================

    protected class TitleHolder {
        TextView titleText;
    }

    private class LoadListTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        private LoadListTask(Context c) {
            context = c;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread. The result replaces the cache for this adapter's mode, even
            // when it is null.
            List<String> loadedList = EventUtil.getTitleSuggestions(context, mode);
            synchronized (cacheLock) {
                if (mode == 3) {
                    cachedListSpecial = loadedList;
                }
                else {
                    cachedListDefault = loadedList;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the load, so refresh may modify the adapter here.
            refresh();
        }
    }
}
