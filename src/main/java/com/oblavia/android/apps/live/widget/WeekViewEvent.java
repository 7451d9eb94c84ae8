package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.SparseArray;

import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.EvUtilEnrichEvent;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;

/*  Wraps a PaddedInstance as an object that can be drawn in the week view grid:
 * lays out the title and subtitle lines and keeps the bounds it was drawn in.
 */
public class WeekViewEvent {
    private PaddedInstance instance;         // the instance to draw
    private long dayStart;         // start of the day in ms
    private int startOffset;       // start time offset in minutes from dayStart
    private int span;
    private int flags;
    private RectF bounds;          // rectangle on screen this event was drawn in
    private int fillColor;         // fill color
    private int textColor;         // text color
    private SparseArray<String> primaryLines;   // lines of title
    private SparseArray<String> secondaryLines; // lines of subtitle
    private int iconType;      // view type from the PaddedInstance, -1 if none

    // ctor
    protected WeekViewEvent(long dayStart, int startOffset, int flags, int[] color, PaddedInstance instance) {
        this.startOffset = startOffset;
        this.dayStart = dayStart;

        // Get the color
        this.fillColor = color != null ? color[0] : ThemeColors.DEFAULT_COLOR;
        this.textColor = color != null ? color[1] : ThemeColors.summaryDefaultColor;

        // Other data
        this.iconType = instance != null ? instance.getViewType() : -1;

        this.instance = instance;
        this.span = 0;
        // 3 sets bits 0x01 and 0x02; 0x02 allows a subtitle, and the 0x04 time prefix is off.
        this.flags = 3;  // default flags

        // Create the drawing coordinates
        this.bounds = new RectF();

        // Create the multiline text strings
        this.primaryLines = new SparseArray<String>();
        this.secondaryLines = new SparseArray<String>();
    }

    // METHOD: (re-) prepare the layout and measured lines for the title;
    // mMaxLines gives the combined number of TITLE and SUBTITLE lines.
    void layoutTitle(Paint mPaint, int mMaxLines, float mWidth) {
        this.primaryLines.clear();
        this.secondaryLines.clear();
        String title = getTitle();
        String subtitle = getSubtitle();
        boolean hasTitle = !Utility.isEmpty(title);
        boolean hasSubtitle = Utility.hasFlag(this.flags, 0x02) && !Utility.isEmpty(subtitle);
        // With a single line, the title takes it even when there is a subtitle; otherwise one line
        // is held back, for example 3 lines with a subtitle leave 2 for the title.
        int titleLines = hasTitle ? (mMaxLines == 1 ? mMaxLines : (hasSubtitle ? mMaxLines - 1 : mMaxLines))
                : 0;  // leave a line for the subtitle

        if (hasTitle) {
            Utility.wrapTextToLines(this.primaryLines, title, titleLines, mWidth, mPaint);
        }

        // The subtitle gets whatever the title did not use; for example, 3 lines with a one-line
        // title leave 2 for the subtitle.
        int subtitleLines = hasSubtitle
                ? mMaxLines - Math.min(titleLines, this.primaryLines.size())
                : 0;  // remaining lines

        if (subtitleLines > 0) {
            Utility.wrapTextToLines(this.secondaryLines, subtitle, subtitleLines, mWidth, mPaint);
        }
    }

    void layoutAllLines(Paint mPaint, int mMaxLines, float mWidth) {
        this.primaryLines.clear();
        this.secondaryLines.clear();
        String title = getTitle();

        Utility.wrapTextToLines(this.primaryLines, title, mMaxLines, mWidth, mPaint);
    }

    // METHOD
    int getFillColor() {
        return fillColor;
    }

    // METHOD: return the display flags of the event
    int getFlags() {
        return flags;
    }

    // METHOD: returns a unique-event key (eventId_start) as a string
    String getKey() {
        // Events without an instance or event all share the key "", and recurring instances differ
        // by start time.
        return (instance != null && instance.getEvent() != null)
                ? (instance.getEventId() + "_" + instance.getAdjustedStart())
                : "";
    }

    // getId: accessor for eventId
    protected long getId() {
        return (instance != null && instance.getEvent() != null)
                ? instance.getEventId()
                : -1;
    }

    // METHOD: get concrete instance
    public PaddedInstance getInstance() {
        return instance;
    }

    // METHOD
    int getSpan() {
        return span;
    }

    // METHOD
    int getTextColor() {
        return textColor;
    }

