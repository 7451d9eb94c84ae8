/*
 * Turns recipient text into chip spans laid over the editable text, so each address shows as one
 * chip. Text given through append or setRecipientText is parsed into addresses and queued.
 * handlePendingEMails turns the queue into chips once the view has a width, using commitAttendee
 * or commitTokenAt, then applyChip and buildChipText. While typing, RecipientTextWatcher commits a
 * valid token when a separator is typed, and removes a whole chip when one character is deleted.
 * Losing focus hides every chip after the first behind an overflow chip, and regaining focus
 * restores them from hiddenChips. Tapping a chip selects it and opens a popup of alternatives, and
 * ChipEnrichTask replaces chips with data that the adapter resolves in the background.
 */
package com.oblavia.android.apps.live.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.oblavia.android.apps.live.AttendeeAutoCompleteAdapter;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DebugLog.LogCategory;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the EditText function that allows for direct input of things that will be sent to as
 * e-mail recipients.
 * 
 */
public class Tech149RecipientEditTextView extends MultiAutoCompleteTextView implements AdapterView.OnItemClickListener {

	/** Handler used to run commit'ers later. */
	private Handler						handler					= new Handler();

	/** Whether the view is attached. */
	private boolean						attached				= false;

	/** Popup anchored on a tapped chip. */
	private ListPopupWindow				popup					= null;

	/** Container to scroll to ensure enough room for popup. */
	private ScrollView					scrollView				= null;

	/** Did we search the container hierarchy. */
	private boolean						scrollViewSearched		= false;

	/** Location, up the container hierarchy where the list begins. */
	private int							scrollViewYPos			= 0;

	/** Installed textwatcher for various text related processing. */
	private TextWatcher					textWatcher				= null;

	/** Holding area for chips that have been backed over in favor of the overflow chip. */
	private ArrayList<RecipientChipSpan> hiddenChips			= new ArrayList<RecipientChipSpan>();

	/** Appended addresses waiting to be turned into chips. */
	private final ArrayList<String>		pendingAddresses		= new ArrayList<String>();

	/** Async task that enriches chips with data from the adapter. */
	private ChipEnrichTask				enrichTask				= null;

	/** Tokenizer in use. */
	private Tokenizer					tokenizer				= null;

	/** Runnable used to add text watcher back into the field. */
	private final Runnable				addTextWatcherRunnable	= new Runnable() {

																	@Override
																	public void run() {
																		// removeTextChangedListener sets textWatcher to
																		// null, so the null check reinstalls the watcher
																		// once, however many times this runnable is posted.
																		// Because it is posted, edits made earlier in the
																		// same pass reach no watcher.
																		if (textWatcher == null) {
																			textWatcher = new RecipientTextWatcher();
																			addTextChangedListener(textWatcher);
																		}
																	}
																};

	/** Runnable used to handle the pending address queue. */
	private final Runnable				handlePendingRunnable	= new Runnable() {

																	@Override
																	public void run() {
																		// Posted through scheduleHandlePending, so a burst
																		// of size changes or appends runs the queue only
																		// once.
																		handlePendingEMails();
																	}
																};

	/**
	 * Collapses the chips behind the overflow chip when focus is lost and expands them again when
	 * focus is gained.
	 * 
	 * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Deselecting first lets reselectChip restore the unselected look before createMoreChip
		// hides chips, because a hidden chip could not be redrawn later.
		if (!focused) {
			clearSelectedChip();
			createMoreChip();
		} else {
			// createMoreChip pins maxLines to the collapsed line count, so that limit is lifted
			// before the hidden chips come back.
			setMaxLines(Integer.MAX_VALUE);
			removeMoreChip();
			setCursorVisible(true);
			final Editable text = getText();
			// Places the cursor at the end, because onSelectionChanged rejects positions inside
			// the chips anyway.
			setSelection(text != null && text.length() > 0 ? text.length() : 0);
			enrichChips();
		}
	}

	/** Currently selected chip. */
	private RecipientChipSpan selectedChip;

	/** Validator in use. Saved for performing internal functions. */
	private RecipientValidator validator;

	/**
	 * Used with the adapter.
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		// Clears the IME composing region first, so the composing span is not left over the text
		// that the chip is about to replace.
		clearComposingText();
		commitSuggestion(pos);
	}

	/**
	 * Works with the adapter to register user choice.
	 * 
	 * @see android.widget.MultiAutoCompleteTextView#replaceText(java.lang.CharSequence)
	 */
	@Override
	protected void replaceText(CharSequence text) {
	}

