package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ------------------------------------------------------------------------
// ListView adapter for showing attendees from an event and allowing you to
// maintain a selection list of attendees.
// ------------------------------------------------------------------------

@SuppressLint("UseSparseArrays")
public class AttendeeListAdapter extends ArrayAdapter<AttendeeListAdapter.ListRow> {

    // list view hosting this adapter, used to find row views after a load.
    private ListView listView;

    // pinned row is shown at the top of the list, footer row at the bottom.
    public interface SpecialRowProvider {
        View getPinnedView(LayoutInflater inflater, View convertView, ViewGroup parent);
        View getFooterView(LayoutInflater inflater, View convertView, ViewGroup parent);
        boolean hasPinnedRow();
        boolean hasFooterRow();
    }

    private SpecialRowProvider rowListener;


    // ------------------------------------------------------------------------
    // ListRow is a row in this list.
    //    the row type is non-zero for a special row.
    // ------------------------------------------------------------------------

    public static class ListRow {
        Tech149Attendee attendee;
        int type;             // 0 = normal, 2 = pinned row, 3 = footer row


        private ListRow(Tech149Attendee attendee) {
            this.attendee = attendee;
            this.type = 0;
        }

        private ListRow(int type) {
            this.attendee = null;
            this.type = type;
        }
    }


    // ------------------------------------------------------------------------
    // ViewHolder for a regular attendee row.
    // ------------------------------------------------------------------------

    private class ViewHolder {
        long attendeeId;                  // id of attendee bound to this view
        TextView nameView;
        TextView detailView1;
        TextView detailView2;
        NetworkImageView iconView;
        ImageView checkBox;
    }


    // ------------------------------------------------------------------------
    // AvatarLoadTask tries to load and bind the appropriate avatar for a given
    // attendee. This is created as a task object for each attendee and
    // tracked by attendee id. Tasks still running are cancelled by cancelLoads.
    // ------------------------------------------------------------------------

    private class AvatarLoadTask extends AsyncTask<Void, Void, AttendeeUtil.AvatarHolder> {
        final Context context;
        final int position;              // position from ListView
        final Tech149Attendee attendee;    // attendee object

        public AvatarLoadTask(Context context, int position, Tech149Attendee attendee) {
            this.context = context;
            this.position = position;
            this.attendee = attendee;
        }


        @Override
        protected AttendeeUtil.AvatarHolder doInBackground(Void... voids) {
            return AttendeeUtil.getAttendeeAvatar(context, attendee, 48);
        }


        @Override
        protected void onPostExecute(AttendeeUtil.AvatarHolder avatarHolder) {
            super.onPostExecute(avatarHolder);

            // Find the view based on row position and make sure it's still
            // bound to this attendee.

            int firstPosVisible = listView.getFirstVisiblePosition();
            int lastPosVisible = listView.getLastVisiblePosition();
            if (position < firstPosVisible || position > lastPosVisible) return;

            // getChildAt indexes only the attached children, so the adapter position is offset by
            // the first visible position. Rows scrolled out of view were already rejected just
            // above.
            View view = listView.getChildAt(position - firstPosVisible);
            // Row views are recycled, so the child in this slot may now show another attendee.
            // isViewFor compares the holder's attendeeId, which bindView sets on each bind before
            // the load starts.
            if (view == null || !isViewFor(view, attendee.getCacheId())) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"AttendeeListAdapter", "Fuck. cannot get view for pos=" + position);
                return;
            }
            ViewHolder holder = (ViewHolder)view.getTag();

