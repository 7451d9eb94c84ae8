package com.oblavia.android.apps.live.integration;

import android.content.Context;
import android.graphics.Bitmap;

import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.calutil.CalendarShareMessages;
import com.oblavia.android.apps.live.calutil.CalendarUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventTextFormatter;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.widget.AvatarRenderer;
import com.oblavia.android.apps.live.widget.ImageLoaderKt;
import com.oblavia.android.apps.live.widget.ImageRequest;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
    -----------------------------------------------------------------------------------------
    Module:         Calendar Sharing
    Description:    Encapsulates calendar sharing server interactions, status-bar
                    notification display, and notification preference helpers.
    -----------------------------------------------------------------------------------------
*/
public class CalendarSharing
{
    // Share key stored for a pending RSVP
    public static boolean hasPendingRsvpKey(Context context)
    {
        // Reports true only while storeRsvpKey has saved a non-empty key that takePendingRsvpKey
        // has not yet consumed.
        String rsvpKey = Tech149Profile.getString(context, "calShareKeyRSVP");
        return !Utility.isEmpty(rsvpKey);
    }
    /**
     * Reads the pending key and then clears it by writing an empty string, so a second call
     * returns the empty value and hasPendingRsvpKey then reports false.
     */
    public static String takePendingRsvpKey(Context context)
    {
        String rsvpKey = Tech149Profile.getString(context, "calShareKeyRSVP");
        Tech149Profile.setString(context, "calShareKeyRSVP", "", false);
        return rsvpKey;
    }

    // get the enabled state of content notifications
    public static boolean isContentNotificationsEnabled(Context context)
    {
        // Defaults to true, so a user who never toggled the setting receives content
        // notifications.
        return Tech149Profile.getBoolean(context, "calShareContentNotifications", true);

    }

    // confirm or decline a calendar share and delete the request notification
    public static void sendShareConfirm(Context context, long eventId, String shareKey, long targetUserId, boolean confirmed)
    {
        // Without a share key nothing is sent and no notification is deleted.
        if (Utility.isEmpty(shareKey))
        {
            return;
        }

        JSONObject shareJson = new JSONObject();
        JsonUtils.putString(shareJson, "share_key", shareKey);
        JsonUtils.putLong(shareJson, "share_user_id", targetUserId);
        // The confirm flag is sent as 1 for confirmed and 2 for declined.
        JsonUtils.putInt(shareJson, "share_confirmed", confirmed ? 1 : 2);
        JsonUtils.putString(shareJson, "source", "149_calendar");
        JsonUtils.putString(shareJson, "request", "calendarShareConfirm");

        // Every server call in this class uses request type 113 and differs only by the request
        // and source fields in its JSON body.
        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(shareJson);
        // Blocks the calling thread until the reply arrives.
        HttpGraphResponse2 response = HttpGraphClient.executeSync(httpRequest);
        // On an invalid reply the local audience and the request notification are both left
        // unchanged.
        if (!HttpGraphResponse2.isValid(response, 113, false))
        {
            DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarSharing", "sendCalendarShareConfirm: cannot send targetUserId=" + targetUserId);
            return;
        }

        if (confirmed)
        {
            // Update the audience from the response
            JSONObject audienceJson = response.getData();
            // cal_id arrives as a string and is parsed with Long.valueOf below; an empty value
            // skips the audience update, but the notification is still deleted.
            String localCalId = JsonUtils.getString(audienceJson, "cal_id");
            if (!Utility.isEmpty(localCalId))
            {
                JSONArray audienceArray = JsonUtils.getJsonArray(audienceJson, "audience");
                // Set the cal audience.  This first deletes then sets
                Tech149CalAudience.hardDeleteForCalendar(context, Long.valueOf(localCalId));
                Tech149CalAudience.insertFromJson(context, audienceArray);
            }
        }

        // delete associated notification
        Tech149Session tech149Session = Tech149Session.getActiveSession();
        // Without an active session there is no user id to find the notification with, so it
        // stays.
        if (tech149Session == null) return;
        long localUserId = tech149Session.getUserId();

        // The event id passed in serves as the notification id for this lookup.
        Tech149Notification requestNotification = Tech149Notification.findById(context, localUserId, eventId);
        if (requestNotification == null) return;
        requestNotification.hardDelete(context, localUserId);
    }