    // METHOD: return the number of lines required to represent this event, including with subtitle
    int countLines(Paint mPaint, float mWidth) {
        int subtitleLines;
        if (Utility.hasFlag(this.flags, 0x02)) {
            SparseArray<String> lines = new SparseArray<String>();
            Utility.wrapTextToLines(lines, getSubtitle(), 32, mWidth, mPaint);
            subtitleLines = lines.size();
        } else {
            subtitleLines = 0;  // Won't display subtitle
        }
        return countTitleLines(mPaint, mWidth) + subtitleLines;
    }

    // METHOD: return the number of lines required to represent this event's title
    int countTitleLines(Paint mPaint, float mWidth) {
        SparseArray<String> lines = new SparseArray<String>();
        Utility.wrapTextToLines(lines, getTitle(), 32, mWidth, mPaint);
        return lines.size();
    }

    // METHOD: load icon if any
    protected Bitmap loadIcon(Context context, int prefW, int prefH, int iconMode) {
        Bitmap icon = null;
        long eventId = getId();
        // Modes 4 and 6 build the icon at once, and instance must be non-null for them. Other
        // modes read a cache and, on a miss, queue a fetch and return null, so the icon appears on
        // a later draw.
        if (iconMode == 6 || iconMode == 4) {
            Tech149Event eventd = this.instance.getEvent();
            if (eventd == null) return null;
            icon = EventIcons2.eventBitmap(context, eventd, -1);
            if (icon != null) {
                icon = Utility.resizeBitmap(icon, prefW, prefH);
            }
        } else {
            icon = EvUtilEnrichEvent.getEventIconBitmap(eventId, prefW, prefH);
            if (icon == null) {
                // not loaded yet: request it
                Point prefPoint = new Point(prefW, prefH);
                EvUtilEnrichEvent.enqueueEnrichAtPoint(context, this.instance, iconMode, prefPoint);
            }
        }
        return icon;
    }

    // METHOD - ARRAY OF STRINGS: TITLE LINES FOLLOWED BY SUBTITLE LINES
    String[] getLines() {
        String[] lines = new String[(this.primaryLines.size() +
                this.secondaryLines.size())];
        int fillIdx = 0;
        int numSpecs = this.primaryLines.size();
        int numTitles = this.secondaryLines.size();
        // Lines come out in key order of each SparseArray, all title lines before all subtitle
        // lines.
        for (int ii = 0; ii < numSpecs; ii++) {
            lines[fillIdx++] = this.primaryLines.valueAt(ii);
        }
        for (int ii = 0; ii < numTitles; ii++) {
            lines[fillIdx++] = this.secondaryLines.valueAt(ii);
        }
        return lines;
    }

    // getSubtitle: accessor for subtitle (as location text)
    protected String getSubtitle() {
        if (instance == null) {
            return null;
        }
        Tech149Event eventd = instance.getEvent();
        if (eventd == null) {
            return null;
        }
        return eventd.getLocationText();
    }

    // METHOD
    int getStartOffset() {
        return startOffset;
    }

    // METHOD:
    protected String getTitle() {
        if (instance == null) return null;
        // Include start time?
        if (Utility.hasFlag(this.flags, 0x04) && this.startOffset != 0) {
            String timeStr = EventDateTimeText.formatClockTime(
                    this.dayStart +
                            (this.startOffset * 60000L));
            return Utility.joinNonEmpty(timeStr, this.instance.getTitle(), " ");
        }
        return this.instance.getTitle();
    }

    protected int getIconType() {
        return this.iconType;
    }

    protected boolean hasIcon() {
        // Only view type 4 gets the small inline icon.
        return this.iconType == 4;
    }

    // containsPoint: If a point is within this rect. (boundary inclusive)
    boolean containsPoint(float pX, float pY) {
        // Edges count as inside.
        return (pX < bounds.left || pX > bounds.right
                || pY < bounds.top || pY > bounds.bottom) ? false : true;
    }

    // METHOD: return true if the event is flagged
    protected boolean isFlagged() {
        if (instance == null) {
            return false;
        }
        int flags0 = this.instance.getFlags();
        return Utility.hasFlag(flags0, 1)
                || Utility.hasFlag(flags0, 2);
    }

    // METHOD
    void setFlags(int flags) {
        this.flags = flags;
    }

    // METHOD
    void setSpan(int span) {
        this.span = span;
    }

    // METHOD
    void setBounds(RectF rect, float padding) {
        if (rect == null) {
            return;
        }
        // Each side grows by padding, so neighbouring events spaced one padding apart overlap in
        // hit area.
        this.bounds.left = rect.left - padding;
        this.bounds.right = rect.right + padding;
        this.bounds.top = rect.top - padding;
        this.bounds.bottom = rect.bottom + padding;
    }
}
