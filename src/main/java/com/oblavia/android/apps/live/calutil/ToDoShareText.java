/*
 * Specialises event share text for to-do lists. load runs the parent's load and then replaces the
 * location with the name of the event's calendar. buildShareText lays out the same date and title
 * lines, followed by the list name, a checklist of the event's to-do items and the optional notes.
 * As in the parent, load must run first, and the result is an empty string when no event is
 * loaded.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149ToDoItem;

import java.util.List;

public class ToDoShareText extends EventShareText {
    @Override
    public void load(Context context, PaddedInstance paddedInstance) {
        super.load(context, paddedInstance);

        // The location is replaced only when a calendar is found; otherwise it keeps the event's
        // location text from the parent's load.
        Tech149Calendar calendar = event.getCalendar(context);

        if (calendar != null) {
            location = calendar.getCalName() != null ? calendar.getCalName() : "";
        }
    }

    @Override
    public String buildShareText(Context context, boolean isIncludeDescription) {
        String separator;

        if (event == null) {
            return "";
        }

        if (event.isMultiDay()) {
            separator = " ";
        }
        else {
            separator = " \u2022 ";
        }

        StringBuilder sb = new StringBuilder();

        sb.append(Utility.joinNonEmpty(startTime, endTime, separator));
        sb.append("\n");
        sb.append(getTitle());

        // Uses the location field, which after load holds the calendar name, under the to-do list
        // prefix instead of the location prefix.
        if (!Utility.isEmpty(location)) {
            sb.append("\n\n");
            sb.append(context.getString(R.string.calEvent_doShareTextToDoListPrefix));
            sb.append(" ");
            sb.append(location);
        }

        List<Tech149ToDoItem> todoItems = Tech149ToDoItem.loadToDoItems(context, event);

        // Each item becomes one line marked [x] when completed or [ ] otherwise, with no newline
        // after the last so the next section starts after a single blank line. For example, a done
        // Milk and an open Eggs give "[x] Milk" and then "[ ] Eggs".
        if (todoItems.size() > 0) {
            sb.append("\n\n");

            int todoItemCount = todoItems.size();

            for (int i = 0; i < todoItemCount; i++) {
                if (todoItems.get(i).isCompleted()) {
                    sb.append("[x] ");
                }
                else {
                    sb.append("[ ] ");
                }

                sb.append(todoItems.get(i).getName());

                if (i < todoItemCount - 1) {
                    sb.append("\n");
                }
            }
        }

        if (isIncludeDescription && !Utility.isEmpty(event.getDescription())) {
            sb.append("\n\n");
            sb.append(context.getString(R.string.calEvent_doShareTextNotesPrefix));
            sb.append(" ");
            sb.append(event.getDescription());
        }

        sb.append("\n\n");
        sb.append(context.getString(R.string.calEvent_doShareText149Live));

        return sb.toString();
    }
}