    /**
     * Fetches the calendar behind a share key and builds a Tech149Calendar from the returned JSON
     * under the 149_calendar source. It returns null for an empty key, an invalid reply, or a
     * reply without a calendar object.
     */
    public static Tech149Calendar fetchSharedCalendar(Context context, long localUserId, String shareKey)
    {
        if (Utility.isEmpty(shareKey))
        {
            return null;
        }

        JSONObject shareJson = new JSONObject();
        JsonUtils.putString(shareJson, "share_key", shareKey);
        JsonUtils.putString(shareJson, "source", "149_calendar");
        JsonUtils.putString(shareJson, "request", "calendarShareGetCal");

        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(shareJson);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(httpRequest);
        if (!HttpGraphResponse2.isValid(response, 113, false))
        {
            return null;
        }

        JSONObject calendarJson = JsonUtils.getJsonObject(response.getData(), "calendar");
        if (calendarJson == null)
        {
            return null;
        }
        // A missing id yields -1, which then becomes both the calendar's external id "-1" and the
        // calendar whose audience is replaced.
        long calId = JsonUtils.getLong(calendarJson, "id", -1L);
        Tech149Calendar tech149Calendar = new Tech149Calendar(localUserId, "149_calendar", String.valueOf(calId), calendarJson);

        // Here the audience is read from inside the calendar object, while the confirm and update
        // replies carry it at the top level of the data.
        JSONArray audienceArray = JsonUtils.getJsonArray(calendarJson, "audience");

        // Set the cal audience.  This first deletes then sets
        Tech149CalAudience.hardDeleteForCalendar(context, calId);
        Tech149CalAudience.insertFromJson(context, audienceArray);

        return tech149Calendar;
    }

    /**
     * Registers a share key for a calendar and reports whether the server accepted it. False also
     * covers an empty key or an empty calendar id, in which case nothing is sent.
     */
    public static boolean sendShareKey(String localCalId, int calAccess, boolean reConfirm, String shareKey, String originator)
    {
        if (Utility.isEmpty(shareKey) || Utility.isEmpty(localCalId))
        {
            return false;
        }

        JSONObject shareJson = new JSONObject();
        JsonUtils.putString(shareJson, "cal_id", localCalId);
        JsonUtils.putInt(shareJson, "cal_access", calAccess);
        // reConfirm uses the same encoding as share_confirmed: 1 for true and 2 for false.
        JsonUtils.putInt(shareJson, "cal_reConfirm", reConfirm ? 1 : 2);
        JsonUtils.putString(shareJson, "share_key", shareKey);
        JsonUtils.putString(shareJson, "originator", originator);
        JsonUtils.putString(shareJson, "source", "149_calendar");
        JsonUtils.putString(shareJson, "request", "calendarShareKey");

        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(shareJson);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(httpRequest);

        return HttpGraphResponse2.isValid(response, 113, false);
    }

    /**
     * Returns the server's cal_reConfirm value for the share key. It returns -1 when the key is
     * empty or the reply is invalid, and 1 when the reply lacks the field.
     */
    public static int getRsvpStatus(String shareKey)
    {
        if (Utility.isEmpty(shareKey))
        {
            return -1;
        }

        JSONObject shareJson = new JSONObject();
        JsonUtils.putString(shareJson, "share_key", shareKey);
        JsonUtils.putString(shareJson, "source", "149_calendar");
        JsonUtils.putString(shareJson, "request", "calendarShareRSVP");

        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(shareJson);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(httpRequest);
        // This request passes true as the last isValid argument, unlike the other share requests
        // in this class.
        if (!HttpGraphResponse2.isValid(response, 113, true))
        {
            // Something went wrong
            return -1;
        }

        JSONObject rsvpJson = response.getData();
        return JsonUtils.getInt(rsvpJson, "cal_reConfirm", 1);
    }

