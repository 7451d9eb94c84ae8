/*
 * Builds and posts status bar notifications for a fixed set of channels, creates those channels on
 * Android O and later, and on older releases can play the event alert sound itself at a configured
 * volume. A caller makes one instance per notification, fills it through the setters and the
 * action methods, then calls show, which assembles the NotificationCompat builder and posts it
 * under the id from getCurrentNotificationId. That same id is the PendingIntent request code, and
 * the static cancel methods recompute it, so both sides must derive ids the same way. Sync
 * progress follows its own path: showSyncProgress first, then updateText and cancel on the same
 * instance.
 */
package com.oblavia.android.apps.live.framework;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.StatusBarActionHandler;
import com.oblavia.android.apps.live.Tech149Application;
import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.model.Tech149Profile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements OnCompletionListener so that the MediaPlayer started by RingtonePlayerThread calls
 * back here, to restore the notification stream volume and end that thread's looper.
 */
public class StatusBarNotification implements MediaPlayer.OnCompletionListener {

  /**
   * These strings are both the NotificationChannel ids and the channelId given to the constructor;
   * getChannelCode maps each one to an int code below, and maps any other string to 0.
   */
  private static final String NOTIFICATION_CHANNEL_ID_EVENT = "channelEvent";
  private static final String NOTIFICATION_CHANNEL_ID_WEATHER = "channelWeather";
  private static final String NOTIFICATION_CHANNEL_ID_SHARE = "channelShare";
  private static final String NOTIFICATION_CHANNEL_ID_DAILY_QUOTE = "channelDailyQuote";
  private static final String NOTIFICATION_CHANNEL_ID_ALERT = "channelAlert";
  private static final String NOTIFICATION_CHANNEL_ID_MISSED_CALL = "channelMissedCall";
  private static final String NOTIFICATION_CHANNEL_ID_SYNC = "channelSync";

  /**
   * These codes double as notification ids whenever a notification is not a grouped event item; a
   * weather notification, for example, is always posted as id 101, and sync progress as 213.
   */
  private static final int CHANNEL_ID_WEATHER = 101;
  private static final int CHANNEL_ID_EVENT = 102;
  private static final int CHANNEL_ID_SHARE = 103;
  private static final int CHANNEL_ID_DAILY_QUOTE = 104;
  private static final int CHANNEL_ID_ALERT = 105;
  private static final int CHANNEL_ID_MISSED_CALL = 106;
  private static final int CHANNEL_ID_SYNC = 213;

  /**
   * Fixed id of the event group summary (inbox) notification; grouped event items use itemId +
   * 1000, which keeps non-negative item ids clear of this id and of the channel codes.
   */
  private static final int NOTIFICATION_INDEX_EVENT_SUMMARY = 301;
  /**
   * The request code that handleActivityResult answers to.
   */
  private static final int REQUEST_RINGTONE_NOTIFICATION = 231;

  private static final String PREF_KEY_NOTIFICATION_ALERT_SOUND = "notificationAlertSound";
  private static final String PREF_KEY_NOTIFICATION_ALERT_VOLUME = "notificationAlertVolume";
  private static final String PREF_KEY_NOTIFICATION_ALERT_TYPE = "notificationAlertType";
  private static final String PREF_KEY_NOTIFICATION_USE_GROUPS = "notificationUseGroups";
  private static final String PREF_KEY_NOTIFICATION_SHOW_STATUS = "notificationShowStatus";
  /**
   * Holds 1 once createNotificationChannels has copied the alert preferences into the event
   * channel, so that copy happens only once.
   */
  private static final String PREF_KEY_MIGRATE_V104 = "migrationV104";

  /**
   * Alert type bits; a stored alert type may combine them, e.g. 3 means vibrate plus sound and 6
   * means sound plus LED.
   */
  private static final int PREF_NOTIFICATION_ALERT_TYPE_FLAG_VIBRATE = 1;
  private static final int PREF_NOTIFICATION_ALERT_TYPE_FLAG_SOUND = 2;
  private static final int PREF_NOTIFICATION_ALERT_TYPE_FLAG_LED = 4;

  /**
   * Plays the alert sound on its own looper thread and reports through succeeded whether playback
   * started; playNotificationSound waits on this object until run has signalled.
   */
  private final class RingtonePlayerThread extends Thread {
    final Context context;
    final float volume;
    boolean succeeded;

    /**
     * Maps a 0–100 percentage onto the 0–1 MediaPlayer gain and clamps it: 35 becomes 0.35, -5
     * becomes 0 and 150 becomes 1.
     */
    public RingtonePlayerThread(Context context, int volume) {
      super();
      this.succeeded = true;
      this.context = context;
      if (volume <= 0) {
        this.volume = 0;
      } else if (volume >= 100) {
        this.volume = 1;
      } else {
        this.volume = (float) volume / 100F;
      }
    }

