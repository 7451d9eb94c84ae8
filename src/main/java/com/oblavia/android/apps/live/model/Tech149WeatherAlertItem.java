/*
 * Holds one weather alert read from a JSON object: severity text is mapped to the constants 1 to
 * 4, and the headline, description, instruction and onset and expiry times are stored, with the
 * times given back in milliseconds.
 */
package com.oblavia.android.apps.live.model;

import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Utility;

import org.json.JSONObject;

public class Tech149WeatherAlertItem {

  public static final int SEVERITY_MINOR    = 1;
  public static final int SEVERITY_MODERATE = 2;
  public static final int SEVERITY_SEVERE   = 3;
  public static final int SEVERITY_EXTREME  = 4;

  private static final String SEVERITY_TEXT_MINOR = "Minor";
  private static final String SEVERITY_TEXT_MODERATE = "Moderate";
  private static final String SEVERITY_TEXT_SEVERE   = "Severe";
  private static final String SEVERITY_TEXT_EXTREME = "Extreme";

  private String mDwdId;
  public  String mDescription;
  public  String mInstruction;
  private String mAreaName;
  private int    mSeverity;
  public  long   mOnsetTimestamp;
  public  long   mExpiresTimestamp;
  public  String mHeadline;

  private static final String TAG = "Tech149WeatherAlertItem";

  /**
   * Severity starts as minor; the timestamps stay 0 until populateFromJson sets them.
   */
  public Tech149WeatherAlertItem(String dwdId) {

    mDwdId     = dwdId;
    mSeverity  = SEVERITY_MINOR;
    mHeadline  = null;
    mDescription = null;
    mInstruction = null;
    mAreaName = null;
  }

  public String getDescription() {

    return mDescription;
  }

  public String getDwdId() {

    return mDwdId;
  }

  /**
   * Keeps -1 as the "no expiry" value; otherwise converts seconds to milliseconds, e.g. 1,000
   * becomes 1,000,000.
   */
  public long getExpiresMillis() {

    return (mExpiresTimestamp == -1) ? -1 : (mExpiresTimestamp * 1000L);
  }

  public String getHeadline() {

    return mHeadline;
  }

  public String getInstruction() {

    return mInstruction;
  }

  public long getOnsetMillis() {

    return (mOnsetTimestamp == -1) ? -1 : (mOnsetTimestamp * 1000L);
  }

  public int getSeverity() {

    return mSeverity;
  }

  public void populateFromJson(JSONObject o) {

    if (o == null)
      return;

    // Parse severity

    String severity = JsonUtils.getString(o, "severity");

    // Severity text that is missing or matches none of the four values leaves the current
    // severity, minor by default, unchanged.
    if (Utility.stringEquals(severity, SEVERITY_TEXT_MINOR)) {

      mSeverity = SEVERITY_MINOR;

    } else if (Utility.stringEquals(severity, SEVERITY_TEXT_MODERATE)) {

      mSeverity = SEVERITY_MODERATE;

    } else if (Utility.stringEquals(severity, SEVERITY_TEXT_SEVERE)) {

      mSeverity = SEVERITY_SEVERE;

    } else if (Utility.stringEquals(severity, SEVERITY_TEXT_EXTREME)) {

      mSeverity = SEVERITY_EXTREME;
    }

    mHeadline      = JsonUtils.getString(o, "headline");
    mDescription   = JsonUtils.getString(o, "description");
    mInstruction   = JsonUtils.getString(o, "instruction");
    // -1 is passed as the default, so a missing time stays -1 and the getters return -1.
    mOnsetTimestamp   = JsonUtils.getLong(o, "onset_timestamp", -1);
    mExpiresTimestamp = JsonUtils.getLong(o, "expires_timestamp", -1);
  }
}