    /**
     * Sends a numeric update for a target user on a calendar and, on success, replaces that
     * calendar's stored audience with the returned list. No input is checked first, so a
     * localCalId that is not a numeric string makes Long.valueOf throw after the request has
     * already succeeded.
     */
    public static void sendShareUpdate(Context context, String localCalId, long targetUserId, int update)
    {
        JSONObject shareJson = new JSONObject();
        JsonUtils.putString(shareJson, "cal_id", localCalId);
        JsonUtils.putLong(shareJson, "share_user_id", targetUserId);
        JsonUtils.putInt(shareJson, "share_update", update);
        JsonUtils.putString(shareJson, "source", "149_calendar");
        JsonUtils.putString(shareJson, "request", "calendarShareUpdate");

        HttpGraphRequest httpRequest = new HttpGraphRequest(113, null);
        httpRequest.buildJsonBody(shareJson);
        HttpGraphResponse2 response = HttpGraphClient.executeSync(httpRequest);
        if (!HttpGraphResponse2.isValid(response, 113, false))
        {
            DebugLog.log(DebugLog.LogCategory.DATA, "Tech149CalendarSharing", "sendCalendarShareUpdate: cannot send targetUserId=" + targetUserId);
            return;
        }

        // Update the audience from the response
        JSONObject audienceJson = response.getData();
        JSONArray audienceArray = JsonUtils.getJsonArray(audienceJson, "audience");
        // Set the cal audience.  This first deletes then sets
        Tech149CalAudience.hardDeleteForCalendar(context, Long.valueOf(localCalId));
        Tech149CalAudience.insertFromJson(context, audienceArray);
    }

    /// -----------------------------------------------------------------------------------------------------------
    ///region Notification Display
    /// -----------------------------------------------------------------------------------------------------------

    static void showEventNotification(Context context, long localUserId, Tech149Notification calendarNotification, String profileId)
    {
        // Shows a notification for a change to a shared event. text2 must hold at least an action
        // and the event's external id, and nothing is shown while content notifications are
        // switched off.
        if (calendarNotification == null || Utility.isEmpty(calendarNotification.getText2()))
        {
            // Nothing to show
            return;
        }

        if (!CalendarSharing.isContentNotificationsEnabled(context))
        {
            return;
        }

        // format is "action:eventId"; split on colons not escaped with a backslash
        String[] actionEventIdTokens = calendarNotification.getText2().split("(?<!\\\\):");
        // Example: text2 "3:987" splits into "3" and "987"; a backslash-escaped colon, as in
        // "3:98\:7", stays inside the second token as "98\:7".
        if (actionEventIdTokens.length < 2)
        {
            return;
        }
        String title = calendarNotification.getTitle();
        String imageUrl = calendarNotification.getIconUrl();
        String sharedChangeAction = actionEventIdTokens[0];
        String eventId = actionEventIdTokens[1];
        // A non-numeric action token makes parseInt throw NumberFormatException, which this method
        // does not catch.
        int action = Integer.parseInt(sharedChangeAction);
        if (action == 8)
        {
            // Event updates do not produce a notification
            return;
        }

        // get the local event so we have access to some of the properties we need later on, along with the local calendar id needed to launch the event details
        Tech149Event sharedEvent = Tech149Event.getByExternalId(context, localUserId, "149_calendar", eventId);
        if (sharedEvent == null)
        {
            // the shared event may be a task
            sharedEvent = Tech149Event.getByExternalId(context, localUserId, "149_todos", eventId);
        }
        if (sharedEvent == null)
        {
            // the shared event may be a birthday
            sharedEvent = Tech149Event.getByExternalId(context, localUserId, "149_birthdays", eventId);
        }
        if (sharedEvent == null)
        {
            return;
        }

        Tech149Calendar sharingCalendar = sharedEvent.getCalendar(context);
        if (sharingCalendar == null || !sharingCalendar.isCalVisible())
        {
            // calendar no longer exists or is hidden - don't show a calendar share message
            return;
        }

        if (sharedEvent.isExceptionDeleted() && action != 1)
        {
            // deleted exceptions are only shown for the add action
            return;
        }

        // create the correct notification message
        String message = CalendarShareMessages.buildNotification(context, action, sharingCalendar, sharedEvent);

        // get the user icon information to show in the notification
        Bitmap largeIconBitmap = loadShareBitmap(context, profileId, title, imageUrl);

        // build and show the status bar notification
        StatusBarNotification sbn = new StatusBarNotification(context, "channelShare");
        // The event's cache id identifies this status-bar notification.
        sbn.setItemId(sharedEvent.getCacheId());
        // Non-birthday events open the event list at the Julian day of the event's effective
        // start. Birthdays open the birthday list with no day parameter.
        if (!Utility.stringEquals(sharedEvent.getSource(), "149_birthdays"))
        {
            sbn.setActionWithParams("com.oblavia.android.apps.live.MainActivity_intentActionCalEventList", String.valueOf((long) CalendarUtil.toJulianDay(sharedEvent.getEffectiveStart())));
        }
        else
        {
            sbn.setAction("com.oblavia.android.apps.live.MainActivity_intentActionCalBirthdayList");
        }
        // Action 141 takes the sharing calendar's cache id as its parameter; the delete action
        // uses code 138.
        sbn.addAction(context, 141, String.valueOf(sharingCalendar.getCacheId()));
        sbn.showDeleteAction(context, 138);
        sbn.setLargeIcon(largeIconBitmap);
        // The style is built from the same bitmap as the large icon, which is null when there is
        // neither an image URL nor the data to draw an avatar.
        sbn.setStyle(EventTextFormatter.buildStyle(context, largeIconBitmap));
        sbn.enableBigText();
        sbn.show(context, title, message);
    }

