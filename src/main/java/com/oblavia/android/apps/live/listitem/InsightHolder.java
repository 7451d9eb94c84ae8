/*
 * Renders one insight entry as a row with an icon, a title, a current-period bar and a
 * previous-period bar, each bar with a count text. All the binding happens in createView, which
 * builds the row only for clickable entries and adds it to the container after every child view is
 * filled.
 */
package com.oblavia.android.apps.live.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.InsightsFragment;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.DesignColors;
import com.oblavia.android.apps.live.framework.Utility;

// ---------------------------------------------------------------------------
// InsightHolder
// ---------------------------------------------------------------------------

	public class InsightHolder extends ListItem
	{
		private InsightViews holder;
		private InsightsFragment.InsightEntry insight;

		public InsightHolder(InsightsFragment.InsightEntry insightEntry)
		{
			insight = insightEntry;
		}

		public void createView(LayoutInflater inflater, ViewGroup cont)
		{
			// A null or non-clickable entry produces no view, and nothing is added to the
			// container.
			if(insight == null || !insight.isClickable())
				return;

			holder = new InsightViews(inflater, cont);
			// Without an icon bitmap the icon view is set to GONE, so it takes no space in the
			// row.
			if(insight.getIcon() != null)
				holder.iconView.setImageBitmap(insight.getIcon());
			else
				holder.iconView.setVisibility(View.GONE);

			holder.titleText.setText(insight.getTitle());

			Utility.setViewBackgroundColor(holder.barView, insight.getColor());
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.barView.getLayoutParams();
			// The bar's length comes from its layout weight: the entry's percent is used directly
			// as the weight inside the LinearLayout.
			layoutParams.weight = insight.getEventPercent();
			holder.barView.setLayoutParams(layoutParams);
			holder.numValueText.setText(insight.getEventCountText());

			// The previous-period bar uses the same color at alpha 153 of 255, about 60% opaque,
			// to set it apart from the current bar.
			int prevColor = DesignColors.withAlpha(insight.getColor(), 153);
			Utility.setViewBackgroundColor(holder.prevPeriodBarView, prevColor);
			layoutParams = (LinearLayout.LayoutParams)holder.prevPeriodBarView.getLayoutParams();
			layoutParams.weight = insight.getPrevEventPercent();
			holder.prevPeriodBarView.setLayoutParams(layoutParams);
			holder.prevPeriodNumValueText.setText(insight.getPrevEventCountText());
			// Added last, once every child view is set.
			addToGroup(holder.rootView, cont);
		}

		class InsightViews
		{
			View rootView;
			private ImageView iconView;
			private TextView titleText;
			private View barView;
			private TextView numValueText;
			private View prevPeriodBarView;
			private TextView prevPeriodNumValueText;

			InsightViews(LayoutInflater inflater, ViewGroup parent)
			{
				rootView = inflater.inflate(R.layout.item_insight, parent, false);
				iconView = (ImageView)rootView.findViewById(R.id.itemInsight_icon);
				titleText = (TextView)rootView.findViewById(R.id.itemInsight_title);
				barView = rootView.findViewById(R.id.itemInsight_bar);
				numValueText = (TextView)rootView.findViewById(R.id.itemInsight_numValue);
				prevPeriodBarView = rootView.findViewById(R.id.itemInsight_prevPeriodBar);
				prevPeriodNumValueText = (TextView)rootView.findViewById(R.id.itemInsight_prevPeriodNumValue);
			}

		}

	}
