/*
 * Loads FAQ entries and their groups from a JSON file in the app's private storage, keeps them in
 * a static in-memory cache, and filters them for the current user and device. The cache fills on
 * the first getFaqsForUser call: loadFaqs parses the file, builds each entry, attaches its group
 * name and icon via resolveGroup, and sorts the list. After saveFaqData writes new data it clears
 * the cache, so the next getFaqsForUser call reloads from the file.
 */
package com.oblavia.android.apps.live.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tech149Faq {
    private static final String FAQ_FILE = "faq_data.cnf";
    /**
     * Holds every parsed entry in sorted order, shared by all callers and guarded by synchronizing
     * on the list itself; an empty list means nothing has been loaded yet.
     */
    private static final List<Tech149Faq> sAllEntries = new ArrayList<>();
    /**
     * Orders entries by group sort id and then by their own sort id, both ascending; for example
     * group 1 with sort 5 comes before group 2 with sort 1. It compares with < rather than
     * subtracting, because subtracting from the Integer.MAX_VALUE defaults could overflow.
     */
    private static final Comparator<Tech149Faq> SORT_COMPARATOR =
        (Tech149Faq o1, Tech149Faq o2) -> {
            int c = 0;
            if (o1.mGroupSortId == o2.mGroupSortId) {
                if (o1.mSortId == o2.mSortId) c = 0;
                else c = (o1.mSortId < o2.mSortId) ? -1 : 1;
            }
            else {
                c = (o1.mGroupSortId < o2.mGroupSortId) ? -1 : 1;
            }
            return c;
        };
    private final String mId;
    private final int mSortId;
    private final boolean mIsTopFaq;
    private final String mGroupId;
    private final int mMinVersion;
    private final int mMaxVersion;
    private final int mMinAndroidVersion;
    private final int mMaxAndroidVersion;
    private final String mManufacturer;
    private final String mLanguage;
    private final boolean mAppliesToTrialUsers;
    private final boolean mAppliesToFullUsers;
    private final String mQuestion;
    private final String mAnswer;
    private String mGroupName;
    private int mGroupSortId;
    private Bitmap mGroupIconBitmap;

    /**
     * Missing keys fall back to values that let the entry match widely: versions span 0 to
     * Integer.MAX_VALUE, both user types apply, and a missing sort id places the entry last within
     * its group.
     */
    private Tech149Faq(JSONObject faq) {
        mId = JsonUtils.getString(faq, "id");
        mSortId = JsonUtils.getInt(faq, "sort_id", Integer.MAX_VALUE);
        mIsTopFaq = JsonUtils.getBoolean(faq, "top_faq", false);
        mGroupId = JsonUtils.getString(faq, "group_id");
        mMinVersion = JsonUtils.getInt(faq, "min_version", 0);
        mMaxVersion = JsonUtils.getInt(faq, "max_version", Integer.MAX_VALUE);
        mMinAndroidVersion = JsonUtils.getInt(faq, "android_min_version", 0);
        mMaxAndroidVersion = JsonUtils.getInt(faq, "android_max_version", Integer.MAX_VALUE);
        String s = JsonUtils.getString(faq, "android_manufacturer");
        // The manufacturer is lowercased with Locale.US, the same way getFaqsForUser lowercases
        // the device manufacturer, so the two compare without regard to case.
        mManufacturer = (s != null) ? s.toLowerCase(Locale.US) : null;
        mLanguage = JsonUtils.getString(faq, "language");
        mAppliesToTrialUsers = JsonUtils.getBoolean(faq, "applies_to_trial_users", true);
        mAppliesToFullUsers = JsonUtils.getBoolean(faq, "applies_to_full_users", true);
        mQuestion = JsonUtils.getString(faq, "question");
        mAnswer = JsonUtils.getString(faq, "answer");
    }

    /**
     * Picks the first group whose id matches this entry and which has a name in the entry's
     * language; an entry with no group id or no language never matches a group.
     */
    private void resolveGroup(Context c, List<Tech149FaqGroup> groups) {
        Tech149FaqGroup group = null;
        if (groups != null && !Utility.isEmpty(mGroupId) && !Utility.isEmpty(mLanguage)) {
            for (Tech149FaqGroup g : groups) {
                if (Utility.stringEquals(mGroupId, g.getId()) && g.getName(mLanguage) != null) {
                    group = g;
                    break;
                }
            }
        }
        if (group != null) {
            mGroupSortId = group.getSortId();
            mGroupName = group.getName(mLanguage);
            mGroupIconBitmap = group.createIcon(c, mLanguage);
        }
        else {
            // With no matching group, the entry sorts after all grouped entries, gets the
            // localized "miscellaneous" name and has no icon.
            mGroupSortId = Integer.MAX_VALUE;
            mGroupName = c.getString(R.string.miscellaneous);
            mGroupIconBitmap = null;
        }
    }

    /**
     * Returns a new list of the cached entries that pass every filter, keeping the cached sort
     * order.
     */
    public static List<Tech149Faq> getFaqsForUser(Context c, boolean topFaqsOnly) {
        int appVersion = AppConfig.getVersionCode();
        boolean isTrialUser = Tech149Session.isTrialUser();
        // Only "de" and "en" exist as targets; every other app language gets the English entries.
        String language = AppConfig.isLanguage("de") ? "de" : "en";
        int osVersion = Build.VERSION.SDK_INT;
        String deviceManufacturer = Build.MANUFACTURER;
        deviceManufacturer = (deviceManufacturer != null) ? deviceManufacturer.toLowerCase(Locale.US) : "";
        List<Tech149Faq> out = new ArrayList<>();
        synchronized (sAllEntries) {
            // Loading happens inside the lock, so concurrent first calls load only once.
            if (sAllEntries.isEmpty()) {
                sAllEntries.addAll(loadFaqs(c));
            }
            for (Tech149Faq faq : sAllEntries) {
                // Version bounds are inclusive: with min_version 0 and max_version 100, app
                // version 100 passes and app version 120 does not. An empty manufacturer matches
                // any device, and the entry's language must equal the chosen one exactly.
                if (faq.mMinVersion <= appVersion && faq.mMaxVersion >= appVersion &&
                    faq.mMinAndroidVersion <= osVersion &&
                    faq.mMaxAndroidVersion >= osVersion &&
                    (Utility.isEmpty(faq.mManufacturer) || Utility.stringEquals(faq.mManufacturer, deviceManufacturer)) &&
                    (faq.mAppliesToTrialUsers || !isTrialUser) &&
                    (faq.mAppliesToFullUsers || isTrialUser) && Utility.stringEquals(faq.mLanguage, language) &&
                    (faq.mIsTopFaq || !topFaqsOnly)
                ) {
                    out.add(faq);
                }
            }
        }
        return out;
    }

    /**
     * Reports true if entries are in memory, or if the file exists and is not empty; any exception
     * while reading counts as no cache.
     */
    public static boolean hasCachedFaqs() {
        boolean hasCache = false;
        synchronized (sAllEntries) {
            if (!sAllEntries.isEmpty()) return true;
        }
        try {
            hasCache = Utility.privateFileExists(FAQ_FILE) &&
                !Utility.isEmpty(Utility.readPrivateFile(FAQ_FILE));
        }
        catch (Exception ex) {}
        return hasCache;
    }

    private static synchronized List<Tech149Faq> loadFaqs(Context c) {
        List<Tech149Faq> out = new ArrayList<>();
        JSONObject o;
        try {
            // Each failure returns an empty list, which leaves the cache empty, so the next
            // getFaqsForUser call tries to load again.
            if (!Utility.privateFileExists(FAQ_FILE)) return out;
            String json = Utility.readPrivateFile(FAQ_FILE);
            if (Utility.isEmpty(json)) return out;
            o = new JSONObject(json);
        }
        catch (Exception ex) {
            return out;
        }
        // Groups are parsed before items because resolveGroup needs the full group list.
        List<Tech149FaqGroup> groups = new ArrayList<>();
        JSONArray jar = JsonUtils.getJsonArray(o, "groups");
        if (jar != null) {
            for (int i = 0; i < jar.length(); i++) {
                JSONObject group = JsonUtils.getJsonObjectAt(jar, i);
                groups.add(new Tech149FaqGroup(group));
            }
        }
        jar = JsonUtils.getJsonArray(o, "items");
        if (jar != null) {
            for (int i = 0; i < jar.length(); i++) {
                JSONObject faq = JsonUtils.getJsonObjectAt(jar, i);
                if (faq != null) {
                    Tech149Faq aFaq = new Tech149Faq(faq);
                    aFaq.resolveGroup(c, groups);
                    out.add(aFaq);
                }
            }
        }
        // Sorting once here lets getFaqsForUser keep the order without sorting again.
        Collections.sort(out, SORT_COMPARATOR);
        return out;
    }

    /**
     * A null argument is ignored. If the write throws, the old cache stays in place.
     */
    public static void saveFaqData(JSONObject faqData) {
        if (faqData != null) {
            try {
                Utility.writeTextFile(FAQ_FILE, faqData.toString());
                // Clearing after a successful write makes the next getFaqsForUser read the new
                // file.
                synchronized (sAllEntries) {
                    sAllEntries.clear();
                }
            }
            catch (Exception ex) {}
        }
    }

    public String getAnswer() {
        return mAnswer;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public Bitmap getGroupIcon() {
        return mGroupIconBitmap;
    }

    public String getId() {
        return mId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    /**
     * Used to tell apart entries that have both text parts non-empty.
     */
    public boolean hasQuestionAndAnswer() {
        return !Utility.isEmpty(mQuestion) && !Utility.isEmpty(mAnswer);
    }
}
