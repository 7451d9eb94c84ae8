/*
 * Reads and flips two boolean profile settings, forecast weather and historical weather for
 * events, and shows a help dialog about them. Forecast is read with true as its fallback and
 * historical with false. Each toggle reads its value through the matching getter, stores the
 * inverse, then calls Tech149Instance.invalidatePaddedInstances.
 */
package com.oblavia.android.apps.live.calutil;

import android.content.Context;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.HelpDialogFragment;
import com.oblavia.android.apps.live.model.Tech149Instance;
import com.oblavia.android.apps.live.model.Tech149Profile;

public class EventWeatherUtil
{
    // Display a help message about controlling weather data.
    public static void showWeatherHelp(MainActivity activity, String helpTextHeader)
    {
        // With a null or empty header no dialog is shown.
        if (Utility.isNullOrEmpty(helpTextHeader))
            return;
        final HelpDialogFragment dialogFragment = HelpDialogFragment.newInstance(activity.getString(R.string.personalize_eventWeatherHelpHeader),
                helpTextHeader);
        dialogFragment.setRatios(0.9, 0.8);
        dialogFragment.show(activity.getSupportFragmentManager(), "helpDialog");
    }

    // Returns whether event forecast weather is enabled.
    public static boolean isWeatherForecastEnabled(Context context)
    {
        return Tech149Profile.getBoolean(context, "eventWeatherForecast", true);
    }

    // Returns whether event historical weather is enabled.
    public static boolean isWeatherHistoricalEnabled(Context context)
    {
        return Tech149Profile.getBoolean(context, "eventWeatherHistorical", false);
    }

    // Turn event forecast weather on/off.
    public static void toggleWeatherForecast(Context context)
    {
        // Reading through the getter means a toggle starts from the same fallback value the getter
        // reports when nothing is stored.
        boolean eventWeatherForecast = EventWeatherUtil.isWeatherForecastEnabled(context);
        boolean newEventWeatherForecast = !eventWeatherForecast;
        Tech149Profile.setBoolean(context, "eventWeatherForecast", newEventWeatherForecast);
        // Called only after the new value is stored, so invalidation follows the changed setting.
        Tech149Instance.invalidatePaddedInstances();
    }

    // Turn event historical weather on/off.
    public static void toggleWeatherHistorical(Context context)
    {
        boolean eventWeatherHistorical = EventWeatherUtil.isWeatherHistoricalEnabled(context);
        boolean newEventWeatherHistorical = !eventWeatherHistorical;
        Tech149Profile.setBoolean(context, "eventWeatherHistorical", newEventWeatherHistorical);
        Tech149Instance.invalidatePaddedInstances();
    }
}