            if (avatarHolder == null) {
                // loader cannot do anything with these attendees yet
                holder.iconView.setColorFilter(DesignTheme.getActionIconColor());
                // placeholderBitmap is static and loaded once at 48 px for all adapters. A null
                // result shows it tinted with the action icon color.
                holder.iconView.setBitmapTarget(placeholderBitmap);
            }
            else {
                // loaded, clear color setup and get the avatar
                holder.iconView.clearColorFilter();
                avatarHolder.applyTo(holder.iconView);
            }
        }
    }


    // ------------------------------------------------------------------------
    // adapter state. the placeholder bitmap is shared by all instances.
    // ------------------------------------------------------------------------

    private final LayoutInflater inflater;
    private Tech149Event event;                         // event whose attendee list is shown
    private int layoutResId = -1;                     // resid for inflating list
    private List<Long> selectedIds = new ArrayList<>(); // contact ids as added, in order

    private static final Comparator<ListRow> ROW_ORDER  = new Comparator<ListRow>() {
        private final Collator collator = Collator.getInstance();

        // Order pinned row first and footer row last, then organizer, then attendees by name.

        @Override
        public int compare(ListRow d1, ListRow d2) {

            // Pinned (type 2) sorts before everything and footer (type 3) after everything. Two
            // rows of the same special type fall through to the null check below.
            if (d1.type == 2 && d2.type != 2) return -1;                  // d1 goes first
            if (d2.type == 2 && d1.type != 2) return 1;                   // d2 goes first

            if (d1.type == 3 && d2.type != 3) return 1;                   // d1 goes last
            if (d2.type == 3 && d1.type != 3) return -1;                  // d2 goes last

            // Sort organizer first. Otherwise, order rows by displayName.

            Tech149Attendee a1 = d1.attendee;
            Tech149Attendee a2 = d2.attendee;
            // Past the special-row checks, a null attendee can only mean two special rows of the
            // same type, which compare equal.
            if (a1 == null || a2 == null) return 0;

            if (a1.getRelationship() == 2 && a2.getRelationship() != 2) return -1;      // put organizer first
            if (a2.getRelationship() == 2 && a1.getRelationship() != 2) return 1;

            String s1 = d1.attendee.getDisplayName();
            String s2 = d2.attendee.getDisplayName();

            // Attendees without a display name sort ahead of named ones. Named ones use the
            // default-locale Collator, so case and accents follow locale rules rather than char
            // codes.
            if (s1 == null && s2 == null) return 0;
            if (s1 == null && s2 != null) return -1;
            if (s1 != null && s2 == null) return 1;

            return collator.compare(s1, s2);
        }
    };
    private static Bitmap placeholderBitmap;

    private Map<Long, AvatarLoadTask> loadingTasks = new HashMap<>();


    /**
     * listView must be the list this adapter is set on, because avatar callbacks map positions to
     * its children.
     */
    AttendeeListAdapter(Context context, ListView listView, int layoutResId) {
        super(context, layoutResId);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // the listView parameter is kind of oddball, but we remember it from this so we can
        // find the view if we need it without searching up the hierarchy.

        this.listView = listView;
        this.event = null;
        this.layoutResId = layoutResId;
        loadPlaceholder(context);
    }


    private Tech149Attendee findAttendee(long cacheId) {
        int count = getCount();
        for (int pos = 0; pos < count; pos++) {
            ListRow row = getItem(pos);
            if (row == null || row.attendee == null) continue;
            if (row.attendee.getCacheId() == cacheId) return row.attendee;
        }

        return null;
    }


    private void loadPlaceholder(Context context) {
        Resources res = context.getResources();
        // The bitmap is loaded only when the first adapter is constructed; later contexts reuse
        // it.
        if (placeholderBitmap == null) {
            placeholderBitmap = Utility.getResourceBitmap(res, R.drawable.birthday_person_56, 48, true);
        }
    }


    // ------------------------------------------------------------------------
    // loadImageAsync is started from bindView and looks for the appropriate
    // icon to use for this attendee. When it finds it, that icon is transferred
    // to the view from onPostExecute.
    // ------------------------------------------------------------------------

    private synchronized void loadImageAsync(Context context, int position, Tech149Attendee attendee) {
        if (attendee == null) return;                  // attendees could be coming in or not, but we have to handle it

        long cacheId = attendee.getCacheId();

        // There is one load per attendee cache id. A row that rebinds at the same position while
        // its task is still pending does not start a second task. A finished task, or one for
        // another position, is replaced by the new one under the same key.
        if (Utility.isTaskRunning(loadingTasks.get(cacheId)) && loadingTasks.get(cacheId).position == position) {
            DebugLog.log(DebugLog.LogCategory.EXTDEBUG,"AttendeeListAdapter", "showImageAsync not executing, task already running for " + attendee.getFullName());
            return;
        }

        AvatarLoadTask avatarTask = new AvatarLoadTask(context, position, attendee);
        loadingTasks.put(cacheId, avatarTask);
        avatarTask.execute();
    }


    // ------------------------------------------------------------------------
    // bindView sets the row data into the view for the specified position.
    // ------------------------------------------------------------------------

    public void bindView(View view, int position) {
        ViewHolder holder = (ViewHolder)view.getTag();
        Context context = getContext();
        // Only regular rows reach here, so the row's attendee is expected to be non-null. event
        // must be set too, since its source and status are read below.
        Tech149Attendee attendee = getItem(position).attendee;

        String name = attendee.getDisplayName();
        String email = attendee.getEmail();
        String detail2 = AttendeeUtil.getRelationshipLabel(context, attendee);

        // for facebook events and events with status 16, show 'relationship, status'
        if (Utility.stringEquals(event.getSource(), "facebook_calendar") ||
            event.getStatus() == 16)
            detail2 = Utility.joinNonEmpty(detail2, AttendeeUtil.getAttendeeStatusLabel(context, attendee, false), ", ");

        // load context into selected holder, empty strings where needed

        holder.attendeeId = attendee.getCacheId();

        holder.nameView.setText(name == null ? "" : name);

        if (Utility.isEmpty(email)) {
            holder.detailView1.setText(Utility.isEmpty(detail2) ? "" : detail2);
            holder.detailView2.setText("");
        }
        else {
            holder.detailView1.setText(email);
            holder.detailView2.setText(Utility.isEmpty(detail2) ? "" : detail2);
        }

        // The check state comes from selectedIds, not from the view, so a recycled row always
        // shows the current selection.
        Utility.setCheckmarkIconDefault(holder.checkBox, selectedIds.contains(attendee.getCacheId()));

        // when loaded from background, image will be put into iconview.

        loadImageAsync(context, position, attendee);
    }


    // ------------------------------------------------------------------------
    // getNamesArray gets a list of names/emails in an array.
    //    type == 0 for mobile
    //    type == 1 for email
    // ------------------------------------------------------------------------

    String[] getNamesArray(int type) {

        // Returns null, not an empty array, when nothing is selected; getNamesCsv passes that null
        // through.
        if (selectedIds.isEmpty()) {
            return null;
        }

        // loop through list of contact ids and add them to the output list.
        // ids that cannot be found or have no value are skipped, leaving null entries at the end.

        int outpos = 0;
        // The array is sized for every selected id, but ids not found or with a blank value are
        // skipped, so the tail stays null. Example: three selected, the second without email,
        // gives {first, third, null}.
        String[] result = new String[selectedIds.size()];

        for (Long id : selectedIds) {
            Tech149Attendee r = findAttendee(id);
            if (r == null) continue;               // can't find row for id

            String value;
            if (type == 0) {
                value = r.getMobile();
            }
            else {
                value = r.getEmail();
            }

            if (Utility.isEmpty(value)) continue;         // don't add blanks
            result[outpos] = value;
            outpos++;
        }

        return result;
    }


    // ------------------------------------------------------------------------
    // getNamesCsv is similar to getNamesArray except produces a comma delimited
    // string.
    //    type == 0 for mobile
    //    type == 1 for email
    // ------------------------------------------------------------------------

    String getNamesCsv(int type) {

        String[] outputArray = getNamesArray(type);
        if (outputArray == null) return null;

        // add comma delimited strings to result

        String result = "";
        for (String value : outputArray) {
            if (Utility.isEmpty(value)) continue;
            // Every value is followed by a comma, including the last: {"a", "b", null} yields
            // "a,b,". If every value was blank, the result is "" rather than null.
            result += value;
            result += ",";
        }

        return result;
    }


    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
        // This must stay greater than every row type. getItemViewType returns 0, 2 or 3, and
        // ListView requires each type to be below this count.
        return 4;
    }


    // ------------------------------------------------------------------------
    // getView creates a view if one is needed and binds attendee data if we're
    // handling a regular row.
    // ------------------------------------------------------------------------

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        int type = getItem(position).type;

        // handled rows different than regular attendee rows

        if (type == 2) {
            return rowListener == null ? null : rowListener.getPinnedView(inflater, view, parent);
        }
        if (type == 3) {
            return rowListener == null ? null : rowListener.getFooterView(inflater, view, parent);
        }

        // it would be odd if no row is present, but go ahead and inflate in case the adapter
        // is kicking one off or something.

        if (view == null) {
            // Only regular rows reach this point, and ListView recycles by view type, so a
            // non-null view here came from createView.
            view = createView(parent);
        }

        bindView(view, position);
        return view;
    }


    // ------------------------------------------------------------------------
    // createView creates a view for one of our regular attendee rows.
    // ------------------------------------------------------------------------

    public View createView(ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(layoutResId, parent, false);

        holder.nameView = (TextView) view.findViewById(R.id.attendee_name);
        holder.detailView1 = (TextView) view.findViewById(R.id.attendee_detail1);
        holder.detailView2 = (TextView) view.findViewById(R.id.attendee_detail2);
        holder.iconView = (NetworkImageView)view.findViewById(R.id.attendee_icon);
        holder.checkBox = (ImageView) view.findViewById(R.id.attendee_checkBox);

        DesignTheme.applyDarkThemeToView(view);
        if (DesignTheme.isDarkMode())
            holder.checkBox.setBackgroundResource(R.drawable.background_checkbox_dark);

        view.setTag(holder);
        return view;
    }


    // ------------------------------------------------------------------------
    // cancelLoads stops any running load tasks.
    // ------------------------------------------------------------------------

    public void cancelLoads() {

        if (loadingTasks.isEmpty()) return;

        // go through the running tasks and cancel if it's still running

        for(Map.Entry<Long, AvatarLoadTask> e: loadingTasks.entrySet()) {
            AvatarLoadTask t = e.getValue();
            // cancel(true) may interrupt the background load. A cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, so no view is touched afterwards.
            if (t != null && t.getStatus() != AsyncTask.Status.FINISHED) {
                DebugLog.log(DebugLog.LogCategory.LIFECYCLE,"AttendeeListAdapter", "onStop: Cancel id=" + e.getKey());
                t.cancel(true);
            }
        }
    }


    // ------------------------------------------------------------------------
    // rebuild is called to rebuild the list when an event change/resync or
    // any other change to the attendee list.
    // ------------------------------------------------------------------------

    public void rebuild() {
        clear();
        // The selection is dropped on every rebuild, so it never survives an event change or
        // resync.
        selectedIds.clear();

        if (event == null) return;

        // get attendees for the current event and setup rows. if there's no organizer
        // to be found, create an artificial organizer row based on the event. some events
        // end up with no organizer set.

        List<Tech149Attendee> attendees = event.getAttendees();
        boolean foundOrganizer = false;

        // add in pinned and footer rows, then fill with attendees. sorting puts the footer last.

        if (rowListener != null) {
            // Special rows are added before the attendees. Their final place comes only from the
            // sort at the end.
            if (rowListener.hasPinnedRow()) {
                add(new ListRow(2));
            }
            if (rowListener.hasFooterRow()) {
                add(new ListRow(3));
            }
        }

        if (attendees != null) {
            for(Tech149Attendee a: attendees) {
                if (a.getRelationship() == 2) foundOrganizer = true;
                add(new ListRow(a));
            }
        }

        // The synthetic organizer row is built from the event's organizer string only when no
        // attendee has relationship 2 and the status is not 16. It also needs an active session
        // for the user id.
        if (event.getStatus() != 16 && !foundOrganizer) {
            String organizer = event.getOrganizer();
            if (Utility.isEmpty(organizer)) { sort(ROW_ORDER); return; }

            Tech149Session session = Tech149Session.getActiveSession();
            if (session == null) { sort(ROW_ORDER); return; }

            Tech149Attendee attendee = new Tech149Attendee(session.getUserId(), event.getCacheId());
            attendee.setCacheId(130262281269L);          // fixed id for the artificial organizer row
            attendee.setRelationship(2);
            attendee.setEmail(AttendeeUtil.getEntityType(organizer));
            attendee.setFullName(AttendeeUtil.getEntityName(organizer));
            attendee.setIconUrl(AttendeeUtil.getEntityAddress(organizer));
            attendee.setMobile(AttendeeUtil.getEntityExtra(organizer));

            add(new ListRow(attendee));
        }

        sort(ROW_ORDER);
    }


    public void setEvent(Tech149Event event) {
        this.event = event;
        rebuild();
    }


    void setRowListener(SpecialRowProvider listener) {
        rowListener = listener;
    }


    // ------------------------------------------------------------------------
    // toggleSelection inverts the selected state of a given attendee.
    // ------------------------------------------------------------------------

    void toggleSelection(int position) {
        // Out-of-range positions and special rows, which have no attendee, are ignored.
        if (position < 0 || position >= getCount()) return;
        ListRow row = getItem(position);
        if (row == null) return;
        if (row.attendee == null) return;

        long id = row.attendee.getCacheId();
        if (!selectedIds.contains(id)) {                      // add to list
            selectedIds.add(id);
        }
        else {
            // id is a primitive long, so it boxes to Long and this calls remove(Object), not
            // remove(int index). The same boxing makes contains match by value.
            selectedIds.remove(id);                           // remove from list
        }
    }


    public boolean isViewFor(View view, long attendeeId) {
        if (view == null) return false;
        // -1 is treated as no attendee and never matches a view.
        if (attendeeId == -1) return false;

        Object tagObject = view.getTag();
        if (tagObject == null) return false;
        // A view not tagged by createView never matches.
        if (!(tagObject instanceof ViewHolder)) return false;

        ViewHolder holder = (ViewHolder)tagObject;
        return holder.attendeeId == attendeeId;
    }
}
