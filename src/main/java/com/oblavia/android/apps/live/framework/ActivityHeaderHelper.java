package com.oblavia.android.apps.live.framework;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.model.Tech149Profile;

/**
 * A one-time hint shown as a header at the top of a screen until the user dismisses it. The
 * hint id is a bit (1 calendar views, 2 calendar choice when editing, 4 weather detail); the
 * bits of dismissed hints are kept in the profile.
 */
public class ActivityHeaderHelper {

    private static final String KEY_HINTS_SHOWN = "activityHeaderHintsShown";

    private final int hintId;
    private TextView header = null;

    /** Adds the hint to the top of root unless it was dismissed before. */
    public ActivityHeaderHelper(Context _context, View _root, int _hintId) {
        hintId = _hintId;
        if (wasShown(_context, _hintId) || !(_root instanceof ViewGroup)) {
            return;
        }
        int textId = getHintText(_hintId);
        if (textId == 0) {
            return;
        }
        final Context context = _context;
        int padding = (int) (12 * AppConfig.getDensity());
        header = new TextView(_context);
        header.setText(textId);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setPadding(padding, padding, padding, padding);
        header.setTextColor(DesignTheme.isDarkMode() ? DesignColors.DARK_MODE_ACCENT : DesignColors.TEXT_PRIMARY);
        header.setBackgroundColor(DesignTheme.isDarkMode() ? DesignColors.BLACK_TEXT : DesignTheme.getAccentColor());
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                hideHeader(context, true);
            }
        });
        ViewGroup root = (ViewGroup) _root;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (root instanceof LinearLayout && ((LinearLayout) root).getOrientation() == LinearLayout.VERTICAL) {
            root.addView(header, 0, params);
        } else {
            root.addView(header, params);
        }
    }

    private static int getHintText(int _hintId) {
        switch (_hintId) {
            case 1:
                return R.string.headerHint_calendarViews;
            case 2:
                return R.string.headerHint_chooseCalendar;
            case 4:
                return R.string.headerHint_weatherDetail;
        }
        return 0;
    }

    public static boolean wasShown(Context _context, int _hintId) {
        return Utility.hasFlag(Tech149Profile.getInt(_context, KEY_HINTS_SHOWN, 0), _hintId);
    }

    /** Hides the hint; with _dismiss it is also not shown again. */
    public void hideHeader(Context _context, boolean _dismiss) {
        if (header != null) {
            header.setVisibility(View.GONE);
        }
        if (_dismiss && !wasShown(_context, hintId)) {
            int shown = Tech149Profile.getInt(_context, KEY_HINTS_SHOWN, 0);
            Tech149Profile.setInt(_context, KEY_HINTS_SHOWN, shown | hintId, false);
        }
    }
}
