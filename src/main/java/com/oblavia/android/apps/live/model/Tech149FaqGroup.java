/*
 * Describes one FAQ group parsed from JSON: its id, sort id, names keyed by language, and an
 * optional icon resource reference. Tech149Faq uses getName to match entries to a group in their
 * language and createIcon to build a round bitmap from the drawable, the group's initial and theme
 * colors.
 */
package com.oblavia.android.apps.live.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.CircularAvatarShape;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tech149FaqGroup
{
    private static final int ICON_BGPADDING = 6;
    private static final int ICON_SIZE = 40;
    private static final String ICON_URL_LOCAL_PREFIX = "iconResName://";
    private String mId;
    private HashMap<String, String> mNames = new HashMap<>();
    private int mSortId;
    private String mIconResString;

    /**
     * A null argument leaves the id and icon string null and the sort id 0, so such a group sorts
     * ahead of groups whose sort_id is missing.
     */
    Tech149FaqGroup(JSONObject group) {
        if (group == null) return;
        mId = JsonUtils.getString(group, "id");
        mSortId = JsonUtils.getInt(group, "sort_id", Integer.MAX_VALUE);
        mIconResString = JsonUtils.getString(group, "icon_res_string");
        JSONArray names = JsonUtils.getJsonArray(group, "names");
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                JSONObject name = JsonUtils.getJsonObjectAt(names, i);
                if (name != null) {
                    String language = JsonUtils.getString(name, "language");
                    String groupName = JsonUtils.getString(name, "name");
                    if (!Utility.isEmpty(language) && !Utility.isEmpty(groupName)) {
                        // Name entries with an empty language or name are skipped; a repeated
                        // language overwrites the earlier name.
                        mNames.put(language, groupName);
                    }
                }
            }
        }
    }

    /**
     * Builds a ICON_SIZE-sized circular icon from a local drawable and the first letter of the
     * group's name in the given language.
     */
    public Bitmap createIcon(Context c, String language) {
        // Stays -1 when the icon string lacks the local prefix, so CircularAvatarShape gets no
        // drawable id.
        int resId = -1;
        // 14 is the length of ICON_URL_LOCAL_PREFIX
        if (!Utility.isEmpty(mIconResString) && mIconResString.startsWith(ICON_URL_LOCAL_PREFIX)) {
            resId = Utility.getDrawableResourceId(c, mIconResString.substring(14));
        }
        String name = getName(language);
        // Reduces the name to its initial, for example "Billing" becomes "B".
        if (!Utility.isEmpty(name)) name = name.substring(0, 1);
        return CircularAvatarShape.createIcon(
            c, resId, name, ICON_SIZE, ICON_BGPADDING,
            DesignTheme.getActionIconColor(), ThemeColors.defaultForeground
        );
    }

    String getId() {
        return mId;
    }

    /**
     * An empty language returns null rather than looking it up in the map.
     */
    public String getName(String languageCode) {
        return Utility.isEmpty(languageCode) ? null : mNames.get(languageCode);
    }

    int getSortId() {
        return mSortId;
    }
}