    @Override
    public void run() {
      // Gives this thread a looper so the MediaPlayer created here delivers its events, including
      // completion, on this thread.
      Looper.prepare();
      // Save the Looper, so that it can be quit after playback finished.
      looper = Looper.myLooper();
      // The caller holds this monitor from start() until its wait() releases it, so this block
      // runs only once the caller is waiting, and the notify below cannot be missed.
      synchronized (this) {
        this.succeeded = true;
        Uri ringtoneUri = null;
        MediaPlayer mediaPlayer = null;
        try {
          mediaPlayer = new MediaPlayer();
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
          ringtoneUri = getRingtoneUri(context);
          mediaPlayer.setDataSource(context, ringtoneUri);
          mediaPlayer.setLooping(false);
          mediaPlayer.setVolume(volume, volume);
          // prepare() is synchronous, so getDuration below already holds the clip length in
          // milliseconds.
          mediaPlayer.prepare();
          // Registering the outer object makes onCompletion restore the saved stream volume and
          // quit this thread's looper once the clip ends.
          mediaPlayer.setOnCompletionListener(StatusBarNotification.this);
          mediaDuration = mediaPlayer.getDuration();
          DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "Notification is played, volume=" + volume + " duration=" + mediaDuration);
          mediaPlayer.start();
          if (app != null) {
            app.onPlayerPrepared(mediaPlayer);
          }
        } catch (Exception ex) {
          // On any failure the player is released and the looper is quit before loop() is entered,
          // so loop() returns at once and the thread ends; succeeded=false tells the caller to
          // restore the volume itself.
          DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "Fuck (run). ringtoneUri=" + (ringtoneUri == null ? "null" : ringtoneUri) + " EXCEPTION e=" + ex);
          succeeded = false;
          if (mediaPlayer != null) {
            mediaPlayer.release();
          }
          Looper.myLooper().quit();
        }
        // Wakes playNotificationSound in both the success and the failure case.
        notify();
      }
      // Keeps the thread alive to dispatch player events until onCompletion or the catch block
      // quits the looper.
      Looper.loop();
    }
  }

  /**
   * Set by playNotificationSound and used again in onCompletion to put the stream volume back.
   */
  private AudioManager audioManager = null;
  private String channelId;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder builder;
  /**
   * A value of -1 means the item was not set; an itemId of -1 makes event notifications fall back
   * to the channel-code id.
   */
  private long cacheId;
  private long eventTime;
  private Intent intent;
  private String action;
  private String actionParams;
  private long itemId;
  private Bitmap largeIcon;
  private boolean localOnly;
  /**
   * Written by the player thread and quit by onCompletion, which ends that thread.
   */
  private Looper looper;
  private Tech149Application app = null;
  /**
   * Stays false until showSyncProgress reads the preference; while it is false, updateText and
   * cancel do nothing.
   */
  private boolean showStatus;
  /**
   * Notification stream volume before it was raised to the maximum; -1 means nothing was saved,
   * and both onCompletion and setSystemVolume skip the restore in that case.
   */
  private int savedVolume = -1;
  /**
   * Duration of the last prepared clip in milliseconds, or -1 if no clip has been prepared.
   */
  private int mediaDuration = -1;
  private NotificationCompat.Extender style = null;
  private String groupKey = null;
  /**
   * Set by setInboxLines; it turns this notification into the group summary, posted under the
   * summary id.
   */
  private boolean inboxMode = false;
  private String[] inboxLines = null;
  /**
   * Defaults to 1; show applies it only when it is positive and the notification is not a grouped
   * child.
   */
  private int badgeNumber = 1;
  private boolean bigTextMode = false;
  /**
   * A static cache shared by all instances, drawn once on the first pre-Lollipop show without a
   * large icon; a later change of the primary color does not redraw it.
   */
  private static Bitmap defaultLargeBitmap;

  /**
   * Binds the builder to channelId. Before O the priority comes from getChannelGroupFlag (2 for
   * event and share, 0 otherwise), and on 5.1 and later event notifications get the "event"
   * category.
   */
  public StatusBarNotification(Context context, String channelId) {
    this.channelId = channelId;
    cacheId = -1;
    itemId = -1;
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    builder = new NotificationCompat.Builder(context, channelId);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Channels take over this setting on Android O and later
      builder.setPriority(getChannelGroupFlag());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      if (NOTIFICATION_CHANNEL_ID_EVENT.equals(channelId)) {
        builder.setCategory("event");
      }
    }
    intent = null;
    action = null;
    actionParams = null;
    largeIcon = null;
    localOnly = false;
  }

  /**
   * Before O this always returns true. On O and later it returns false for an empty id, a missing
   * manager, an unknown channel, or a channel the user set to importance NONE.
   */
  public static boolean isChannelEnabled(Context context, String channelId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager == null || TextUtils.isEmpty(channelId)) {
        return false;
      }
      NotificationChannel channel = manager.getNotificationChannel(channelId);
      if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Consumes only the ringtone picker request code and returns true for it whatever the result, so
   * the caller stops dispatching; only RESULT_OK with a picked URI stores the new alert sound.
   */
  public static boolean handleActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_RINGTONE_NOTIFICATION:
        if (resultCode == Activity.RESULT_OK) {
          Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          if (ringtoneUri == null) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "onActivityResult uri=null");
          } else {
            Tech149Profile.setString(activity, PREF_KEY_NOTIFICATION_ALERT_SOUND, ringtoneUri.toString(), false);
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "onActivityResult ringtoneUri=" + ringtoneUri.toString());
          }
        } else {
          DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "onActivityResult resultCode=" + resultCode);
        }
        return true;
    }
    return false;
  }

  /**
   * Returns true when the sound question is settled, either because playback started or because
   * the volume preference is 0; it returns false when show should let the builder play the
   * ringtone instead, e.g. on failure or when the ringer mode is silent or vibrate.
   */
  private boolean playNotificationSound(Context context) {
    try {
      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      int ringerMode = audioManager.getRingerMode();
      // Don't play sound for silent or vibrate modes
      if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
        // In silent or vibrate mode this returns false, so show sets the builder sound, and the
        // system then handles ringer mode itself.
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "Notification not played, ringerMode=" + ringerMode);
        return false;
      }

      // The volume preference is a 0–100 percentage; show calls this method only when that
      // preference exists.
      int volume = Tech149Profile.getInt(context, PREF_KEY_NOTIFICATION_ALERT_VOLUME, 0);
      if (volume == 0) {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "Notification not played, volume=0.");
        // Returning true at volume 0 suppresses both the player and the builder sound, so the
        // notification stays silent.
        return true;
      }
      // Saved before the stream is raised, so that onCompletion or the failure branch below can
      // put it back.
      savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

      int streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
      // With the stream at its maximum, the loudness depends only on the player gain: a preference
      // of 50 plays at half of the maximum stream volume, whatever the user's stream setting was.
      if (savedVolume != streamVolume) {
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, streamVolume, 0);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "playNotificationSound maxing streamVolume currVolume=" + savedVolume);
      }

      RingtonePlayerThread player = new RingtonePlayerThread(context, volume);
      // Holding the monitor across start() and wait() blocks this caller until the thread has
      // either started playback or failed.
      synchronized (player) {
        player.start();
        player.wait();
        if (!player.succeeded) {
          DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "playNotificationSound restoring streamVolume=" + savedVolume);
          // The player failed, so restore the volume.
          audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, 0);
          return false;
        }
      }
      return true;
    } catch (Exception ex) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "Fuck. Audio manager exception e=" + ex);
      return false;
    }
  }

  /**
   * Accepts -1, the unset value of getSavedVolume, as "do nothing", and skips the change when the
   * stream already has the requested volume.
   */
  public static void setSystemVolume(Context context, int streamVolume) {
    if (streamVolume == -1) {
      return;
    }
    try {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager == null) {
        return;
      }
      int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
      if (currVolume == streamVolume) {
        return;
      }
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "setSystemVolume streamVolume=" + streamVolume + " currVolume=" + currVolume);
      audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, streamVolume, 0);
    } catch (Exception ex) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "setSystemVolume: Fuck. Audio manager exception e=" + ex);
    }
  }

  /**
   * Stores the opposite of the current useGroups value on N and later, so each call flips the
   * setting; before N it always stores false.
   */
  public static void updateGroupsPreference(Context context) {
    boolean grouped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? !useGroups(context) : false;
    Tech149Profile.setBoolean(context, PREF_KEY_NOTIFICATION_USE_GROUPS, grouped, false);
  }

  /**
   * Grouping defaults to on for N and later and is always off before N, whatever is stored.
   */
  public static boolean useGroups(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Tech149Profile.getBoolean(context, PREF_KEY_NOTIFICATION_USE_GROUPS, true) : false;
  }

  /**
   * Reads the stored alert type, or the session-based default when none is stored, and tests the
   * LED bit.
   */
  public static boolean isLedAlert(Context context) {
    int alertType = Tech149Profile.getInt(context, PREF_KEY_NOTIFICATION_ALERT_TYPE, getDefaultAlertType());
    return Utility.hasFlag(alertType, PREF_NOTIFICATION_ALERT_TYPE_FLAG_LED);
  }

  /**
   * Opens the system settings screen of one channel; it does nothing before O or for an empty
   * channel id.
   */
  public static void openChannelSettings(Activity activity, String channelId) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    if (Utility.isEmpty(channelId)) {
      return;
    }
    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
    activity.startActivity(intent);
  }

  /**
   * Uses the explicit intent from setIntent unchanged when there is one; otherwise it builds a
   * MainActivity intent that carries the action, its parameters, and the item, cache, notification
   * id and channel extras.
   */
  private PendingIntent buildContentIntent(Context context) {
    Intent contentIntent = intent;
    PendingIntent contentPendingIntent;
    if (contentIntent == null) {
      contentIntent = new Intent(context, MainActivity.class);
      if (!Utility.isEmpty(action)) {
        contentIntent.setAction(action);
      }
      if (!Utility.isEmpty(actionParams)) {
        contentIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams", actionParams);
      }
      contentIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", itemId);
      contentIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId", cacheId);
      contentIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationId", getCurrentNotificationId(context));
      contentIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationChannel", channelId);
      contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    // The request code is the notification id, and FLAG_CANCEL_CURRENT replaces any earlier
    // matching PendingIntent under that code, so re-posting a notification refreshes the extras.
    contentPendingIntent = PendingIntent.getActivity(context, getCurrentNotificationId(context), contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    return contentPendingIntent;
  }

  public static void cancelNotification(Context context, long statusTime, String channelId, int notificationId) {
    ArrayList<Integer> notificationIds = new ArrayList<>();
    notificationIds.add(notificationId);
    cancelNotifications(context, statusTime, channelId, notificationIds);
  }

  /**
   * Cancels each id and then, for the event channel with grouping on, removes the group summary
   * once the status bar notification query for statusTime returns an empty list.
   */
  public static void cancelNotifications(Context context, long statusTime, String channelId, ArrayList<Integer> notificationIds) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager == null || notificationIds == null) {
      return;
    }
    try {
      for (int notificationId : notificationIds) {
        // Negative ids are skipped, e.g. the -1 that getEventNotificationId returns for a null
        // notification.
        if (notificationId >= 0) {
          notificationManager.cancel(notificationId);
        }
      }
    } catch (Exception ex) {
    }
    if (NOTIFICATION_CHANNEL_ID_EVENT.equals(channelId)) {
      if (useGroups(context)) {
        // Delete summary notification, if empty.
        if (Tech149Notification.getStatusBarNotifications(context, statusTime, 1).size() == 0) {
          cancelSummaryNotification(notificationManager);
        }
      }
    }
  }

  /**
   * The summary always uses the fixed id 301, so it can be removed without knowing which items it
   * grouped.
   */
  private static void cancelSummaryNotification(NotificationManager notificationManager) {
    if (notificationManager != null) {
      try {
        notificationManager.cancel(NOTIFICATION_INDEX_EVENT_SUMMARY);
      } catch (Exception ex) {
      }
    }
  }

  public static void cancelSummary(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    cancelSummaryNotification(notificationManager);
  }

  /**
   * Recomputes the posted id through getEventNotificationId, which must match what
   * getCurrentNotificationId gave at show time.
   */
  public static void cancelEventNotification(Context context, long statusTime, Tech149Notification notification) {
    if (notification == null) {
      return;
    }
    cancelNotification(context, statusTime, NOTIFICATION_CHANNEL_ID_EVENT, getEventNotificationId(context, notification));
  }

  /**
   * Creates seven channels, each with its own importance, lights, vibration and badge settings.
   * Re-creating a channel that already exists does not change its vibration or sound, so the
   * settings here take effect only when a channel is first created.
   */
  public static void createNotificationChannels(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create channels
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      if (notificationManager == null) {
        return;
      }

      // Notification channels
      String name = context.getString(R.string.notificationChannel_nameEvents);
      String description = context.getString(R.string.notificationChannel_descriptionEvents);
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_EVENT, name, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(description);
      channel.enableLights(true);
      channel.setLightColor(ThemeColors.lightColor);

      // One-time migration of the alert preferences to the event channel
      int migrateV104 = Tech149Profile.getInt(context, PREF_KEY_MIGRATE_V104, 0);
      if (migrateV104 == 0) {
        // The flag is written before the copy, so an exception during the copy does not make it
        // run again.
        Tech149Profile.setInt(context, PREF_KEY_MIGRATE_V104, 1, false);
        int alertType = Tech149Profile.getInt(context, PREF_KEY_NOTIFICATION_ALERT_TYPE, getDefaultAlertType());
        String notificationAlertSound = Tech149Profile.getString(context, PREF_KEY_NOTIFICATION_ALERT_SOUND);
        channel.enableVibration(Utility.hasFlag(alertType, PREF_NOTIFICATION_ALERT_TYPE_FLAG_VIBRATE));
        // Without a stored custom sound the channel keeps the system default sound.
        if (!Utility.isEmpty(notificationAlertSound)) {
          try {
            Uri uri = getRingtoneUri(context);
            if (uri != null) {
              channel.setSound(uri,
                  new AudioAttributes.Builder()
                      .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                      .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                      .build());
            }
          } catch (Exception ex) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "createNotificationChannels migrate=true EXCEPTION e=" + ex);
          }
        }
      } else {
        // Later runs always enable vibration; this matters only if the event channel has been
        // deleted and is created anew.
        channel.enableVibration(true);
      }
      notificationManager.createNotificationChannel(channel);

      name = context.getString(R.string.notificationChannel_nameWeather);
      description = context.getString(R.string.notificationChannel_descriptionWeather);
      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_WEATHER, name, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(description);
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);

      name = context.getString(R.string.notificationChannel_nameShare);
      description = context.getString(R.string.notificationChannel_descriptionShare);
      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_SHARE, name, NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(description);
      channel.enableLights(true);
      channel.setLightColor(ThemeColors.lightColor);
      channel.enableVibration(true);
      notificationManager.createNotificationChannel(channel);

      name = context.getString(R.string.notificationChannel_nameDailyQuote);
      description = context.getString(R.string.notificationChannel_descriptionDailyQuote);
      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_DAILY_QUOTE, name, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(description);
      notificationManager.createNotificationChannel(channel);

      name = context.getString(R.string.notificationChannel_nameAlert);
      description = context.getString(R.string.notificationChannel_descriptionAlert);
      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_ALERT, name, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setDescription(description);
      channel.enableLights(true);
      channel.setLightColor(ThemeColors.lightColor);
      channel.enableVibration(true);
      notificationManager.createNotificationChannel(channel);

      name = context.getString(R.string.notificationChannel_nameMissedCall);
      description = context.getString(R.string.notificationChannel_descriptionMissedCall);
      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_MISSED_CALL, name, NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(description);
      channel.enableVibration(false);
      channel.enableLights(false);
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);

      name = context.getString(R.string.notificationChannel_nameSync);
      description = context.getString(R.string.notificationChannel_descriptionSync);
      channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_SYNC, name, NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(description);
      channel.enableVibration(false);
      channel.enableLights(false);
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Weather and missed call notifications never alert (0), alert notifications only vibrate (1),
   * and every other channel uses the stored alert type or the default.
   */
  private int getAlertType(Context context) {
    int alertType;
    int code = getChannelCode();
    switch (code) {
      case CHANNEL_ID_WEATHER:
      case CHANNEL_ID_MISSED_CALL:
        alertType = 0;
        break;
      case CHANNEL_ID_ALERT:
        alertType = PREF_NOTIFICATION_ALERT_TYPE_FLAG_VIBRATE;
        break;
      default:
        alertType = Tech149Profile.getInt(context, PREF_KEY_NOTIFICATION_ALERT_TYPE, getDefaultAlertType());
        break;
    }
    return alertType;
  }

  /**
   * Maps the channel string to its int code; an unknown or null channel is logged and gives 0,
   * which then also serves as the notification id.
   */
  private int getChannelCode() {
    if (Utility.stringEquals(channelId, NOTIFICATION_CHANNEL_ID_WEATHER)) {
      return CHANNEL_ID_WEATHER;
    } else if (Utility.stringEquals(channelId, NOTIFICATION_CHANNEL_ID_EVENT)) {
      return CHANNEL_ID_EVENT;
    } else if (Utility.stringEquals(channelId, NOTIFICATION_CHANNEL_ID_SHARE)) {
      return CHANNEL_ID_SHARE;
    } else if (Utility.stringEquals(channelId, NOTIFICATION_CHANNEL_ID_DAILY_QUOTE)) {
      return CHANNEL_ID_DAILY_QUOTE;
    } else if (Utility.stringEquals(channelId, NOTIFICATION_CHANNEL_ID_ALERT)) {
      return CHANNEL_ID_ALERT;
    } else if (Utility.stringEquals(channelId, NOTIFICATION_CHANNEL_ID_MISSED_CALL)) {
      return CHANNEL_ID_MISSED_CALL;
    } else if (Utility.stringEquals(channelId, NOTIFICATION_CHANNEL_ID_SYNC)) {
      return CHANNEL_ID_SYNC;
    } else {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "getChannelId invalidChannelId=" + channelId);
      return 0;
    }
  }

  /**
   * Gives the sound bit (2) when the active session signed up with an app version above 59, and
   * the vibrate bit (1) otherwise, including when there is no active session.
   */
  public static int getDefaultAlertType() {
    Tech149Session session = Tech149Session.getActiveSession();
    if (session != null && session.getSignupAppVersion() > 59) {
      // Newer signups default to sound, older ones to vibration.
      return PREF_NOTIFICATION_ALERT_TYPE_FLAG_SOUND;
    }
    return PREF_NOTIFICATION_ALERT_TYPE_FLAG_VIBRATE;
  }

  /**
   * Returns null when no URI can be built or the ringtone lookup throws.
   */
  public static String getRingtoneTitle(Context context) {
    Uri ringtoneUri = getRingtoneUri(context);
    if (ringtoneUri == null) {
      return null;
    }
    try {
      return RingtoneManager.getRingtone(context, ringtoneUri).getTitle(context);
    } catch (Exception ex) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "getRingtoneTitle EXCEPTION e=" + ex);
      return null;
    }
  }

  /**
   * Parses the stored alert sound URI, or falls back to the system default notification sound when
   * nothing is stored; it returns null only if that step throws.
   */
  public static Uri getRingtoneUri(Context context) {
    Uri uri = null;
    String notificationAlertSound = Tech149Profile.getString(context, PREF_KEY_NOTIFICATION_ALERT_SOUND);
    try {
      uri = !Utility.isEmpty(notificationAlertSound) ? Uri.parse(notificationAlertSound) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    } catch (Exception ex) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "getRingtoneUri EXCEPTION e=" + ex);
      uri = null;
    }
    return uri;
  }

  /**
   * Integer percentage of the current notification stream volume, e.g. 5 of 7 gives 500 / 7 = 71;
   * a maximum of 0 throws inside the try and yields 0.
   */
  public static int getVolumePercent(Context context) {
    try {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager == null) {
        return 0;
      }
      int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
      int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
      int percent = 100 * currVolume / maxVolume;
      DebugLog.log(DebugLog.LogCategory.EXTDEBUG, "StatusBarNotification", "Audio manager currVol=" + currVolume + "maxVol=" + maxVolume);
      return percent;
    } catch (Exception ex) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "Fuck. Audio manager exception e=" + ex);
      return 0;
    }
  }

  /**
   * Mirrors the non-inbox event branch of getCurrentNotificationId: with grouping on, item 7 maps
   * to 1007; otherwise every event shares id 102. The cast keeps only the low 32 bits of the item
   * id.
   */
  public static int getEventNotificationId(Context context, Tech149Notification notification) {
    if (notification == null) {
      return -1;
    }
    if (useGroups(context) && notification.getItemId() != -1) {
      // Offset past the fixed notification ids
      return (int) notification.getItemId() + 1000;
    } else {
      return CHANNEL_ID_EVENT;
    }
  }

  /**
   * On Lollipop and later this is 40 dp in pixels, e.g. 120 at density 3; earlier, it is the
   * smaller of the platform's large icon width and height.
   */
  public static int getLargeIconSize(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return (int) (40 * AppConfig.getDensity());
    } else {
      int defaultLargeIconWidth;
      int defaultLargeIconHeight;
      Resources resource = context.getResources();
      defaultLargeIconWidth = (int) resource
          .getDimension(android.R.dimen.notification_large_icon_width);
      defaultLargeIconHeight = (int) resource
          .getDimension(android.R.dimen.notification_large_icon_height);
      return Math.min(defaultLargeIconHeight, defaultLargeIconWidth);
    }
  }

  /**
   * With grouping on, an event summary gets 301, an event for item 42 gets 1042, and an event
   * without an item gets 102; every other case uses the channel code, e.g. 104 for the daily quote
   * channel.
   */
  private int getCurrentNotificationId(Context context) {
    int id;
    if (useGroups(context)) {
      if (NOTIFICATION_CHANNEL_ID_EVENT.equals(channelId)) {
        if (inboxMode) {
          id = NOTIFICATION_INDEX_EVENT_SUMMARY;
        } else {
          if (itemId == -1) {
            id = CHANNEL_ID_EVENT;
          } else {
            // Offset past the fixed notification ids
            id = (int) itemId + 1000;
          }
        }
      } else {
        id = getChannelCode();
      }
    } else {
      id = getChannelCode();
    }
    return id;
  }

  /**
   * This value is used as the builder priority before O: 2 for the event and share channels, 0 for
   * all others.
   */
  private int getChannelGroupFlag() {
    int code = getChannelCode();
    switch (code) {
      case CHANNEL_ID_EVENT:
      case CHANNEL_ID_SHARE:
        return 2;
    }
    return 0;
  }

  public void showAction(Context context, int cmd) {
    addAction(context, cmd, null);
  }

  /**
   * Adds one action button per supported cmd and ignores unknown cmds. The item id, event time,
   * cache id and notification id are copied into the intent at call time, so the matching setters
   * and setInboxLines must be called before this method.
   */
  public void addAction(Context context, int cmd, String incomingParams) {
    boolean isService = true;
    Intent actionIntent;
    int icon;
    CharSequence title;
    Resources resources = context.getResources();
    switch (cmd) {
      case 130: {
        actionIntent = new Intent(context, StatusBarActionHandler.class);
        title = resources.getString(R.string.notificationAction_confirm);
        icon = R.drawable.notification_action_confirm;
        actionIntent.setAction("com.oblavia.android.apps.live.StatusBarActionHandler_intentActionCalShareConfirm");
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams", incomingParams);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", itemId);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime", eventTime);
        break;
      }
      case 131: {
        actionIntent = new Intent(context, StatusBarActionHandler.class);
        title = resources.getString(R.string.notificationAction_deny);
        icon = R.drawable.notification_action_deny;
        actionIntent.setAction("com.oblavia.android.apps.live.StatusBarActionHandler_intentActionCalShareDeny");
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams", incomingParams);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", itemId);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime", eventTime);
        break;
      }
      case 127: {
        actionIntent = new Intent(context, StatusBarActionHandler.class);
        title = resources.getString(R.string.notificationAction_snooze);
        icon = R.drawable.notification_action_snooze;
        actionIntent.setAction("com.oblavia.android.apps.live.StatusBarActionHandler_intentActionSnooze");
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", itemId);
        break;
      }
      case 143: {
        actionIntent = new Intent(context, MainActivity.class);
        title = resources.getString(R.string.notificationAction_view);
        icon = R.drawable.action_search_32;
        isService = false;
        actionIntent.setAction("com.oblavia.android.apps.live.MainActivity_intentActionCalEventView");
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", itemId);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime", eventTime);
        break;
      }
      case 141: {
        actionIntent = new Intent(context, MainActivity.class);
        title = resources.getString(R.string.notificationAction_history);
        icon = R.drawable.notification_action_history;
        isService = false;
        actionIntent.setAction("com.oblavia.android.apps.live.MainActivity_intentActionCalHistory");
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraActionParams", incomingParams);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", itemId);
        break;
      }
      case 140: {
        actionIntent = new Intent(context, MainActivity.class);
        title = resources.getString(R.string.notificationAction_greetings);
        icon = R.drawable.notification_action_greetings;
        isService = false;
        actionIntent.setAction("com.oblavia.android.apps.live.MainActivity_intentActionCalEventGreetings");
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", itemId);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime", eventTime);
        break;
      }
      case 139: {
        // The params string is parsed as the URI to dial, so a call action needs its number as a
        // URI in incomingParams.
        actionIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(incomingParams));
        title = resources.getString(R.string.notificationAction_call);
        icon = R.drawable.notification_action_call;
        isService = false;
        break;
      }
      case 142: {
        actionIntent = new Intent(context, StatusBarActionHandler.class);
        title = resources.getString(R.string.notificationAction_done);
        icon = R.drawable.notification_action_confirm;
        actionIntent.setAction("com.oblavia.android.apps.live.StatusBarActionHandler_intentActionDone");
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraItemId", itemId);
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraEventTime", eventTime);
        break;
      }
      case 136: {
        actionIntent = new Intent(context, MainActivity.class);
        title = resources.getString(R.string.notificationAction_settings);
        icon = R.drawable.notification_action_settings;
        isService = false;
        actionIntent.setAction("com.oblavia.android.apps.live.MainActivity_intentActionPersonalize");
        actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
        break;
      }
      default:
        return;
    }
    // These extras are added for every supported cmd, so the handler can cancel the right
    // notification.
    actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId", cacheId);
    actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationId", getCurrentNotificationId(context));
    actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationChannel", channelId);

    PendingIntent pendingIntent;
    // StatusBarActionHandler targets are wrapped as service PendingIntents; MainActivity and dial
    // targets are started as activities with SINGLE_TOP.
    if (isService) {
      pendingIntent = PendingIntent.getService(context, getCurrentNotificationId(context), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    } else {
      actionIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      pendingIntent = PendingIntent.getActivity(context, getCurrentNotificationId(context), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    builder.addAction(icon, title, pendingIntent);
  }

  /**
   * An explicit intent and an action exclude each other: setting one clears the other, and
   * buildContentIntent prefers the explicit intent.
   */
  public void setIntent(Intent intent) {
    this.intent = intent;
    action = null;
    actionParams = null;
  }

  public void setAction(String action) {
    setActionWithParams(action, null);
  }

  /**
   * A null action clears the intent as well, and show then attaches no content intent.
   */
  public void setActionWithParams(String action, String actionParams) {
    intent = null;
    this.action = action;
    this.actionParams = actionParams;
  }

  /**
   * Sets a delete intent only for cmds 129, 133, 134, 137 and 138; any other cmd leaves the
   * builder unchanged.
   */
  public void showDeleteAction(Context context, int cmd) {
    Intent actionIntent;
    boolean use = false;
    switch (cmd) {
      case 129:
        use = true;
        break;
      case 133:
        use = true;
        break;
      case 134:
      case 137:
      case 138:
        use = true;
        break;
    }
    if (!use) {
      return;
    }

    actionIntent = new Intent(context, StatusBarActionHandler.class);
    actionIntent.setAction("com.oblavia.android.apps.live.StatusBarActionHandler_intentActionDelete");
    actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCmd", cmd);
    actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraCacheId", cacheId);
    actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationChannel", channelId);
    actionIntent.putExtra("com.oblavia.android.apps.live.MainActivity_intentExtraNotificationId", getCurrentNotificationId(context));
    PendingIntent pendingIntent = PendingIntent.getService(context, getCurrentNotificationId(context), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    builder.setDeleteIntent(pendingIntent);
  }

  public void setEventTime(long eventTime) {
    this.eventTime = eventTime;
  }

  public void setGroupKey(String groupKey) {
    this.groupKey = groupKey;
  }

  /**
   * Inbox mode is switched on even for null or empty lines; the array is copied, so later changes
   * by the caller do not reach the posted summary.
   */
  public void setInboxLines(String[] lines) {
    inboxMode = true;
    if (lines != null && lines.length > 0) {
      inboxLines = Arrays.copyOf(lines, lines.length);
    } else {
      inboxLines = null;
    }
  }

  public void setItemId(long itemId) {
    this.itemId = itemId;
  }

  public void setLargeIcon(Bitmap largeIcon) {
    this.largeIcon = largeIcon;
  }

  public void setLocalOnly(boolean localOnly) {
    this.localOnly = localOnly;
  }

  /**
   * A null notification leaves the previous cache id, -1 by default, in place.
   */
  public void setCacheIdFrom(Tech149Notification notification) {
    if (notification == null) {
      return;
    }
    cacheId = notification.getCacheId();
  }

  public void setBadgeNumber(int badgeNumber) {
    this.badgeNumber = badgeNumber;
  }

  public void setStyle(NotificationCompat.Extender style) {
    this.style = style;
  }

  /**
   * Assembles the builder and posts it; the setters and actions must be called before this,
   * because the builder is built and sent here.
   */
  public void show(Context context, String title, String message) {
    builder.setAutoCancel(true);
    builder.setContentTitle(!Utility.isEmpty(title) ? title : "");
    builder.setContentText(!Utility.isEmpty(message) ? message : "");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // White icon tinted with the theme color on Lollipop and later
      builder.setSmallIcon(R.drawable.notification_icon_white_24);
      builder.setColor(ThemeColors.lightColor);
    } else {
      builder.setSmallIcon(R.drawable.notification_icon_24);
      // Before Lollipop, a notification without a large icon gets the cached default: the app icon
      // drawn over the primary theme color.
      if (largeIcon == null) {
        Bitmap dummy;
        Paint paint;
        Canvas canvas;
        Resources resources = context.getResources();
        if (defaultLargeBitmap == null) {
          dummy = BitmapFactory.decodeResource(resources, R.drawable.auth_icon_96, null);
          defaultLargeBitmap = Bitmap.createBitmap(dummy.getWidth(), dummy.getHeight(), Bitmap.Config.ARGB_8888);
          paint = new Paint(Paint.FILTER_BITMAP_FLAG);
          canvas = new Canvas(defaultLargeBitmap);
          canvas.drawColor(DesignTheme.getPrimaryColor());
          canvas.drawBitmap(dummy, 0, 0, paint);
          DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "produced sDefaultLargeBitmap size=" + dummy.getWidth());
        }
        largeIcon = defaultLargeBitmap;
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      if (localOnly) {
        builder.setLocalOnly(true);
      }
    }
    if (largeIcon != null) {
      int width;
      int height;
      int defaultLargeIconDimen = getLargeIconSize(context);
      width = largeIcon.getWidth();
      height = largeIcon.getHeight();
      // Only icons larger than the target are scaled: at a size of 80, a 96×96 icon becomes 80×80,
      // while a 64×64 icon is used as it is.
      Bitmap scaledIcon = width <= defaultLargeIconDimen && height <= defaultLargeIconDimen ? largeIcon : Utility.scaleBitmap(largeIcon, defaultLargeIconDimen, defaultLargeIconDimen);
      builder.setLargeIcon(scaledIcon);
    }
    // A style added here is applied first; the inbox and big text styles below replace it when
    // they apply.
    if (style != null) {
      builder.extend(style);
    }
    // Grouped children carry no number; only ungrouped notifications and the summary show the
    // badge count.
    if (badgeNumber > 0 && (groupKey == null || inboxMode)) {
      builder.setNumber(badgeNumber);
    }

    // Ticker text from title and message
    StringBuilder ticker = new StringBuilder();
    if (!Utility.isEmpty(title)) {
      ticker.append(title);
      ticker.append(" ");
    }
    ticker.append((!Utility.isEmpty(message)) ? message : "");
    builder.setTicker(ticker.toString());

    // A content intent is attached only after setIntent or setAction; otherwise tapping the
    // notification does nothing apart from auto-cancel.
    if (intent != null || action != null) {
      PendingIntent contentPendingIntent = buildContentIntent(context);
      builder.setContentIntent(contentPendingIntent);
    }
    if (groupKey != null) {
      builder.setGroup(groupKey);
      // The group alert behavior is 1, and only the inbox summary is marked as the group summary;
      // its lines, title and summary text come from the inbox data.
      builder.setGroupAlertBehavior(1);
      builder.setGroupSummary(inboxMode);
      if (inboxMode) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        inboxStyle.setSummaryText(message);
        if (inboxLines != null) {
          for (String line : inboxLines) {
            inboxStyle.addLine(line);
          }
        }
        builder.setStyle(inboxStyle);
      }
    }

    // Big text is applied last, so it replaces an inbox style when both are set.
    if (bigTextMode) {
      NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
      bigTextStyle.bigText(message);
      builder.setStyle(bigTextStyle);
    }

    // Before O, vibration and sound are set per notification, and grouped children skip them so
    // that only the summary or ungrouped notifications alert.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && (groupKey == null || inboxMode)) {
      // Legacy notification
      int alertType = getAlertType(context);
      if (Utility.hasFlag(alertType, PREF_NOTIFICATION_ALERT_TYPE_FLAG_VIBRATE)) {
        builder.setVibrate(new long[]{0, 500});
      }
      if (Utility.hasFlag(alertType, PREF_NOTIFICATION_ALERT_TYPE_FLAG_SOUND)) {
        boolean soundPlayed = false;
        // The app's own player is used only for the event channel and only when a volume
        // preference has been stored; in every other case the builder plays the chosen ringtone.
        if (Tech149Profile.contains(context, PREF_KEY_NOTIFICATION_ALERT_VOLUME)) {
          // Event sounds are played here at the configured volume
          if (getChannelCode() == CHANNEL_ID_EVENT) {
            soundPlayed = playNotificationSound(context);
          }
        }
        if (!soundPlayed) {
          // Let the notification play the selected sound
          builder.setSound(getRingtoneUri(context));
        }
      }
    }
    // Exceptions from posting are only logged, so a failed post leaves no trace for the caller.
    try {
      notificationManager.notify(getCurrentNotificationId(context), builder.build());
    } catch (Exception ex) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "show: EXCEPTION e=" + ex);
    }
  }

  /**
   * Reads the show-status preference into showStatus; when it is off, nothing is posted, and
   * updateText and cancel on this instance stay no-ops.
   */
  public void showSyncProgress(Context context) {
    showStatus = Tech149Profile.getBoolean(context, PREF_KEY_NOTIFICATION_SHOW_STATUS, true);
    if (!showStatus) {
      return;
    }
    Resources resources = context.getResources();
    CharSequence title = resources.getString(R.string.calSync_notifyHeader);
    CharSequence message = resources.getString(R.string.calSync_notifyStep0);
    builder.setContentTitle(title);
    builder.setContentText(message);
    builder.setSmallIcon(R.drawable.notification_icon_refresh_24);
    builder.setOngoing(true);
    builder.setProgress(0, 0, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
      builder.setLocalOnly(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setColor(DesignTheme.getPrimaryColor());
    }
    // Always posted under the channel code, whatever the grouping setting, so updateText and
    // cancel reach the same notification.
    notificationManager.notify(getChannelCode(), builder.build());
  }

  /**
   * Re-posts the same builder with the new text; an empty message is ignored and keeps the
   * previous text.
   */
  public void updateText(String message) {
    if (!showStatus) {
      return;
    }
    if (Utility.isEmpty(message)) {
      return;
    }
    builder.setContentText(message);
    notificationManager.notify(getChannelCode(), builder.build());
  }

  public void enableBigText() {
    bigTextMode = true;
  }

  /**
   * Removes the progress notification only if showSyncProgress actually posted it.
   */
  public void cancel() {
    if (!showStatus) {
      return;
    }
    notificationManager.cancel(getChannelCode());
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "onCompletion restoring streamVolume=" + savedVolume);
    try {
      if (audioManager != null && savedVolume != -1) {
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, 0);
      }
      mediaPlayer.stop();
      mediaPlayer.release();
      // Quit the Looper of the player thread started in playNotificationSound().
      if (looper != null) {
        looper.quit();
      }
    } catch (Exception ex) {
      DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "StatusBarNotification", "Fuck (onCompletion) EXCEPTION e=" + ex);
    }
  }

  /**
   * Gives -1 until a clip has been prepared.
   */
  public int getMediaDuration() {
    return mediaDuration;
  }

  /**
   * Can be passed straight to setSystemVolume, which ignores the unset value -1.
   */
  public int getSavedVolume() {
    return savedVolume;
  }

}