    // save and display a calendar share notification with actions for the target user
    synchronized static void showCalendarNotification(Context context, long localUserId, Tech149Notification calendarNotification)
    {
        // Saves a share request as a stored notification and shows it with two actions, both
        // carrying the target user id. text1 must be a numeric event id and text2 must hold at
        // least calId:accessLevel:targetUserId. The method is synchronized on the class, so
        // concurrent calls run one at a time.
        if (calendarNotification == null)
        {
            return;
        }

        // get info we need. Return without showing notification if we don't have it
        String nativeId = calendarNotification.getText2();
        String externalId = calendarNotification.getText1();
        if (Utility.isEmpty(nativeId) || Utility.isEmpty(externalId))
        {
            return;
        }

        String[] actionTokens = nativeId.split("(?<!\\\\):");
        if (actionTokens.length < 3)
        {
            return;
        }
        // Long.valueOf throws on a non-numeric text1, before anything is saved.
        long eventId = Long.valueOf(externalId);

        String title = calendarNotification.getTitle();
        String imageUrl = calendarNotification.getIconUrl();

        // tokens are calId:accessLevel:targetUserId
        String nativeCalId = actionTokens[0];
        // Integer.valueOf likewise throws when the access token is not a number.
        int accessLevel = Integer.valueOf(actionTokens[1]);
        String targetUserId = actionTokens[2];

        // get the sharing local calendar for share description
        Tech149Calendar sharingCalendar = Tech149Calendar.findCalendarByExternalId(context, localUserId, "149_calendar", nativeCalId);
        if (sharingCalendar == null)
        {
            sharingCalendar = Tech149Calendar.findCalendarByExternalId(context, localUserId, "149_todos", nativeCalId);
        }
        if (sharingCalendar == null)
        {
            sharingCalendar = Tech149Calendar.findCalendarByExternalId(context, localUserId, "149_birthdays", nativeCalId);
        }
        if (sharingCalendar == null)
            return;

        // Save the calendar name, title and ids on the notification
        // the list row and the confirm dialog read the calendar name as title and the user as text1
        calendarNotification.setText1(title);
        calendarNotification.setTitle(sharingCalendar.getCalName());
        // text2 is written back unchanged, so the stored row keeps the full token string, and the
        // event id parsed from text1 becomes the item id.
        calendarNotification.setText2(nativeId);
        calendarNotification.setItemId(eventId);
        // The row is saved before the status-bar notification is built, so it stays stored even if
        // showing fails.
        calendarNotification.setStatus(1);

        calendarNotification.save(context, localUserId);

        // The message is built from the sharing calendar and the access level; the sender's name
        // goes into the notification title instead.
        String message = CalendarShareMessages.calendarContentMessage(context, localUserId, sharingCalendar, accessLevel);

        // get the user icon information to show in the notification
        Bitmap largeIconBitmap = loadShareBitmap(context, externalId, title, imageUrl);

        // build and show the status bar notification
        StatusBarNotification sbn = new StatusBarNotification(context, "channelShare");
        // The item id is the numeric event id parsed from text1, the same value stored on the
        // saved row.
        sbn.setItemId(eventId);
        sbn.setCacheIdFrom(calendarNotification);
        sbn.setAction("com.oblavia.android.apps.live.MainActivity_intentActionNotification");
        // Actions 130 and 131 both take targetUserId, the third text2 token, as their parameter.
        sbn.addAction(context, 130, targetUserId);
        sbn.addAction(context, 131, targetUserId);
        sbn.setLargeIcon(largeIconBitmap);
        sbn.setStyle(EventTextFormatter.buildStyle(context, largeIconBitmap));
        sbn.enableBigText();
        sbn.show(context, title, message);
    }

