/*
 * Displays one FAQ entry as an expandable row: tapping the row flips the item's expanded flag
 * through setExpanded. setExpanded logs the expansion when an activity and link were provided,
 * then switches the chevron, the answer's visibility and the question's line limit. bind shows
 * nothing unless the FAQ has both a question and an answer. The expanded flag lives on the item,
 * so a new bind restores the previous state.
 */
package com.oblavia.android.apps.live.listitem;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Faq;

public class FaqItem extends ListItem {
	class FaqHolder {
		View view;
		private final ImageView icon;
		private final TextView questionText1;
		private final TextView questionText2;
		private final TextView answerText;
		private final ImageView chevron;

		FaqHolder(LayoutInflater inflater, ViewGroup parent) {
			this.view = inflater.inflate(R.layout.item_faq, parent, false);
			this.icon = this.view.findViewById(R.id.faq_icon);
			this.questionText1 = this.view.findViewById(R.id.faq_questionText1);
			this.questionText2 = this.view.findViewById(R.id.faq_questionText2);
			this.answerText = this.view.findViewById(R.id.faq_answerText);
			this.chevron = this.view.findViewById(R.id.faq_chevron);

			this.chevron.setColorFilter(ThemeColors.textColor);

			// The tap handler sits on the holder, but the state it toggles belongs to the
			// enclosing item.
			this.view.setOnClickListener((v) -> this.onToggle(v));
		}

		private void onToggle(View view) {
			FaqItem.this.setExpanded(!FaqItem.this.expanded);
		}
	}

	private final Tech149Faq faq;
	private FaqHolder holder;
	private boolean expanded = false;
	private String link;
	private MainActivity activity;
	// 0 shows the group icon
	private int imageOption = 0;

	public FaqItem(Tech149Faq faq) {
		this.faq = faq;
	}

	private void setExpanded(boolean expanded) {
		// Logging runs only when expanding with both an activity and a link set, and its
		// exceptions are swallowed so they cannot stop the toggle. bind also calls this method, so
		// rebinding an expanded item logs again.
		if (expanded && this.activity != null && !Utility.isEmpty(this.link))
			try {
				this.activity.logEvent(this.link, "faq", this.faq.getId());
			} catch (Exception e) {
				// exceptions are ignored
			}

		this.expanded = expanded;

		if (this.expanded) {
			this.holder.chevron.setImageResource(R.drawable.ic_chevron_top_36);
			this.holder.answerText.setVisibility(View.VISIBLE);
			// Expanded shows the whole question; collapsed limits it to two lines ending in an
			// ellipsis.
			this.holder.questionText1.setMaxLines(Integer.MAX_VALUE);
			this.holder.questionText1.setEllipsize(null);
		} else {
			this.holder.chevron.setImageResource(R.drawable.ic_chevron_bottom_36);
			this.holder.answerText.setVisibility(View.GONE);
			this.holder.questionText1.setMaxLines(2);
			this.holder.questionText1.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	public void bind(LayoutInflater inflater, ViewGroup parent) {
		// Returning here creates no holder and adds no view.
		if (this.faq == null || !this.faq.hasQuestionAndAnswer())
			return;

		this.holder = new FaqHolder(inflater, parent);

		// configure
		if (this.faq.getGroupIcon() != null && this.imageOption == 0)
			this.holder.icon.setImageBitmap(this.faq.getGroupIcon());
		else
			this.holder.icon.setVisibility(View.GONE);

		this.holder.questionText2.setVisibility(View.GONE);
		// The question and answer are parsed as HTML before display.
		this.holder.questionText1.setText(Html.fromHtml(this.faq.getQuestion()));
		this.holder.answerText.setText(Html.fromHtml(this.faq.getAnswer()));

		this.setExpanded(this.expanded);

		this.addToGroup(this.holder.view, parent);
	}

	public void setContext(MainActivity activity, String link) {
		this.activity = activity;
		this.link = link;
	}

	public void setImageOption(int option) {
		this.imageOption = option;
	}
}
