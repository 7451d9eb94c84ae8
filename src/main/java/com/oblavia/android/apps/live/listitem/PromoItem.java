/*
 * Renders a configurable promo row. Callers fill a PromoItemData and pass it to bindPromo, which
 * inflates a fresh PromoItemHolder, adjusts the icon's size, margins, tint, background and image,
 * wires an optional click listener, sets the title and subtitle, and adds the row to the
 * container. Int options left at -1, and colours equal to the theme defaults, leave the layout's
 * own values in place.
 */
package com.oblavia.android.apps.live.listitem;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

public class PromoItem extends ListItem {

	@SuppressWarnings("WeakerAccess")
	public static class PromoItemData {
		public int titleColor = ThemeColors.textColor;
		public int subtitleColor = ThemeColors.secondaryTextColor;
		public Bitmap iconBitmap;
		public int iconResId = -1;
		public String title;
		public String subtitle;
		public Spanned spannedSubtitle = null;
		public int titleMaxLines = 1;
		public int subtitleMaxLines = 1;
		public Object tag;
		public int iconSize = -1;
		public int iconTint = -1;
		public int iconRightMargin = -1;
		public View.OnClickListener onClickListener = null;
		public Drawable background;
	}

	private PromoItemHolder holder;

	public void bindPromo(LayoutInflater inflater, ViewGroup container, PromoItemData data) {
		holder = new PromoItemHolder(inflater, container);

		if (data.iconSize != -1) {
			// Resize the icon and keep it centered in its original space
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
			// Example: with a layout width of 48 px, iconSize 24 at density 1 gives sizePx 24 and
			// sdx 24. Each margin then grows by 12, so the icon stays centred in the old 48-pixel
			// box. At density 2 the result is sizePx 48 and sdx 0, so nothing moves. Math.max
			// keeps margins from going negative when the new icon is larger than the old one.
			int sizePx = (int) (data.iconSize * AppConfig.getDensity());
			int sdx = params.width - sizePx;
			params.width = sizePx;
			params.height = sizePx;
			params.leftMargin = Math.max(0,  params.leftMargin + sdx / 2);
			params.rightMargin = Math.max(0, params.rightMargin + sdx / 2);
			params.topMargin = Math.max(0, params.topMargin + sdx / 2);
			params.bottomMargin = Math.max(0, params.bottomMargin + sdx / 2);
			holder.icon.setLayoutParams(params);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// This step runs after the resize, so an explicit right margin replaces the one computed
		// above.
		if (data.iconRightMargin != -1) {
			int marginPx = (int) (data.iconRightMargin * AppConfig.getDensity());
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.icon.getLayoutParams();
			params.rightMargin = Math.max(0, marginPx);
			holder.icon.setLayoutParams(params);
		}

		if (data.iconTint != -1) {
			holder.icon.setColorFilter(data.iconTint);
		}

		if (data.background != null) {
			holder.icon.setBackgroundDrawable(data.background);
		}

		// A resource id wins over a bitmap. With neither set, the icon is hidden only when no
		// background was given, so a background alone still shows in the icon slot.
		if (data.iconResId != -1){
			holder.icon.setImageResource(data.iconResId);
		} else if (data.iconBitmap != null){
			holder.icon.setImageBitmap(data.iconBitmap);
		} else if (data.background == null){
			holder.icon.setVisibility(View.GONE);
		}

		// The tag is set only together with a listener, so the listener can read it back from the
		// clicked view.
		if (data.onClickListener != null) {
			holder.root.setOnClickListener(data.onClickListener);
			holder.root.setTag(data.tag);
		}

		// With no subtitle, the subtitle view is hidden and the title gets at least two lines to
		// use the space. For example, titleMaxLines 1 becomes 2. When a subtitle is present, a
		// Spanned subtitle takes precedence over the plain string.
		if (Utility.isEmpty(data.subtitle) && data.spannedSubtitle == null) {
			holder.subtitle.setVisibility(View.GONE);
			holder.title.setMaxLines(Math.max(2, data.titleMaxLines));
		} else {
			// The colour is set only when it differs from the theme default; otherwise the
			// layout's colour stays.
			if (data.subtitleColor != ThemeColors.secondaryTextColor) {
				holder.subtitle.setTextColor(data.subtitleColor);
			}
			holder.title.setMaxLines(data.titleMaxLines);
			holder.subtitle.setMaxLines(data.subtitleMaxLines);
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(data.spannedSubtitle != null ? data.spannedSubtitle : data.subtitle);
		}

		if (data.titleColor != ThemeColors.textColor) {
			holder.title.setTextColor(data.titleColor);
		}
		Utility.setTextOrHide(holder.title, data.title);
		addToGroup(holder.root, container);
	}

	class PromoItemHolder {
		View root;
		private ImageView icon;
		private TextView title, subtitle;
		PromoItemHolder(LayoutInflater inflater, ViewGroup parent){
			root = inflater.inflate(R.layout.item_promo, parent, false);
			icon = root.findViewById(R.id.promoItem_icon);
			title = root.findViewById(R.id.promoItem_text1);
			subtitle = root.findViewById(R.id.promoItem_text2);
		}
	}
}