    // display the icon and text for a share notification without actions
    static void showSimpleNotification(Context context, long localUserId, Tech149Notification calendarNotification)
    {
        // Shows a plain notification with no actions and no tap target. text2 needs at least
        // calId:accessLevel and may carry a third token, which becomes the profile id for a drawn
        // avatar.
        if (calendarNotification == null)
        {
            return;
        }

        // get info we need. Return without showing notification if we don't have it
        String nativeId = calendarNotification.getText2();
        if (Utility.isEmpty(nativeId))
        {
            return;
        }

        String[] actionTokens = nativeId.split("(?<!\\\\):");
        if (actionTokens.length < 2)
        {
            return;
        }

        String title = calendarNotification.getTitle();
        String imageUrl = calendarNotification.getIconUrl();

        // tokens are calId:accessLevel:targetUserId OR calId:accessLevel
        String externalId = calendarNotification.getText1();
        int accessLevel = Integer.valueOf(actionTokens[1]);
        // With only two tokens the target user id is null, so loadShareBitmap can use only the
        // image URL and otherwise yields no icon.
        String targetUserId = (actionTokens.length > 2) ? actionTokens[2] : null;

        // No local calendar lookup happens here; the message is built from text1 and the access
        // level.
        String message = CalendarShareMessages.grantedMessage(context, localUserId, externalId, accessLevel);

        // get the user icon information to show in the notification
        Bitmap largeIconBitmap = loadShareBitmap(context, targetUserId, title, imageUrl);

        // build and show the status bar notification
        StatusBarNotification sbn = new StatusBarNotification(context, "channelShare");
        sbn.setLargeIcon(largeIconBitmap);
        sbn.setStyle(EventTextFormatter.buildStyle(context, largeIconBitmap));
        sbn.enableBigText();
        sbn.show(context, title, message);
    }

