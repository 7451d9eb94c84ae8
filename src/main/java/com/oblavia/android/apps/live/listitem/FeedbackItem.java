/*
 * Builds a list row with a text field and a submit button. createView inflates the row through
 * FeedbackHolder, styles the button and adds the row to the container, and a submit click passes
 * the current text to the FeedbackListener given to setListener.
 */
package com.oblavia.android.apps.live.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;

public class FeedbackItem extends ListItem {

	private FeedbackHolder holder;

	public void createView(LayoutInflater inflater, ViewGroup container) {
		holder = new FeedbackHolder(inflater, container);
		addToGroup(holder.root, container);
	}

	class FeedbackHolder {
		View root;
		EditText contentText;
		Button submitButton;

		FeedbackHolder(LayoutInflater inflater, ViewGroup parent) {
			root = inflater.inflate(R.layout.item_feedback, parent, false);
			contentText = root.findViewById(R.id.feedback_contentText);
			submitButton = root.findViewById(R.id.feedback_submit);
			DesignTheme.applyButtonBackground(submitButton);
			// On tablets the button gets a fixed width of 525 times the display density in pixels.
			// The cast assumes the button sits in a LinearLayout.
			if (AppConfig.isTablet(root.getContext())){
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) submitButton.getLayoutParams();
				params.width = (int)(525f * AppConfig.getDensity());
				submitButton.setLayoutParams(params);
			}
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener field is read at click time, so setListener may be called
					// before or after createView. With no listener set, a click does nothing.
					if (listener != null){
						String feedbackText = contentText.getText().toString();
						listener.onSubmit(feedbackText);
					}
				}
			});
		}
	}

	public interface FeedbackListener {
		void onSubmit(String feedbackText);
	}

	private FeedbackListener listener = null;

	public void setListener(FeedbackListener listener) {
		this.listener = listener;
	}
}