	/**
	 * Initializes the adapter, popup, and watches events.
	 * 
	 * @param context
	 * @param attrs
	 */
	public Tech149RecipientEditTextView(Context context, AttributeSet attrs) {
		// Builds the popup used for tapped chips: a click in its list replaces selectedChip with
		// the chosen attendee and then closes the popup.
		super(context, attrs);
		setOnItemClickListener(this);
		textWatcher = new RecipientTextWatcher();
		addTextChangedListener(textWatcher);
		popup = new ListPopupWindow(context);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long ident) {
				final AttendeeAutoCompleteAdapter adapter = (AttendeeAutoCompleteAdapter) parent.getAdapter();
				// Guards against a position beyond the adapter's current count, because the list
				// can change while the popup is open; a bad position is only logged.
				if (adapter != null && position < adapter.getCount()) {
					final CalendarEntry ci = adapter.getAttendeeAt(position);
					replaceChip(selectedChip, ci);
					dismissPopup();
				} else {
					DebugLog.log(LogCategory.DATA, TAG, "onClick EXCEPTION pos=" + position + " cnt=" + (adapter == null ? 0 : adapter.getCount()));
				}
			}
		});
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// showChipPopup hides the cursor, so every dismissal, including an outside tap,
				// brings it back.
				setCursorVisible(true);
			}
		});
		// Adds 2 pixels of extra line spacing with a multiplier of 1, giving rows of chips a small
		// gap.
		setLineSpacing(2, 1);
	}

	/*** PRIVATE HELPERS *************************************************************/

	/**
	 * Hides the chip popup
	 */
	private void dismissPopup() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			setCursorVisible(true);
		}
	}

	/**
	 * Finds the chip covering a text offset.
	 * 
	 * @param pos
	 * @return the chip, or null if there is none
	 */
	private RecipientChipSpan getChipAt(int pos) {
		// Returns the first chip whose range holds pos, with both ends included. A chip over
		// offsets 4..10 matches pos 4 through pos 10, so a tap right after a chip still hits it.
		int start;
		int end;
		Spanned text = getText();
		RecipientChipSpan[] spans = text.getSpans(0, text.length() - 1, RecipientChipSpan.class);
		for (RecipientChipSpan candidate : spans) {
			start = text.getSpanStart(candidate);
			end = text.getSpanEnd(candidate);
			if (pos >= start && pos <= end) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Determines where to anchor the popup list of actions based on the line containing the chip.
	 * 
	 * @param ch
	 * @return the vertical offset for the popup
	 */
	private int computePopupVerticalOffset(RecipientChipSpan ch) {
		// A chip on the last line uses the normal drop-down offset. Otherwise a negative offset
		// raises the popup from the view's bottom edge to just under the chip's line. Example:
		// height 300, top padding 10, line bottom 100 and density 2 give -(300-10-100-4) = -186.
		int st = getText().getSpanStart(ch);
		int line = getLayout().getLineForOffset(st);
		final int lines = getLineCount();
		final int my = getDropDownVerticalOffset();

		if (line == lines - 1) {
			return my;
		}
		int lp = getLayout().getLineBottom(line);
		int shift = -(getHeight() - getPaddingTop() - lp - (int) (2 * AppConfig.getDensity()));
		return shift;
	}

	private RecipientChipSpan.ChipState buildChipParams(boolean selected) {
		final RecipientChipSpan.ChipState cp = new RecipientChipSpan.ChipState();
		cp.selected = selected;
		// Chips may be as wide as the content area inside the padding; a width of 500 with padding
		// of 16 on each side gives 468.
		cp.maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		return cp;
	}

	/*** EVENT HANDLING **************************************************************/

	/**
	 * Turns the queued addresses into chips once the view has a width.
	 */
	private void handlePendingEMails() {
		// Returns early with an empty queue, so the focus and enrichment steps below run only
		// after real work.
		if (pendingAddresses.isEmpty()) {
			return;
		}
		// With no width yet, chips cannot be measured, so the queue is kept. onSizeChanged
		// schedules this method again once the view has a size.
		if (getWidth() <= 0) {
			return;
		}

		DebugLog.log(LogCategory.DATA, TAG, "handlePendingEMails start");
		boolean hadAdapterItem = false;
		final AttendeeAutoCompleteAdapter a = (AttendeeAutoCompleteAdapter) getAdapter();
		// pendingAddresses is also the lock object, so the loop and the clear below run as one
		// step against other code that locks it.
		synchronized (pendingAddresses) {
			for (int i = 0; i < pendingAddresses.size(); ++i) {
				final String tok = pendingAddresses.get(i);
				// Uses the first occurrence of the address after the last chip in the text.
				final RecipientChipSpan[] done = getSortedRecipientChipSpans();
				// The search starts at the end of the last chip, so an address that appears twice
				// is matched to its next unconverted occurrence. If the last chip ends at 15, an
				// address that also occurs at 0 is looked for from 15 onward.
				final int from = done == null ? 0 : Math.max(0, getText().getSpanEnd(done[done.length - 1]));
				int start = getText().toString().indexOf(tok, from);
				if (start >= 0) {
					// An address the adapter knows becomes a chip carrying the adapter's data. Any
					// other address becomes a plain chip built from its own text.
					final CalendarEntry ci = (a != null) ? a.findAttendee(tok) : null;
					if (ci != null) {
						int e = tokenizer.findTokenEnd(getText(), start);
						commitAttendee(ci, start, e);
						hadAdapterItem = true;
					} else {
						commitTokenAt(start);
					}
				}
			}
			// The queue is emptied even for addresses that were not found in the text, so those
			// are dropped, not retried.
			pendingAddresses.clear();
		}
		// Collapses at once if the field is not focused, because onFocusChanged will not run again
		// to do it.
		if (!hasFocus()) {
			createMoreChip();
		}
		// Enrichment starts only when some address matched the adapter.
		if (hadAdapterItem) {
			enrichChips();
		}
		DebugLog.log(LogCategory.DATA, TAG, "handlePendingEMails end hadAdapterItem=" + hadAdapterItem);
	}

	private void scheduleHandlePending() {
		// Removing the earlier post first means that several calls made before the handler runs
		// still produce a single pass.
		handler.removeCallbacks(handlePendingRunnable);
		handler.post(handlePendingRunnable);
	}

	/**
	 * Removes a chip together with its text and trailing blanks.
	 * 
	 * @param chip
	 */
	private void removeChip(RecipientChipSpan chip) {
		if (chip == null) {
			return;
		}
		if (chip == selectedChip) {
			selectedChip = null;
		}
		Editable text = getText();
		int start = text.getSpanStart(chip);
		int end = text.getSpanEnd(chip);
		text.removeSpan(chip);
		// Extends the deletion over the spaces that follow, so the separator left after the chip
		// goes with it and no gap is left.
		while (end >= 0 && end < text.length() && text.charAt(end) == SYS_WHITESPACE_CHAR) {
			++end;
		}
		// getSpanStart returns -1 for a span that is no longer in the text; then only the span
		// removal and the adapter notice take place.
		if (start >= 0 && end > 0) {
			text.delete(start, end);
		}
		// Tells the adapter the address is no longer chosen, so it can be offered again.
		notifyChipRemoved(chip, 0);
		DebugLog.log(LogCategory.DATA, TAG, "removeChip newContent=<" + text + "> " + "chipCoveredText=<" + chip.getTag() + ">");
	}

	/*** CHIP HANDLING ****************************************************************/

	/**
	 * Removes the overflow chip, and recreate any chips hidden behind it.
	 */
	private void removeMoreChip() {
		RecipientChipSpan overflow = getMoreChip();
		if (overflow == null) {
			return;
		}
		Editable text = getText();
		DebugLog.log(LogCategory.DATA, TAG, "removeMoreChip text=" + text + " haveRemovedSpans=" + !hiddenChips.isEmpty());
		// The overflow span is removed before the check on hiddenChips, so the overflow chip
		// always disappears even when nothing was hidden.
		text.removeSpan(overflow);
		if (hiddenChips.isEmpty()) {
			return;
		}
		RecipientChipSpan[] chips = getSortedRecipientChipSpans();
		if (chips == null || chips.length == 0) {
			return;
		}
		// Each hidden chip is found by its tag, searching forward from the end of the previous
		// chip. The chips come back in their old order, and equal tags map to successive
		// occurrences of the text.
		int largest = text.getSpanEnd(chips[chips.length - 1]);
		for (RecipientChipSpan chip : hiddenChips) {
			// where did this address start.
			String tag = chip.getTag();
			int start;

			if (Utility.isEmpty(tag)) {
				continue;
			}

			// A chip whose text was edited away cannot be found, so it is dropped; hiddenChips is
			// still cleared below.
			start = text.toString().indexOf(tag, largest);
			if (start == -1) {
				continue;
			}

			// pin it to the end of the text.
			largest = Math.min(text.length(), start + tag.length());

			// reestablish the span.
			text.setSpan(chip, start, largest, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		hiddenChips.clear();
		DebugLog.log(LogCategory.DATA, TAG, "removeMoreChip end");
	}

	/**
	 * Keeps the first chip and hides all further chips behind an overflow chip.
	 */
	void createMoreChip() {
		// Any existing overflow chip is removed first, so repeated calls do not stack overflow
		// spans.
		final RecipientChipSpan existing = getMoreChip();
		final Editable text = getText();
		if (existing != null) {
			text.removeSpan(existing);
		}
		final RecipientChipSpan[] chips = getSortedRecipientChipSpans();
		// With one chip or none there is nothing to hide.
		if (chips == null || chips.length <= 1) {
			return;
		}
		DebugLog.log(LogCategory.DATA, TAG, "createMoreChip text=" + text + " chipCnt=" + chips.length);
		final int cnt = chips.length;
		// Only the first chip stays visible. With 4 chips, overage is 3, first is 1, and chips 1
		// to 3 go into hiddenChips behind a chip showing the count 3.
		final int overage = cnt - 1;
		final RecipientChipSpan moreChip = createMoreChipSpan(overage);
		// The end excludes the last character, normally the space after the last chip, so that
		// character stays outside the overflow span.
		final int end = text.length() - 1;
		hiddenChips.clear();
		final int first = cnt - overage;
		int start = 0;
		for (int ix = first; ix < cnt; ix++) {
			hiddenChips.add(chips[ix]);
			if (ix == first) {
				start = text.getSpanStart(chips[ix]);
			}
			text.removeSpan(chips[ix]);
		}
		// The address text stays in place and only gains the overflow span, which lets
		// removeMoreChip find each hidden chip's tag again.
		final SpannableString victim = new SpannableString(text.subSequence(start, end));
		victim.setSpan(moreChip, 0, victim.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.replace(start, end, victim);
		DebugLog.log(LogCategory.DATA, TAG, "createMoreChip end victimText=" + victim + " overage=" + overage + " lineCnt=" + getLineCount());
		// Freezes the height at the collapsed line count; onFocusChanged lifts the limit on
		// regaining focus.
		setMaxLines(getLineCount());
	}

	/**
	 * Replaces a chip with one built from the given entry.
	 * 
	 * @param chip
	 * @param ci
	 */
	private void replaceChip(RecipientChipSpan chip, CalendarEntry ci) {
		if (chip == null) {
			return;
		}
		if (ci == null) {
			return;
		}
		if (chip == selectedChip) {
			selectedChip = null;
		}
		int start;
		int end;
		final Editable text = getText();
		start = text.getSpanStart(chip);
		end = text.getSpanEnd(chip);
		// A chip that is no longer in the text is ignored, so a late popup click or enrichment
		// result does nothing to it.
		if (start < 0 || end < 0) {
			return;
		}
		// Includes the spaces after the chip, because buildChipText supplies its own trailing
		// space.
		while (end >= 0 && end < text.length() && text.charAt(end) == SYS_WHITESPACE_CHAR) {
			++end;
		}
		text.removeSpan(chip);
		notifyChipRemoved(chip, 0);
		
		// When the character before the chip is not a space, the new chip text gets a leading
		// space, so it does not run into the text before it.
		final boolean noSpaceBefore = start > 0 && text.charAt(start - 1) != SYS_WHITESPACE_CHAR;
		final CharSequence replacement = buildChipText(ci, false, noSpaceBefore);
		text.replace(start, end, replacement);
		final AttendeeAutoCompleteAdapter a = (AttendeeAutoCompleteAdapter) getAdapter();
		// The new attendee is marked chosen in the adapter; the old address was released just
		// above by notifyChipRemoved.
		a.selectAttendee(ci.getTitle());
		setCursorVisible(true);
		DebugLog.log(LogCategory.DATA, TAG, "replaceChip newContent=" + text + " " + "start=" + start + " end=" + end + " chipText=<" + replacement + ">");
	}

	/**
	 * Turns on the selected color if requested.
	 * 
	 * @param chip
	 * @param show
	 */
	private RecipientChipSpan reselectChip(RecipientChipSpan chip, boolean show) {
		// The span is replaced, not changed in place, so the caller must keep the returned span.
		// onTouchEvent stores it in selectedChip, and the old reference no longer exists in the
		// text.
		if (chip == null) {
			return null;
		}
		final Editable text = getText();
		int start = text.getSpanStart(chip);
		int end = text.getSpanEnd(chip);
		text.removeSpan(chip);
		final RecipientChipSpan newChip = RecipientChipSpan.withSelection(chip, getResources(), show);
		text.setSpan(newChip, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return newChip;
	}

	/**
	 * Tells the adapter that the e-mail of a removed chip is no longer selected.
	 * 
	 * @param chip
	 * @param removeCount
	 */
	private void notifyChipRemoved(RecipientChipSpan chip, int removeCount) {
		if (chip == null) {
			return;
		}
		// Chips without an email address have nothing to release in the adapter.
		final String e = chip.getEmailAddress();
		if (Utility.isEmpty(e)) {
			return;
		}
		final AttendeeAutoCompleteAdapter adapter = (AttendeeAutoCompleteAdapter) getAdapter();
		if (removeCount == 0) {
			adapter.deselectAttendee(e);
		}
	}

	/**
	 * Call out to show the popup.
	 * 
	 * @param chip
	 */
	private void showChipPopup(RecipientChipSpan chip) {
		// Shows nothing while detached, or for a chip with no contact name, because the popup list
		// is filtered by that name.
		if (!attached || chip == null) {
			return;
		}
		if (Utility.isEmpty(chip.getContactName())) {
			return;
		}
		setCursorVisible(false);
		// A fresh adapter is built for each popup, filtered by the chip's contact name, so the
		// popup lists candidates for that one person.
		final AttendeeAutoCompleteAdapter adapter = new AttendeeAutoCompleteAdapter(getContext());
		adapter.setFilterText(chip.getContactName());
		adapter.refreshList();
		popup.setAnchorView(this);
		popup.setAdapter(adapter);
		popup.setVerticalOffset(computePopupVerticalOffset(chip));
		if (DesignTheme.isDarkMode()) {
			Drawable bg = popup.getBackground();
			if (bg != null) {
				// mutate gives this drawable its own state, so the dark-mode tint does not spread
				// to other drawables that share the same resource.
				bg = bg.mutate();
				bg.setColorFilter(ThemeColors.tintColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
		popup.show();
	}

	/**
	 * @return the overflow chip, or null if there is none
	 */
	private RecipientChipSpan getMoreChip() {
		final Editable text = getText();
		// Returns the first span marked as overflow; createMoreChip removes any old overflow chip
		// before adding a new one.
		final RecipientChipSpan[] spans = text.getSpans(0, text.length() - 1, RecipientChipSpan.class);
		if (spans == null || spans.length == 0) {
			return null;
		}
		for (RecipientChipSpan candidate : spans) {
			if (candidate.isOverflow()) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * @return the chips ordered by their start in the text, or null if there are none
	 */
	private RecipientChipSpan[] getSortedRecipientChipSpans() {
		// The order that getSpans returns does not follow text position, so the chips are sorted
		// by their start. Callers must check for null, which stands for no chips.
		final RecipientChipSpan[] chips = getText().getSpans(0, getText().length(), RecipientChipSpan.class);
		if (chips == null || chips.length == 0) {
			return null;
		}

		final List<RecipientChipSpan> objs = new ArrayList<RecipientChipSpan>(Arrays.asList(chips));

		final Spannable spannable = getText();
		Collections.sort(objs, new Comparator<RecipientChipSpan>() {

			@Override
			public int compare(RecipientChipSpan lhs, RecipientChipSpan rhs) {
				final int lhss = spannable.getSpanStart(lhs);
				final int rhss = spannable.getSpanStart(rhs);
				// Compares the starts directly instead of subtracting them, so no overflow can
				// occur.
				return lhss == rhss ? 0 : lhss < rhss ? -1 : 1;
			}
		});
		return objs.toArray(new RecipientChipSpan[objs.size()]);
	}

	/**
	 * Replaces the text between s and e, plus following separators, with a chip.
	 * 
	 * @param attendee
	 * @param s
	 * @param e
	 */
	private void applyChip(CalendarEntry attendee, int s, int e) {
		if (attendee == null) {
			return;
		}
		final Editable text = getText();
		boolean noSpaceBefore = s > 0 && text.charAt(s - 1) != SYS_WHITESPACE_CHAR;
		CharSequence chipText = buildChipText(attendee, false, noSpaceBefore);
		while (e < text.length()) {
			final char n = text.charAt(e);
			if (n == SYMB_COMMA || n == SYMB_SEMICOLON || n == SYS_WHITESPACE_CHAR) {
				e++;
			} else {
				break;
			}
		}
		text.replace(s, e, chipText);
		DebugLog.log(LogCategory.DATA, TAG, "applyChip newContent=" + text + " " + "start=" + s + " end=" + e + " coveredText=<" + chipText + "> "
				+ "fromList=" + !Utility.isEmpty(attendee.getAccountName()));
	}
	
	private boolean hasPendingWork() {
		// While chips are hidden or addresses are queued, the watcher ignores changes, so
		// collapsing, restoring and queued processing are not taken for user edits.
		return !hiddenChips.isEmpty() || !pendingAddresses.isEmpty();
	}

	/**
	 * Removes all chips and clears the text.
	 */
	private void clearAllChips() {
		Editable text = getText();
		// Spans are removed before the text is cleared, and hiddenChips is emptied so that
		// removeMoreChip has no stale chips to restore.
		RecipientChipSpan[] spans = text.getSpans(0, getText().length(), RecipientChipSpan.class);
		if (spans != null) {
			for (RecipientChipSpan span : spans) {
				text.removeSpan(span);
			}
		}
		hiddenChips.clear();
		text.clear();
	}

	/**
	 * Clears chip selection and shows the cursor.
	 */
	private void clearSelectedChip() {
		if (selectedChip != null) {
			reselectChip(selectedChip, false);
			selectedChip = null;
		}
		setCursorVisible(true);
	}

	/** Removes gaps between chips. */
	private void removeGaps() {
		// Walks the chips in order and deletes any text between where the next chip should start
		// and where it does start. Before the first chip, the expected start is 0.
		final RecipientChipSpan[] sorted = getSortedRecipientChipSpans();
		if (sorted == null || sorted.length == 0) {
			return;
		}
		int cnt = sorted.length;
		final Editable text = getText();
		int shiftBy = 0;
		int ix = 0;
		while (ix < cnt) {
			final int start = text.getSpanStart(sorted[ix]);
			// A chip that an earlier deletion already took out of the text reports -1 and is
			// skipped.
			if (start == -1) {
				ix++;
				continue;
			}
			if (start != shiftBy) {
				text.delete(shiftBy, start);
			}
			// After each chip except the last, the expected start becomes the chip's end plus one
			// following space. Example: chip A over 0..5, a space at 5, chip B starting at 8:
			// expected start 6, so 6..8 is deleted. Text after the last chip is left alone.
			if (ix != cnt - 1) {
				shiftBy = text.getSpanEnd(sorted[ix]);
				if (shiftBy < text.length() - 2 && text.charAt(shiftBy) == SYS_WHITESPACE_CHAR) {
					shiftBy++;
				}
			}
			ix++;
		}
	}

	private boolean commitTokenAt(int start) {
		final Editable text = getText();
		int e = tokenizer.findTokenEnd(text, start);

		// When the suggestion list is open and the token ends at the cursor, the first suggestion
		// is committed instead of the raw text.
		if (isPopupShowing() && e == getSelectionEnd()) {
			commitSuggestion(0);
			dismissDropDown();
			return true;
		}
		// Text made only of spaces is not turned into a chip, and false is returned.
		String t = text.toString().substring(start, e).trim();
		if (Utility.isEmpty(t) || Utility.stringEquals(t, SYS_WHITESPACE)) {
			return false;
		}

		// Text without a matching suggestion becomes an entry whose only data is its title, here
		// the raw text.
		final CalendarEntry adjustedInfo = new CalendarEntry();
		adjustedInfo.setTitle(t);
		applyChip(adjustedInfo, start, e);
		return true;
	}

	/**
	 * Turns the adapter entry at the given position into a chip for the current token.
	 * 
	 * @param ix
	 */
	private void commitSuggestion(int ix) {
		// The token runs from its start, found by the tokenizer, up to the cursor, so text after
		// the cursor stays outside the chip.
		final int e = getSelectionEnd();
		final int s = tokenizer.findTokenStart(getText(), e);
		final AttendeeAutoCompleteAdapter a = (AttendeeAutoCompleteAdapter) getAdapter();
		if (a == null) {
			return;
		}
		final CalendarEntry entry = a.getAttendeeAt(ix);
		commitAttendee(entry, s, e);
	}

	/**
	 * Turns the text between start and end into a chip for the attendee.
	 * 
	 * @param attendee
	 * @param start
	 * @param end
	 */
	private void commitAttendee(CalendarEntry attendee, int start, int end) {
		final AttendeeAutoCompleteAdapter a = (AttendeeAutoCompleteAdapter) getAdapter();
		if (a == null || attendee == null || start < 0 || end < 0) {
			return;
		}
		applyChip(attendee, start, end);
		a.selectAttendee(attendee.getTitle());
		// The cursor moves past the new chip, so typing goes on after it.
		setSelection(getText().length());
	}

	/**
	 * @param attendee
	 * @param isSelected
	 * @return a new chip for the attendee
	 */
	private RecipientChipSpan buildChip(CalendarEntry attendee, boolean isSelected) {
		final RecipientChipSpan.ChipState cp = buildChipParams(isSelected);
		return RecipientChipSpan.createChip(attendee, getResources(), cp);
	}

	private RecipientChipSpan createMoreChipSpan(int overage) {
		final RecipientChipSpan.ChipState cp = buildChipParams(false);
		return RecipientChipSpan.createOverflowChip(overage, getResources(), cp);
	}

	/**
	 * @param attendee
	 * @param isSelected
	 * @param needSpaceBefore
	 * @return the terminated attendee text with a chip span, or null if the attendee has no title
	 */
	private CharSequence buildChipText(CalendarEntry attendee, boolean isSelected, boolean needSpaceBefore) {
		final String saved = attendee.getTitle();
		if (Utility.isEmpty(saved)) {
			return null;
		}
		// The title is terminated by the tokenizer, and a trailing space is added when needed. The
		// span leaves out the optional leading space and the last character. If terminateToken
		// returned "ann;" and a space is needed before it, the text is " ann; ", the span covers
		// 1..5 ("ann;"), and the tag holds "ann;".
		String chipText = (String) tokenizer.terminateToken(saved);
		if (needSpaceBefore) {
			chipText = SYS_WHITESPACE + chipText;
		}
		if (chipText.charAt(chipText.length() - 1) != SYS_WHITESPACE_CHAR) {
			chipText = chipText + SYS_WHITESPACE;
		}
		final RecipientChipSpan span = buildChip(attendee, isSelected);
		final SpannableString ss = new SpannableString(chipText);
		int end = chipText.length() - 1;
		ss.setSpan(span, needSpaceBefore ? 1 : 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setTag(chipText.substring(needSpaceBefore ? 1 : 0, end)); // Raw
																		// text
																		// behind
																		// chip.
		return ss;
	}

	public void enrichChips() {
		final RecipientChipSpan[] chips = getSortedRecipientChipSpans();
		if (chips == null || chips.length == 0) {
			DebugLog.log(LogCategory.DATA, TAG, "enrichChips noJob chipsCnt=0");
			return;
		}

		// Only one enrichment runs at a time; a request made while one is running is dropped, not
		// queued.
		if (Utility.isTaskRunning(enrichTask)) {
			DebugLog.log(LogCategory.DATA, TAG, "enrichChips noExec pending");
			return;
		}

		enrichTask = new ChipEnrichTask();
		enrichTask.execute(getContext());
	}

	/**
	 * Reads the chips on the UI thread in onPreExecute and asks the adapter to resolve each one
	 * off that thread. onPostExecute, back on the UI thread, replaces each resolved chip. Chips
	 * are keyed by email, so when two chips share an address only the later one in text order is
	 * replaced.
	 */
	private class ChipEnrichTask extends AsyncTask<Context, Void, Void> {

		/**
		 * Stays null until a chip resolves, which lets onPostExecute return early when nothing
		 * changed.
		 */
		private Map<String, RecipientChipSpan>		chipsByAddress		= null;

		/** Chips read on the UI thread before the background work starts. */
		private RecipientChipSpan[]					snapshot			= null;

		/**
		 * The adapter is read when the task is created, on the thread that calls enrichChips.
		 */
		private final AttendeeAutoCompleteAdapter	adapter				= (AttendeeAutoCompleteAdapter) getAdapter();

		public ChipEnrichTask() {
		}

		@Override
		protected void onPreExecute() {
			snapshot = getSortedRecipientChipSpans();
		}

		@Override
		protected Void doInBackground(Context... params) {
			final Context context = params[0];
			final RecipientChipSpan[] chips = snapshot;
			if (chips == null || chips.length == 0) {
				return null;
			}
			DebugLog.log(LogCategory.DATA, TAG, "enrichChips  start cnt=" + chips.length);
			for (RecipientChipSpan chip : chips) {
				// The overflow chip stands for a count, not a person, so it is skipped.
				if (chip.isOverflow()) {
					continue;
				}
				String email = chip.getEmailAddress();
				String name = chip.getContactId();
				boolean hasPhoto = chip.hasAvatar();
				DebugLog.log(LogCategory.DATA, TAG, "enrichChips  check e=" + email + " f=" + name + " hB=" + hasPhoto);
				if (adapter.resolveAttendee(context, email, name, hasPhoto)) {
					if (chipsByAddress == null) {
						chipsByAddress = new HashMap<String, RecipientChipSpan>();
					}
					chipsByAddress.put(email, chip);
				}
			}
			DebugLog.log(LogCategory.DATA, TAG, "enrichChips  end");
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			if (chipsByAddress == null || chipsByAddress.isEmpty()) {
				return;
			}
			for (Map.Entry<String, RecipientChipSpan> kv : chipsByAddress.entrySet()) {
				DebugLog.log(LogCategory.DATA, TAG, "enrichChips  replaceChip e=" + kv.getKey());
				CalendarEntry adjustedInfo = adapter.findAttendee(kv.getKey());
				// replaceChip returns without change if the chip has left the text in the meantime
				// or findAttendee gives null.
				replaceChip(kv.getValue(), adjustedInfo);
			}
		}
	};

	/*** DERIVED TEXT VIEW ***********************************************************/

	/**
	 * Installed for various text related event handling.
	 */
	private class RecipientTextWatcher implements TextWatcher {

		private boolean isSeparatorTyped(CharSequence s) {
			// Checks the character just before the cursor, or index 0 when the cursor is at the
			// start. For "bob," with the cursor at 4, index 3 holds ',' and the result is true.
			int ix = getSelectionEnd() == 0 ? 0 : getSelectionEnd() - 1;
			char c = ix != length() - 1 ? s.charAt(ix) : s.charAt(length() - 1);
			return c == SYMB_COMMA || c == SYMB_SEMICOLON || c == SYS_WHITESPACE_CHAR;
		}

		/*
		 * (non-Javadoc)
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Any edit closes the chip popup and clears the selection before the text changes.
			dismissPopup();
			clearSelectedChip();
		}

		/*
		 * (non-Javadoc)
		 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
		 */
		@Override
		public void afterTextChanged(Editable s) {
			// Does nothing before a tokenizer is set, or while collapse or queued work is pending.
			if (s == null || tokenizer == null || hasPendingWork()) {
				return;
			}
			int len = s.length();
			if (len == 0) {
				// Emptied text drops all spans and hidden chips, so nothing stale is restored
				// later.
				clearAllChips();
				return;
			}

			// Mark chips.
			if (len > 1 && isSeparatorTyped(s)) {
				final String raw = getText().toString();
				final int e;
				final int s1 = tokenizer.findTokenStart(raw, getSelectionEnd());
				e = tokenizer.findTokenEnd(raw, s1);
				final RecipientChipSpan[] spans = getText().getSpans(s1, e, RecipientChipSpan.class);
				// A token that a chip already covers is not committed again.
				if (spans != null && spans.length > 0) {
					return;
				}
				final String token = raw.substring(s1, e);
				// Only a validator can accept a token, so with no validator set, typing a
				// separator never creates a chip.
				if (!Utility.isEmpty(token) && validator != null && validator.isValid(token)) {
					commitTokenAt(s1);
					setSelection(getText().length());
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void onTextChanged(CharSequence newContent, int start, int lengthBefore, int lengthAfter) {
			DebugLog.log(LogCategory.DATA, TAG, "onTextChanged newContent=" + newContent + " start=" + start + " before=" + lengthBefore + " cnt="
					+ lengthAfter);

			if (hasPendingWork()) {
				return;
			}
			// A net loss of exactly one character, as from a backspace, removes the whole chip at
			// the cursor. For example, lengthBefore 1 and lengthAfter 0 give 1.
			int removeCount = lengthBefore - lengthAfter;
			if (removeCount == 1) {
				final Editable text = getText();
				int pos = getSelectionStart();
				RecipientChipSpan[] chips = text.getSpans(pos, pos, RecipientChipSpan.class);
				if (chips != null && chips.length != 0) {
					DebugLog.log(LogCategory.DATA, TAG, "onTextChanged removeChip selStart=" + pos + " coveredText=" + chips[0].getTag());
					removeChip(chips[0]);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	protected void onAttachedToWindow() {
		// Gates showChipPopup, which needs a window to anchor the popup.
		attached = true;
		super.onAttachedToWindow();
	}

	private static final String	SYS_WHITESPACE		= " ";

	private static final char	SYS_WHITESPACE_CHAR	= ' ';

	private static final char	SYMB_SEMICOLON		= ';';

	private static final char	SYMB_COMMA			= ',';

	private static final String	TAG					= "Tech149RecipientEditTextView";

	/**
	 * {@inheritDoc}. Clears the no-enter-action flag so the enter key keeps its action.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo info) {
		// Clearing IME_FLAG_NO_ENTER_ACTION lets the keyboard show the field's editor action on
		// the enter key instead of a plain newline.
		final InputConnection wrapper = super.onCreateInputConnection(info);
		int imeActions = info.imeOptions;
		if ((imeActions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
			info.imeOptions = imeActions & ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		}
		return wrapper;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.MultiAutoCompleteTextView#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Clearing the flag and closing the popup keeps a popup from staying on screen for a view
		// without a window.
		attached = false;
		dismissPopup();
		super.onDetachedFromWindow();
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#append(java.lang.CharSequence, int, int)
	 */
	@Override
	public void append(CharSequence text, int start, int end) {
		// The watcher is off during the append, so the added text is not tokenized as if it were
		// typed. Addresses are parsed with Rfc822Tokenizer and queued; the chips are made later in
		// handlePendingEMails.
		removeTextChangedListener(textWatcher);
		DebugLog.log(LogCategory.DATA, TAG, "append text=" + text);
		super.append(text, start, end);
		Rfc822Token[] arr = Rfc822Tokenizer.tokenize(text);
		if (arr != null) {
			for (int i = 0; i < arr.length; ++i) {
				String s = arr[i].getAddress();
				if (!Utility.isEmpty(s)) {
					DebugLog.log(LogCategory.DATA, TAG, "append token=" + s);
					pendingAddresses.add(s);
				}
			}
		}
		// The watcher comes back on the next handler pass; hasPendingWork keeps it idle until the
		// queue is processed.
		handler.post(addTextWatcherRunnable);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Searches once for an enclosing ScrollView, adding up the tops of the parents in between.
		// Parents with tops 40 and 120 give a scrollViewYPos of 160.
		if (scrollView == null && !scrollViewSearched) {
			ViewParent par = getParent();
			scrollViewYPos = 0;
			while (par != null && !(par instanceof ScrollView)) {
				scrollViewYPos += ((View) par).getTop();
				par = par.getParent();
			}
			if (par != null) {
				scrollView = (ScrollView) par;
			}
			scrollViewSearched = true;
		}
		// A zero size still leaves the view unmeasured, so the queue waits.
		if (w == 0 || h == 0) {
			return;
		}
		// A real size now exists, so the queued addresses can be turned into chips.
		scheduleHandlePending();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Chip handling runs only if the field was already focused, so the first tap only focuses
		// it; only the finger-up event is handled.
		final boolean hadFocus = isFocused();
		boolean rv = super.onTouchEvent(event);
		if (!hadFocus) {
			return rv;
		}
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return rv;
		}
		int off = getOffsetForPosition(event.getX(), event.getY());
		RecipientChipSpan ch = getChipAt(off);
		if (ch == null) {
			return rv;
		}
		// Tapping another chip moves the selection to it; tapping a chip when none is selected
		// moves the cursor to the end, selects it and shows its popup.
		if (selectedChip != null && selectedChip != ch) {
			dismissPopup();
			clearSelectedChip();
			selectedChip = reselectChip(ch, true);
			showChipPopup(selectedChip);
		} else if (selectedChip == null) {
			setSelection(getText().length());
			selectedChip = reselectChip(ch, true);
			showChipPopup(selectedChip);
		} else {
			// Tapping the selected chip again measures x from the chip's left edge. With x 300,
			// padding 16 and chip start 200, where is 84. isDeleteTap decides whether the chip is
			// removed; either way the selection ends.
			final int cs = getText().getSpanStart(selectedChip);
			float pos = getLayout().getPrimaryHorizontal(cs);
			float where = event.getX();
			where -= getPaddingLeft();
			where -= pos;
			if (selectedChip.isDeleteTap(where)) {
				removeChip(selectedChip);
			}
			dismissPopup();
			clearSelectedChip();
		}
		// Returns true for any tap that hits a chip, so the event is taken as handled.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (selectedChip != null) {
			// Delete removes the whole selected chip, not one character.
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				dismissPopup();
				removeChip(selectedChip);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.MultiAutoCompleteTextView#onKeyPreIme(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back only clears the chip selection when a chip is selected, and is consumed before
			// it reaches the IME.
			if (selectedChip != null) {
				dismissPopup();
				clearSelectedChip();
				return true;
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.TextView#onSelectionChanged(int, int)
	 */
	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		RecipientChipSpan[] list = getSortedRecipientChipSpans();
		if (list != null && list.length > 0) {
			int mark = getText().getSpanEnd(list[list.length - 1]);
			// The cursor may not sit inside or before the chips; it moves to one past the last
			// chip's end, clamped to the text length. If the last chip ends at 12 in text of
			// length 20, a tap at 5 puts the cursor at 13. That setSelection calls this method
			// again with 13, which passes.
			if (selStart < mark) {
				setSelection(Math.min(mark + 1, getText().length()));
				return;
			}
		}
		super.onSelectionChanged(selStart, selEnd);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.MultiAutoCompleteTextView#setTokenizer(android.widget.
	 * MultiAutoCompleteTextView.Tokenizer)
	 */
	@Override
	public void setTokenizer(Tokenizer tokenizer) {
		// Kept here because this class calls findTokenStart, findTokenEnd and terminateToken
		// directly.
		this.tokenizer = tokenizer;
		super.setTokenizer(tokenizer);
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @see android.widget.AutoCompleteTextView#setValidator(android.widget.AutoCompleteTextView.Validator)
	 */
	@Override
	public void setValidator(Validator validator) {
		// The cast throws ClassCastException for any validator that is not a RecipientValidator.
		this.validator = (RecipientValidator) validator;
		super.setValidator(validator);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.MultiAutoCompleteTextView#showDropDown()
	 */
	@Override
	public void showDropDown() {
		if (scrollView != null) {
			int x = scrollView.getScrollX();
			int y = scrollView.getScrollY();
			// Scrolls the container so its top sits two chip heights above the bottom of this
			// field, leaving room for the drop-down. With scrollViewYPos 160, height 200 and chip
			// height 40, it scrolls to 280.
			final int top = scrollViewYPos + getHeight() - (int) (RecipientChipSpan.getChipHeight() * 2);
			DebugLog.log(LogCategory.EXTDEBUG, TAG, "showDropDown desiredScrollY=" + top + " currScrollY=" + y + "mYPos=" + scrollViewYPos + " h=" + getHeight());
			if (y != top) {
				scrollView.scrollTo(x, top);
			}
		}
		super.showDropDown();
	}

	/*
	 * Validates every token, fixing or blanking invalid ones, and clears text that is only
	 * whitespace.
	 * 
	 * @see android.widget.AutoCompleteTextView#performValidation()
	 */
	@Override
	public void performValidation() {
		final Validator v = getValidator();
		if (v == null) {
			return;
		}
		if (tokenizer == null) {
			return;
		}
		// The watcher is off during the rewrites below, so they create or remove no chips; it is
		// reinstalled by the post at the end.
		removeTextChangedListener(textWatcher);
		String content = getText().toString();
		// remove any gaps between chips before checking the tokens.
		removeGaps();
		final Editable text = getText();
		int start = 0;
		int end = getText().length();
		// Tokens are walked from the end backward, so a replacement changes no offsets of tokens
		// still to be visited.
		while (end > 0) {
			start = tokenizer.findTokenStart(text, end);
			int e = tokenizer.findTokenEnd(text, start);
			CharSequence token = text.subSequence(start, e);
			// An empty token is replaced by a single space, and so is an invalid token that
			// fixText cannot correct. A corrected token is written back with its terminator.
			if (TextUtils.isEmpty(token)) {
				text.replace(start, end, SYS_WHITESPACE);
			} else if (!v.isValid(token)) {
				CharSequence corrected = v.fixText(token);
				if (TextUtils.isEmpty(corrected)) {
					text.replace(start, end, SYS_WHITESPACE); // Invalid email.	
				} else {
					text.replace(start, end, tokenizer.terminateToken(corrected));
				}
			}

			end = start;
		}

		int ix = 0;
		boolean seenOnly = true;
		// If only spaces remain, for example after every token was blanked, the field is cleared.
		while (ix < text.length()) {
			if (text.charAt(ix) != SYS_WHITESPACE_CHAR) {
				seenOnly = false;
				break;
			}
			ix++;
		}

		if (seenOnly) {
			text.clear();
		}
		
		String finalContent = getText().toString();
		if (!Utility.stringEquals(content, finalContent)) {
			DebugLog.log(LogCategory.DATA, TAG, "performValidation after=<" + finalContent + "> before=<" + content + ">");
		}

		handler.post(addTextWatcherRunnable);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AutoCompleteTextView#removeTextChangedListener(android.text.TextWatcher)
	 */
	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		// Only acts while this view's watcher is installed; the argument is ignored for that
		// check. Setting textWatcher to null tells addTextWatcherRunnable to install it again.
		if (textWatcher == null) {
			return;
		}
		textWatcher = null;
		super.removeTextChangedListener(watcher);
	}
	
	public void setRecipientText(String text) {
		String current = getText().toString();
		// Equal text needs no rebuild, which keeps the chips and the cursor as they are.
		if (Utility.stringEquals(current, text)) {
			return;
		}
		if (!Utility.isEmpty(current)) {
			// The watcher is off while old chips are cleared, so their deletion does not go
			// through the single-character chip removal.
			removeTextChangedListener(textWatcher);
			clearAllChips();
		}
		if (!Utility.isEmpty(text)) {
			// append queues the addresses, and scheduleHandlePending turns them into chips. If the
			// view has no width yet, onSizeChanged runs the queue later.
			append(text);
			scheduleHandlePending();
		} else {
			handler.post(addTextWatcherRunnable);
		}
	}
}