    // notify a user that another user joined the shared calendar
    static void showUserJoinedNotification(Context context, long localUserId, Tech149Notification calendarNotification)
    {
        // Announces that a user joined a shared calendar. Nothing is shown unless text1 is set,
        // text2 has at least three tokens, and the calendar named by the first token exists
        // locally under one of the three sources.
        if (calendarNotification == null)
        {
            return;
        }

        // get info we need. Return without showing notification if we don't have it
        String nativeId = calendarNotification.getText2();
        String externalId = calendarNotification.getText1();
        if (Utility.isEmpty(nativeId) || Utility.isEmpty(externalId))
        {
            return;
        }

        String[] actionTokens = nativeId.split("(?<!\\\\):");
        if (actionTokens.length < 3)
        {
            return;
        }

        String title = calendarNotification.getTitle();
        String imageUrl = calendarNotification.getIconUrl();

        String nativeCalId = actionTokens[0];
        Tech149Calendar sharingCalendar = Tech149Calendar.findCalendarByExternalId(context, localUserId, "149_calendar", nativeCalId);
        if (sharingCalendar == null)
        {
            sharingCalendar = Tech149Calendar.findCalendarByExternalId(context, localUserId, "149_todos", nativeCalId);
        }
        if (sharingCalendar == null)
        {
            sharingCalendar = Tech149Calendar.findCalendarByExternalId(context, localUserId, "149_birthdays", nativeCalId);
        }
        if (sharingCalendar == null)
        {
            return;
        }

        // create the correct notification message
        String message = String.format(Locale.US, context.getResources().getString(R.string.notification_calendarShareUserJoined), (title != null) ? title : "");

        // get the user icon information to show in the notification
        Bitmap largeIconBitmap = loadShareBitmap(context, externalId, title, imageUrl);

        // build and show the status bar notification
        StatusBarNotification sbn = new StatusBarNotification(context, "channelShare");
        sbn.setLargeIcon(largeIconBitmap);
        sbn.setStyle(EventTextFormatter.buildStyle(context, largeIconBitmap));
        sbn.enableBigText();
        // The calendar name is the notification title and the joining user's title goes into the
        // message body; a null title is formatted as an empty string.
        sbn.show(context, sharingCalendar.getCalName(), message);
    }

    /**
     * Saves the key that hasPendingRsvpKey and takePendingRsvpKey read later; an empty key leaves
     * any stored key untouched.
     */
    public static void storeRsvpKey(Context context, String shareKey)
    {
        if (Utility.isEmpty(shareKey))
        {
            return;
        }

        Tech149Profile.setString(context, "calShareKeyRSVP", shareKey);
    }
    ///endregion

    public static void toggleContentNotifications(Context context)
    {
        // Writes the inverse of the current value, so with the default of true the first toggle
        // turns content notifications off.
        Tech149Profile.setBoolean(context, "calShareContentNotifications", !isContentNotificationsEnabled(context), false);
    }

    /// -----------------------------------------------------------------------------------------------------------
    ///region Notification Display Utility
    /// -----------------------------------------------------------------------------------------------------------
    private static Bitmap loadShareBitmap(Context context, String profileId, String title, String imageUrl)
    {
        // Picks the icon in this order: the image loaded from imageUrl at the large-icon pixel
        // size, else an avatar drawn from the numeric profileId and the title, else null.
        Bitmap largeIconBitmap;
        if (!Utility.isEmpty(imageUrl))
        {
            Bitmap loadedBitmap = ImageLoaderKt.loadBitmapSized(imageUrl, StatusBarNotification.getLargeIconSize(context), ImageRequest.SizeUnit.UNIT_PX);
            largeIconBitmap = Utility.copyBitmap(loadedBitmap);
        }
        else if (!Utility.isEmpty(title) && !Utility.isEmpty(profileId))
        {
            // Draw an avatar from the profile id and title
            AvatarRenderer avatarRenderer = new AvatarRenderer(context);
            // profileId must be a numeric string here, or Long.parseLong throws.
            Bitmap loadedBitmap = avatarRenderer.drawAvatar(Long.parseLong(profileId), title, StatusBarNotification.getLargeIconSize(context), 0);
            // The drawn avatar is copied into a mutable bitmap with the same config.
            largeIconBitmap = loadedBitmap.copy(loadedBitmap.getConfig(), true);
        }
        else
        {
            largeIconBitmap = null;
        }
        return largeIconBitmap;
    }

    ///endregion
}
