/*
 * Stores a notify mode for each calendar in one profile string of the form id:mode;id:mode and
 * answers whether a calendar notifies. loadSettings parses that string into CalendarSetting
 * objects, and isNotifying looks up an id in such a list. setCalendarMode and
 * migrateBirthdayNotifications change the list and write it back through saveSettings, which
 * rebuilds the whole string each time. A calendar with no stored entry counts as notifying, so
 * only the stored entries differ from the default.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.ArrayList;
import java.util.List;

public class CalendarNotifications {
    /**
     * One stored entry: a calendar id and its notify mode, where mode 0 mutes and any other value
     * notifies.
     */
    public static class CalendarSetting {

        /**
         * -1 marks an entry that could not be parsed; toSettingString returns null for it, so
         * saveSettings drops it on the next save.
         */
        public long calendarId = -1;
        public int notifyMode = 1;

        public CalendarSetting(long cid, int mode) {
            calendarId = cid;
            notifyMode = mode;
        }

        /**
         * Parses id:mode. A null string, or one that does not split into exactly two parts such as
         * "42" or "1:2:3", leaves the defaults -1 and 1. A part that is not a number makes valueOf
         * throw NumberFormatException.
         */
        public CalendarSetting(String settingString) {
            if (settingString == null)
                return;
            String[] settings = settingString.split(":");
            int count = settings.length;
            if (count != 2)
                return;
            calendarId = Long.valueOf(settings[0]);
            notifyMode = Integer.valueOf(settings[1]);
        }

        /**
         * Inverse of the parsing constructor: id 42 with mode 0 gives "42:0".
         */
        public String toSettingString() {
            // format is calendarId:notifyMode
            if (calendarId == -1)
                return null;
            String out = "";
            out += String.valueOf(calendarId);
            out += ":";
            out += String.valueOf(notifyMode);
            return out;
        }
    }

    /**
     * Counts the cached calendars of this type whose setting notifies, checking each cache id
     * against the stored list, and returns 0 when none are cached. With three calendars and one
     * stored as mode 0 the result is 2. When none is muted the count equals the list size, and the
     * sentinel is returned instead.
     */
    public static int countSilenced(Context ctx, long calendarType) {
        List<Tech149Calendar> cals = Tech149Calendar.getCachedCalendars(ctx, calendarType);
        if (cals == null || cals.isEmpty())
            return 0;
        List<CalendarSetting> notifySettings = loadSettings(ctx);
        // -467: no stored settings, or every calendar notifies
        if (notifySettings.isEmpty())
            return -467;
        int result = 0;
        for (Tech149Calendar cal : cals) {
            boolean notify = isNotifying(notifySettings, cal.getCacheId());
            if (notify)
                ++result;
        }
        if (result == cals.size())
            return -467;
        return result;
    }

    /**
     * Splits the stored string on ';' and parses each part. It never returns null: an empty or
     * missing string yields an empty list.
     */
    public static List<CalendarSetting> loadSettings(Context context) {
        List<CalendarSetting> result = new ArrayList<>();
        String settingsString = Tech149Profile.getString(context, "notificationCalSettings");
        if (Utility.isEmpty(settingsString))
            return result;
        String[] splitSettings = settingsString.split(";");

        for (String setting : splitSettings)
            result.add(new CalendarSetting(setting));

        return result;
    }

    public static boolean isCalendarNotifying(Context ctx, long cid) {
        List<CalendarSetting> stored = loadSettings(ctx);
        return isNotifying(stored, cid);
    }

    /**
     * Only the first entry with a matching id decides, so a later duplicate is ignored. A null or
     * empty list, or no match, means notifying.
     */
    public static boolean isNotifying(List<CalendarSetting> settings, long cid) {
        boolean result = true;
        if (settings != null && !settings.isEmpty()) {
            for (CalendarSetting setting : settings) {
                if (setting.calendarId == cid) {
                    // mode 0 means muted
                    if (setting.notifyMode == 0)
                        result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Turns the two old birthday switches into mutes. A calendar is muted when it holds contact
     * birthdays (content 1) and that switch was off, or when its source matches the birthday
     * source string checked here and that switch was off. The method returns at once when both
     * switches are on, which is also their default.
     */
    public static void migrateBirthdayNotifications(Context ctx, long calendarType) {
        boolean showContact = Tech149Profile.getBoolean(ctx, "notificationShowBirthdays", true);
        boolean showFB = Tech149Profile.getBoolean(ctx, "birthdayReminderFB", true);
        if (showContact && showFB)
            return;
        List<Tech149Calendar> calendars = Tech149Calendar.getCachedCalendars(ctx, calendarType);
        if (calendars == null || calendars.isEmpty())
            return;
        List<CalendarSetting> mutedCalendars = new ArrayList<>();
        for (Tech149Calendar cal : calendars) {
            int calContent = cal.getCalContent();
            boolean androidContacts = calContent == 1;
            boolean fbBirthdays = Utility.stringEquals(cal.getSource(), "facebook_birthdays");
            boolean skip = (showContact || !androidContacts) && (showFB || !fbBirthdays);
            if (skip)
                continue;
            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "EvUtilNotification",
                    "migrateV57 notify=Off" +
                            " calName=" + cal.getCalName());
            mutedCalendars.add(new CalendarSetting(cal.getCacheId(), 0));
        }

        // Replaces the whole stored list with just the muted calendars, so entries stored before
        // are not kept.
        saveSettings(ctx, mutedCalendars);

        // Once the keys are removed, both reads fall back to true, so a second call returns at the
        // first check.
        if (!showContact)
            Tech149Profile.remove(ctx, "notificationShowBirthdays");
        if (!showFB)
            Tech149Profile.remove(ctx, "birthdayReminderFB");
    }

    /**
     * Clears the key first, so an empty list, or one whose entries all have id -1, leaves nothing
     * stored. Entries are joined with ';': (12,0) and (34,1) give "12:0;34:1".
     */
    private synchronized static void saveSettings(Context context, List<CalendarSetting> settings) {
        Tech149Profile.setString(context, "notificationCalSettings", null);
        if (settings == null || settings.isEmpty())
            return;

        StringBuilder settingBuilder = new StringBuilder();
        for (CalendarSetting setting : settings) {
            String parsedSettings = setting.toSettingString();
            if (Utility.isEmpty(parsedSettings))
                continue;
            settingBuilder.append(parsedSettings);
            settingBuilder.append(";");
        }
        int buildLength = settingBuilder.length();
        if (buildLength <= 0)
            return;
        String result = settingBuilder.substring(0, buildLength - 1); // strip off trailing ;
        Tech149Profile.setString(context, "notificationCalSettings", result, true);
    }

    /**
     * Reads, changes and rewrites the whole list: it updates the mode of the first entry with this
     * id, or appends a new entry, then saves all entries.
     */
    public static void setCalendarMode(Context ctx, long cid, int notifyMode) {
        List<CalendarSetting> settings = loadSettings(ctx);
        boolean calDone = false;
        if (!settings.isEmpty()) {
            for (CalendarSetting setting : settings) {
                if (setting.calendarId == cid) {
                    setting.notifyMode = notifyMode;
                    calDone = true;
                    break;
                }
            }
        }
        if (!calDone)
            settings.add(new CalendarSetting(cid, notifyMode));
        saveSettings(ctx, settings);
    }
}
