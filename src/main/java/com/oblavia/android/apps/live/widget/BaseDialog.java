/*
 * Sizes a frameless dialog to a fraction of the activity's visible frame and keeps those ratios,
 * plus theme-derived colors, across recreation. A subclass calls setRatios or setWidthRatio, then
 * bindRootLayout on its inflated view. A one-shot global layout listener then runs
 * applyDialogSize, which rewrites the root layout's width and, unless only a width ratio was
 * given, its height. Ratios are written to and read back from the saved-instance bundle. Accent
 * color and button drawable are re-read from the design theme in onCreate.
 */
package com.oblavia.android.apps.live.widget;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;

public abstract class BaseDialog extends DialogFragment {
	private ViewGroup rootLayout;
	/**
	 * Zero in either ratio turns sizing off; a height ratio of -221.0 means width-only sizing.
	 */
	private double widthRatio = 0;
	private double heightRatio = 0;

	private int lastWidth = 0, lastHeight = 0;

	private int accentColor = ThemeColors.accentColor;
	private int buttonBackground = R.drawable.background_button_blue;

	/**
	 * Needs rootLayout set by bindRootLayout, and the root's parent must be a LinearLayout because
	 * the layout params are cast to LinearLayout.LayoutParams.
	 */
	private void applyDialogSize() {
		if (widthRatio == 0 || heightRatio == 0 || widthRatio > 1.0 || heightRatio > 1.0) {
			return;
		}

		final FragmentActivity activity = getActivity();

		if (activity == null) {
			DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149Dialog", "setDialogSize: Fuck. Activity=null");

			return;
		}

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();

		if (lp == null) {
			return;
		}

		int wvdfWidth = Utility.getVisibleFrameWidth(activity);
		int wvdfHeight = Utility.getVisibleFrameHeight(activity);

		// Skips unless at least one dimension grew past the last applied size; bindRootLayout
		// resets both to zero, so the first pass always sizes.
		if (wvdfWidth <= lastWidth && wvdfHeight <= lastHeight) {
			return;
		}

		lastWidth = wvdfWidth;
		lastHeight = wvdfHeight;

		int dW = (int) (wvdfWidth * widthRatio);
		int dH = (int) (wvdfHeight * heightRatio);

		// The following defines a maximum width for the dialog
		// on large tablets. If this max width
		// is exceeded then dW is set to max width.
		if (AppConfig.isLargeTablet(activity)) {
			// Example: with density 2.0 and dW 1200 px, dW is 600 dp, which is over 500, so dW
			// becomes 1000 px.
			float maxWidthDp = 500.0f;
			float density = AppConfig.getDensity();
			int maxWidth = (int) (maxWidthDp * density);
			int dp = (int) (dW / density);

			if (dp > (int) maxWidthDp) {
				dW = maxWidth;
			}
		}

		DebugLog.log(DebugLog.LogCategory.WIDGETS, "Tech149Dialog", "setDialogSize wvdfW=" + wvdfWidth + " wvdfHeight=" + wvdfHeight + " dW=" + dW + " dH=" + dH + " haveW=" + lp.width + " haveH=" + lp.height);

		lp.width = dW;

		// In width-only mode dH would be negative, so the existing layout height is kept.
		if (heightRatio != -221.0) {
			lp.height = dH;
		}

		rootLayout.setLayoutParams(lp);
	}

	protected int getAccentColor() {
		return accentColor;
	}

	protected int getButtonBackground() {
		return buttonBackground;
	}

	public void setRatios(final double wR, final double hR) {
		widthRatio = wR;
		heightRatio = hR;
	}

	public void bindRootLayout(final View root) {
		rootLayout = root.findViewById(R.id.tech149dialog_root);

		if (rootLayout == null) {
			return;
		}

		lastWidth = 0;
		lastHeight = 0;

		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				applyDialogSize();
				// Removed after the first pass, so each bindRootLayout call sizes the dialog once.
				Utility.removeGlobalLayoutListener(root, this);
			}
		});
	}

	public BaseDialog() {
		super();
	}

	/**
	 * -221.0 passes the range check in applyDialogSize but skips the height assignment.
	 */
	public void setWidthRatio(final double wR) {
		widthRatio = wR;
		heightRatio = -221.0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, R.style.TranslucentDialog);

		if (savedInstanceState != null) {
			this.widthRatio = savedInstanceState.getDouble("Tech149Dialog_widthRatio", 0);
			this.heightRatio = savedInstanceState.getDouble("Tech149Dialog_heightRatio", 0);
		}

		// Theme values replace the field defaults here, so the getters return those defaults only
		// before onCreate.
		accentColor = DesignTheme.getActionIconColor();
		buttonBackground = DesignTheme.getListItemButtonDrawable();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putDouble("Tech149Dialog_widthRatio", widthRatio);
		bundle.putDouble("Tech149Dialog_heightRatio", heightRatio);
	}

}
