/*
 * Handles incoming push messages and registers the stored push token with the server.
 * handleGcmMessage first drops any message that has no session, has no user_id, or targets a user
 * other than the session's. It then wraps the parameters in a Tech149Notification and branches on
 * its type and subtype. Depending on the branch, it fires an alarm while holding a timed wake
 * lock, requests a server sync, refreshes a cached venue search or the calendar cache, updates an
 * attendee RSVP, refreshes a venue proposal or fetches an in-app message. registerGcmClient sends
 * the token synchronously or asynchronously, and both paths record the outcome through
 * saveTokenSentFlag.
 */
package com.oblavia.android.apps.live.integration;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.alarm_service.AlarmHandler;
import com.oblavia.android.apps.live.calupd_service.CalUpdateService;
import com.oblavia.android.apps.live.calupd_service.CalendarRefreshJob;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.InAppMessageManager;
import com.oblavia.android.apps.live.framework.StatusBarNotification;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Attendee;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;
import com.oblavia.android.apps.live.model.VenueProposal;
import com.oblavia.android.apps.live.model.VenueSearch;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GcmMessageHandler {
  /**
   * Handle incoming GCM ping/push message.
   */
  public static void handleGcmMessage(final Context context, Map<String, String> params) {
    // A null map ends handling before the timer starts. This return and every other early return
    // below skip the timing log at the end.
    if (params == null) {
      return;
    }

    long startTime = System.currentTimeMillis();
    long gcmDelay = -1;

    // Without a session the user cannot be checked, so the message is dropped after the log entry
    // is flushed.
    Tech149Session session = Tech149Session.getSession(context, "gcmm");

    if (session == null) {
      DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "handleMessage: session=null");
      DebugLog.flushBuffer();
      return;
    }

    String userIdString = params.get("user_id");
    if (userIdString == null) {
      return;
    }

    // Long.decode accepts decimal, 0x-prefixed hex and leading-zero octal, so "16" and "0x10" both
    // give 16.
    long userId = Long.decode(userIdString);

    // A message for a user other than the session's user is logged and dropped.
    if (session.getUserId() != userId) {
      DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "handleMessage: UserId mismatch target=" + userId);
      DebugLog.flushBuffer();
      return;
    }

    // The branches below read type, subtype, text fields and timestamp from this wrapper rather
    // than from params, except text3 in the shared-calendar callback.
    Tech149Notification notification = new Tech149Notification(userId, params);

    int notificationType = notification.getType();
    int notificationSubtype = notification.getSubType();

    // An unlisted type does nothing, but it still reaches the timing log at the end.
    if (notificationType == 12) {
      DebugLog.upload(context);
    } else if (notificationType == 14) {
      Bundle extras = new Bundle();
      // fireNotification reports back through extras: the stream volume to restore, how long to
      // keep the device awake, and whether a pop-up was shown. Each of these reads -1 or false
      // when it is not set.
      boolean shownNotification = AlarmHandler.fireNotification(context, userId, 4436, extras);
      final int streamVolume = extras.getInt("bundleParam_notificationStreamVolume", -1);
      int wakeLockDuration = extras.getInt("bundleParam_wakeLockDuration", -1);
      boolean shownActivity = extras.getBoolean("bundleParam_shownPopUp", false);

      // The next alarm is scheduled whatever fireNotification returned.
      AlarmHandler.scheduleNextAlarm(context, userId);

      // When both a pop-up and a notification were shown, the wait is forced to five seconds,
      // whatever extras held.
      if (shownActivity && shownNotification) {
        wakeLockDuration = 5;
      }

      // A duration of zero or -1 skips both the wake lock and the volume restore.
      if (wakeLockDuration > 0) {
        try {
          PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
          if (powerManager != null) {
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "149:gcmAlarm");
            // The 15-second timeout frees the lock even if the runnable never runs. The runnable
            // frees it sooner.
            wakeLock.acquire(15000);

            //restore the stream volume after a short delay, then release the wake lock
            Runnable runnable = new Runnable() {
              @Override
              public void run() {
                try {
                  if (streamVolume != -1) {
                    StatusBarNotification.setSystemVolume(context, streamVolume);
                  }
                } catch (Exception e) {
                  DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "onHandleIntent: type=gcmAlarm Runnable EXCEPTION e=" + e);
                } finally {
                  // The lock may already have timed out, so release is only called while it is
                  // still held.
                  if (wakeLock.isHeld()) {
                    DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "onHandleIntent: type=gcmAlarm releaseWakeLock sHeld=" + wakeLock.isHeld());
                    DebugLog.flushBuffer();
                    wakeLock.release();
                  }
                }
              }
            };

            // The delay is capped at five seconds. A duration of 30 waits 5 seconds and a duration
            // of 2 waits 2, both inside the 15-second lock timeout.
            AlarmHandler.scheduledExecutor.schedule(runnable, Math.min(wakeLockDuration, 5), TimeUnit.SECONDS);

            DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "onHandleIntent: type=gcmAlarm wakeLockDuration=" + wakeLockDuration + " nsVolume=" + streamVolume);
          }
        } catch (Exception e) {
          DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "onHandleIntent: type=gcmAlarm EXCEPTION e=" + e);
        }
      }
    } else if (notificationType == 13) {
      // Subtype 13 requests a server sync and subtype 15 refreshes a venue search. Other subtypes
      // of this type do nothing.
      if (notificationSubtype == 13) {
        session.requestServerSync(context, false, "gcmm");
      } else if (notificationSubtype == 15) {
        String latLng100 = notification.getText1();
        String category = notification.getText2();

        if (Utility.isEmpty(latLng100) || Utility.isEmpty(category)) {
          DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleGCM", "venueRefresh: invalidParams" +
            " latLng=" + (latLng100 == null ? "null" : latLng100) + " category=" + (category == null ? "null" : category));
          return;
        }

        // Text that cannot be parsed gives null and ends handling without a log entry.
        Location location = VenueSearch.parseLatLng100(latLng100);
        if (location == null) {
          return;
        }

        // Only a search already cached for this exact location and category is refreshed. The
        // event carries the same category and location so listeners can reload that list.
        VenueSearch venueSearch = VenueSearch.findCached(context, location, category);
        if (venueSearch != null) {
          venueSearch.refreshFromServer(context, 1);

          Bundle bundle = new Bundle();
          bundle.putString("MainActivity_venueListCategory", category);
          bundle.putParcelable("MainActivity_location", location);

          EventBus.publish("event_venues", bundle);
        } else {
          DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleGCM", "venueRefresh: noSearch latLng=" + latLng100 + " category=" + category);
        }
      }
    } else if (notificationType == 3 ||
      notificationType == 5 ||
      notificationType == 6) {
      // Types 5 and 6 show a notification before any refresh, while type 3 only refreshes.
      if (notificationType == 5 ||
        notificationType == 6) {
        CalendarServer.showCalendarNotification(context, userId, notification);
      }

      String actionString = notification.getText1();
      if (Utility.isEmpty(actionString)) {
        return;
      }

      // Each keyword found in text1 adds bits. For example, "149_calendar,149_todos" gives 0x100 |
      // 0x1000 | 1 = 0x1101. Matching uses contains, so order and separators do not matter.
      int what = 0;
      if (actionString.contains("149_calendar")) {
        what |= 0x100;
      }
      if (actionString.contains("149_birthdays")) {
        what |= 0x200;
      }
      if (actionString.contains("149_todos")) {
        what |= 0x1000;
        what |= 1;
      }
      if (actionString.contains("149_shared_calendar")) {
        what |= 0x80;
      }
      // google_events turns the UI update off for the whole refresh, even when other keywords also
      // matched.
      boolean uiUpdate = true;
      if (actionString.contains("google_events")) {
        what |= 0x20;
        what |= 1;
        uiUpdate = false;
      }

      CalUpdateService.Task.Callback callback = null;
      // Only subtype 33 with a text2 gets a callback. Without one, the refresh runs with a null
      // callback.
      if (notificationSubtype == 33 && notification.getText2() != null) {
        final String fromUserName = params.get("text3");

        // The split happens on colons not preceded by a backslash. "4:Team" gives ["4", "Team"]
        // and a leading type of 4. Text that does not split into exactly two parts gives -1, so
        // the notification is shown when the refresh finishes.
        String[] textParams = notification.getText2().split("(?<!\\\\):");
        final int notificationType2 = textParams.length == 2 ? Integer.valueOf(textParams[0]) : -1;
        //type 4 shows the notification when the refresh starts, others when it finishes
        callback = new CalUpdateService.Task.Callback() {
          @Override
          public void onStarted(Context asyncTaskContext) {
            if (notificationType2 == 4) {
              CalendarSharing.showEventNotification(asyncTaskContext, userId, notification, fromUserName);
            }
          }

          @Override
          public void onFinished(Context asyncTaskContext, boolean success) {
            if (notificationType2 != 4) {
              CalendarSharing.showEventNotification(asyncTaskContext, userId, notification, fromUserName);
            }
          }
        };
      }

      // When no keyword matched, no refresh starts and the callback never runs, so subtype 33 then
      // shows nothing.
      if (what != 0) {
        refreshCalendarCache(context, what, uiUpdate, callback);
      }
    } else if (notificationType == 7) {
      String result = notification.getText2();

      if (Utility.isEmpty(result)) {
        return;
      }

      // At least three fields are required. "abc:2:x" gives external id "abc" and RSVP status 2,
      // and the third field is not read here.
      String[] params2 = result.split("(?<!\\\\):"); // unescaped colon (negative lookbehind)

      if (params2.length < 3) {
        return;
      }

      String externalId = params2[0];
      int rsvpStatus = Integer.valueOf(params2[1]);

      if (Utility.isEmpty(externalId)) {
        DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "rsvpNotification: externalId isNullOrEmpty=true" +
          " jobText=" + result);
        return;
      }

      // An attendee not found for this external id ends handling without a log entry.
      Tech149Attendee attendee = Tech149Attendee.loadByExternalId(context, userId, externalId);
      if (attendee == null) {
        return;
      }

      long eventId = attendee.getEventId();

      // The status is saved first, then the event's instances are refreshed, so listeners
      // receiving the event below see the new RSVP.
      attendee.setStatus(rsvpStatus);
      attendee.saveForEvent(context, userId, eventId);
      Tech149Instance.refreshEvent(context, eventId);

      Bundle eventData = new Bundle();
      eventData.putInt("Tech149Event_type", 2);
      eventData.putInt("Tech149Event_action", 3);
      eventData.putLong("Tech149Event_id", eventId);
      EventBus.publish("event_calendar", eventData);

      CalendarServer.showCalendarNotification(context, userId, notification);
    } else if (notificationType == 9) {
      // Type 9 only stores the notification for this user.
      notification.save(context, userId);
    } else if (notificationType == 8) {
      // Subtype 12 syncs and then reports the disconnected account. Subtype 16 marks the message
      // id as pending before fetching it. Other subtypes do nothing.
      if (notificationSubtype == 12) {
        session.requestServerSync(context, false, "gcmm");

        GoogleAccountSync.notifyAccountDisconnected(context, userId, notification);
      } else if (notificationSubtype == 16) {
        String messageId = notification.getText1();
        InAppMessageManager.setWaitingOnServer(context, messageId);
        InAppMessageManager.retrieveMessage(context);
      }
    } else if (notificationType == 10) {
      String ratingString = notification.getText1();
      String proposalIdString = notification.getText2();
      long externalTimeStamp = notification.getEventTimeStamp();

      if (Utility.isEmpty(ratingString) || Utility.isEmpty(proposalIdString)) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleGCM", "venueNotification: invalidParams" +
          " text1=" + (ratingString == null ? "null" : ratingString) + " text2=" + (proposalIdString == null ? "null" : proposalIdString));
        return;
      }

      // This is the number of whole seconds between the server timestamp and now, so a message
      // stamped 4500 ms ago gives 4. Only this branch sets it, so other types log -1.
      gcmDelay = (System.currentTimeMillis() - externalTimeStamp) / 1000;
      long rating = Long.valueOf(ratingString);
      long proposalId = Long.valueOf(proposalIdString);

      VenueProposal vProposal = VenueProposal.findByEventId(context, proposalId);
      if (vProposal == null) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleGCM", "venueNotification: vProposal=null eventId=" + proposalId);
        return;
      }

      vProposal.refresh(context, rating);

      // The calendar event is published only when a matching instance index is found.
      int idx = Tech149Instance.findInstanceIndex(proposalId, vProposal.getStatus(), vProposal.getProposalId());
      if (idx >= 0) {
        Bundle eventData = new Bundle();
        eventData.putInt("Tech149Event_type", 2);
        eventData.putInt("Tech149Event_action", 5);
        eventData.putLong("Tech149Event_id", proposalId);
        EventBus.publish("event_calendar", eventData);
      }
    } else if (notificationType == 11) {
      if (notificationSubtype == 31) {
        refreshCalendarCache(context, 4864, true, null);

        CalendarSharing.showSimpleNotification(context, userId, notification);
      } else if (notificationSubtype == 32) {
        CalendarSharing.showUserJoinedNotification(context, userId, notification);
      } else {
        CalendarSharing.showCalendarNotification(context, userId, notification);
      }
    }

    // The duration covers everything after the params check, including any synchronous work done
    // in the chosen branch.
    long elapsed = System.currentTimeMillis() - startTime;

    DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "handleMessage type=" + notificationType + " subType=" + notificationSubtype + " duration=" + elapsed + " gcmDelay=" + gcmDelay);
    DebugLog.flushBuffer();
  }

  /**
   * Stores "1" when the response is valid for request type 5, the type registerGcmClient sends,
   * and "0" otherwise.
   */
  private static void saveTokenSentFlag(Context context, HttpGraphResponse2 response) {
    boolean success = HttpGraphResponse2.isValid(response, 5, false);

    Tech149Profile.setSystemString(context, "gcmSentToken", success ? "1" : "0");
  }

  /**
   * The bits are added to the refresh job before the update service is started with the given UI
   * flag and callback.
   */
  private static void refreshCalendarCache(final Context context, int what, boolean uiUpdate, CalUpdateService.Task.Callback callback) {
    CalendarRefreshJob.addWhat(context, what);
    CalUpdateService.startUpdateWithCallback(context, uiUpdate, callback);

    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "GoogleGCM", "Invoked refreshCalCache. what=" + what);
  }

  /**
   * Registers the stored GCM token with the server.
   */
  static void registerGcmClient(Context context, boolean requestAsync) {
    // Registration needs a valid session and a stored token. Without either it logs and returns,
    // leaving the gcmSentToken flag unchanged.
    Tech149Session session = Tech149Session.getValidSession(context, "gcmm", false);
    if (session == null) {
      DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "registerClientOnServer exiting session=null");
      return;
    }

    String gcmToken = Tech149Profile.getString(context, "gcmToken");

    if (Utility.isEmpty(gcmToken)) {
      DebugLog.log(DebugLog.LogCategory.EXTSERVICE, "GoogleGCM", "registerClientOnServer exiting gcmToken=null");
      return;
    }

    ContentValues httpParams = new ContentValues();

    httpParams.put("reg_id", gcmToken);
    httpParams.put("task", "register");
    // creation_timestamp is the send time in milliseconds.
    httpParams.put("creation_timestamp", System.currentTimeMillis());

    HttpGraphRequest request = new HttpGraphRequest(5, httpParams);

    if (requestAsync) {
      //the request completes later, so keep the application context
      final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

      request.setCallback(new HttpGraphRequest.ResponseCallback() {
        @Override
        public void onResponse(HttpGraphResponse2 response) {
          saveTokenSentFlag(appContext, response);
        }
      });

      HttpGraphClient.submitAsync(request);
    } else {
      // The synchronous path records the flag with the caller's own context before returning.
      HttpGraphResponse2 response = HttpGraphClient.executeSync(request);

      saveTokenSentFlag(context, response);
    }
  }

}
