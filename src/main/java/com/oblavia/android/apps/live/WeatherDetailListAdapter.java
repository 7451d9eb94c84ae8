/*
 * Fills a list of forecast rows, either hourly or daily, from a Tech149Weather snapshot. setData
 * clears the adapter, sets the shared Calendar's time zone and the hemisphere, adds the matching
 * items and notifies the list. getView inflates a row once, caches its child views in a
 * ViewHolder, and then calls bindItem on every row. bindItem moves the same Calendar to each
 * item's time to build the weekday, date and hour labels. selectedKey, set through setSelectedKey,
 * picks which row gets the "today" highlight.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.graphics.Paint;
import android.location.Location;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.WeatherItem;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.weather.WeatherText;
import com.oblavia.android.apps.live.widget.MoonView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ListAdapter for the weather detail list (forecast items).
 */
public class WeatherDetailListAdapter extends ArrayAdapter<WeatherItem> {
    /**
     * Computed once in the constructor and only applied to newly inflated rows, so every row's
     * label column has the same width.
     */
    private int labelWidth;

    private final LayoutInflater inflater;
    /**
     * One Calendar is reused throughout: computeLabelWidth advances it, setData sets its time
     * zone, and bindItem overwrites its time for each row before reading fields.
     */
    private Calendar calendar;
    /**
     * Compared with each item's scope in bindItem to choose highlight colours; setData resets it
     * to null.
     */
    private String selectedKey = null;
    /**
     * Stays true until setData receives a location; a latitude of exactly 0 counts as southern.
     */
    private boolean northernHemisphere = true;

    WeatherDetailListAdapter(Context context) {
        super(context, R.layout.item_weatherforecast);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        calendar = Calendar.getInstance();
        // Must run after the calendar is created, because the measurement reads weekday and month
        // names from it.
        labelWidth = computeLabelWidth();
    }

    /**
     * Measures the widest weekday, month and hour label so all rows get the same label width.
     */
    private int computeLabelWidth() {
        Paint paint = new TextPaint();
        paint.setAntiAlias(true);
        // Text is measured at 14 units scaled by the screen density, for example 28px at density
        // 2.
        paint.setTextSize(AppConfig.getDensity() * 14f);
        // 33 slots hold 7 weekday names, 12 month names and 14 hour labels.
        String[] strings = new String[33];
        int i = 0, j;
        for (j = 0; j < 7; j++) {
            strings[i++] = calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                    Calendar.SHORT, Locale.getDefault());
            // Advancing the calendar leaves its time changed, which does not matter because
            // bindItem sets the time before each use.
            calendar.add(Calendar.DATE, 1);
        }
        for (j = 0; j < 12; j++) {
            strings[i++] = calendar.getDisplayName(Calendar.MONTH,
                    Calendar.SHORT, Locale.getDefault());
            calendar.add(Calendar.MONTH, 1);
        }
        // Produces "10:00" through "23:00", the two-digit hours, which are the widest hour labels.
        for (j = 0; j < 14; j++) {
            strings[i++] = (10 + j) + ":00";
        }
        float textWidth = 0;
        for (j = 0; j < strings.length; j++) {
            float m = paint.measureText(strings[j]);
            if (m > textWidth)
                textWidth = m;
        }
        // Adds 8 density-scaled units of padding; for example, a widest label of 60px at density 2
        // gives 76.
        return (int) (textWidth + (8 * AppConfig.getDensity()));
    }

    /**
     * Stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        LinearLayout labelLayout;
        TextView labelText1, labelText2, labelText3;
        ImageView headerIcon;
        TextView headerTemp, headerDetail1, headerDetail2;
        TextView forecastSummary, forecastInfo;
        MoonView moonPhase;
    }

    /**
     * Items that are neither daily nor hourly leave labels 2 and 3 empty and leave the moon view's
     * visibility as the recycled row had it.
     */
    private void bindItem(Context context, ViewHolder holder, WeatherItem item) {
        final long time = item.getTimeMillis();
        final String summary = item.getSummary();
        final String statusText = WeatherText.precipitationText(context, item);
        final String metaText = Utility.joinNonEmpty(WeatherText.windSpeedText(context, item), WeatherText.humidityText(context, item), " • ");

        // Marks the row whose scope equals selectedKey, which controls the label colours below.
        final boolean today = Utility.stringEquals(item.getScope(), selectedKey);
        calendar.setTimeInMillis(time);

        String labelText1 = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
        int left = holder.forecastSummary.getPaddingLeft();
        int right = holder.forecastSummary.getPaddingRight();
        int top = holder.forecastSummary.getPaddingTop();
        // Daily rows keep symmetric vertical padding; hourly rows get a fixed bottom padding of 4
        // raw pixels.
        int bottom = top;
        if (item.isHourly()) bottom = 4;
        holder.forecastSummary.setPadding(left, top, right, bottom);
        String labelText2 = null;
        String labelText3 = null;
        if (Utility.isEmpty(summary)) {
            holder.forecastSummary.setText("");
        } else
            holder.forecastSummary.setText(summary);
        String temp = null;
        String infoText = null;
        if (item.isDaily()) {
            infoText = WeatherText.sunriseSunsetText(context, item);
            temp = WeatherText.temperatureRange(context, item, 0);
            float moonPhaseValue = (float) item.getMoonPhase();
            holder.moonPhase.setVisibility(View.VISIBLE);
            holder.moonPhase.setPhase(moonPhaseValue, northernHemisphere);
            // Daily rows show the day of the month and the short month name under the weekday.
            labelText2 = String.valueOf(calendar.get(Calendar.DATE));
            labelText3 = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        } else if (item.isHourly()) {
            temp = WeatherText.temperatureText(item);
            holder.moonPhase.setVisibility(View.GONE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            String hourText;
            if (AppConfig.is24HourFormat()) {
                hourText = String.valueOf(hour);
                labelText3 = "";
            } else {
                // Converts to 12-hour form: hour 0 becomes 12 AM, 12 stays 12 PM, and 15 becomes 3
                // PM.
                hourText = String.valueOf(hour > 12 ? hour - 12 : (hour == 0 ? 12 : hour));
                labelText3 = hour >= 12 ? "PM" : "AM";
            }
            labelText2 = hourText + ":00";
            holder.forecastSummary.setPadding(left, top, right, bottom);
        }
        // Empty labels are set to "" explicitly, so recycled rows do not keep text from an earlier
        // item.
        if (Utility.isEmpty(labelText1))
            labelText1 = "";
        holder.labelText1.setText(labelText1);
        if (Utility.isEmpty(labelText2))
            labelText2 = "";
        holder.labelText2.setText(labelText2);
        if (Utility.isEmpty(labelText3))
            labelText3 = "";
        holder.labelText3.setText(labelText3);
        // In light mode the label background shows the highlight; in dark mode the background is
        // always the dark colour and only the text colour marks the selected row.
        if (!DesignTheme.isDarkMode()) {
            Utility.setViewBackgroundColor(holder.labelLayout, today ? DesignTheme.getGridViewTodayColor() : ThemeColors.lightLabelBackground);
            holder.labelText1.setTextColor(today ? ThemeColors.contrastTextColor : ThemeColors.textColor);
            holder.labelText2.setTextColor(today ? ThemeColors.contrastTextColor : ThemeColors.textColor);
            holder.labelText3.setTextColor(today ? ThemeColors.contrastTextColor : ThemeColors.textColor);
        } else {
            Utility.setViewBackgroundColor(holder.labelLayout, ThemeColors.darkLabelBackground);
            holder.labelText1.setTextColor(today ? ThemeColors.contrastTextColor : ThemeColors.darkTextColor);
            holder.labelText2.setTextColor(today ? ThemeColors.contrastTextColor : ThemeColors.darkTextColor);
            holder.labelText3.setTextColor(today ? ThemeColors.contrastTextColor : ThemeColors.darkTextColor);
        }
        // The icon bitmap is requested at size 60.
        holder.headerIcon.setImageBitmap(item.getIconBitmap(context, 60));
        if (Utility.isEmpty(temp))
            temp = "";
        holder.headerTemp.setText(temp);
        // Visibility is set in both branches because rows are recycled; a hidden view must become
        // visible again when the next item has text.
        if (!Utility.isEmpty(statusText)) {
            holder.headerDetail1.setVisibility(View.VISIBLE);
            holder.headerDetail1.setText(statusText);
        } else
            holder.headerDetail1.setVisibility(View.GONE);
        if (!Utility.isEmpty(metaText)) {
            holder.headerDetail2.setVisibility(View.VISIBLE);
            holder.headerDetail2.setText(metaText);
        } else
            holder.headerDetail2.setVisibility(View.GONE);
        if (!Utility.isEmpty(infoText)) {
            holder.forecastInfo.setVisibility(View.VISIBLE);
            holder.forecastInfo.setText(infoText);
        } else
            holder.forecastInfo.setVisibility(View.GONE);
    }

    /**
     * Linear scan over the current items; returns -1 when no item's scope matches the key.
     */
    int findPositionByKey(String key) {
        int count = getCount();
        for (int k = 0; k < count; k++) {
            WeatherItem item = getItem(k);
            if (item != null && Utility.stringEquals(item.getScope(), key))
                return k;
        }
        return -1;
    }

    public void setData(Tech149Weather data, Location location, int flags) {
        clear();
        // Clears the selection on every reload, so setSelectedKey has to be called after setData.
        selectedKey = null;
        if (data == null)
            return;
        String tzString = data.getTimeZone();
        // If the time zone lookup throws, the error is logged and the calendar keeps its previous
        // zone.
        try {
            if (!Utility.isEmpty(tzString)) {
                calendar.setTimeZone(TimeZone.getTimeZone(tzString));
            }
        } catch (Exception e) {
            com.oblavia.android.apps.live.framework.DebugLog.log(com.oblavia.android.apps.live.framework.DebugLog.LogCategory.LIFECYCLE, "WeatherDetailListAdapter", "setData tzString=" + tzString + " EXCEPTION e=" + e);
        }
        long ltime = System.currentTimeMillis();
        // When flag 2 is set, hourly items are shown; otherwise the daily list is built.
        if (Utility.hasFlag(flags, 2)) {
            if (!data.getHourlyItems().isEmpty())
                addAll(data.getHourlyItems());
            else {
                // fetch items manually
                for (int x = 1; x < 24; x++) {
                    WeatherItem item = data.getItemByKey("hourly_" + x);
                    if (item != null && item.getTimeMillis() > ltime)
                        add(item);
                }
            }
        } else {
            // Takes the keys daily_0 through daily_6 and keeps entries whose time is later than
            // 86,400,000 ms (one day) before now, so today's entry still appears.
            for (int x = 0; x < 7; x++) {
                WeatherItem item = data.getItemByKey("daily_" + x);
                if (item != null && item.getTimeMillis() > ltime - (24 * 60 * 60 * 1000))
                    add(item);
            }
        }
        // A null location leaves the hemisphere from the previous call, or the default true.
        if (location != null) {
            northernHemisphere = location.getLatitude() > 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so rows already shown keep their old highlight until
     * they are rebound.
     */
    void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent0) {
        ViewHolder holder;
        View view = convertView;
        // Row setup happens only for new views: fixing the label width, looking up child views and
        // applying the dark theme.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_weatherforecast, parent0, false);
            holder.labelLayout = (LinearLayout) view.findViewById(R.id.weather_label);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.labelLayout.getLayoutParams();
            // The shared label width is applied only when the label layout already has
            // LinearLayout params.
            if (params != null) {
                params.width = labelWidth;
                holder.labelLayout.setLayoutParams(params);
            }
            holder.labelText1 = (TextView) view.findViewById(R.id.weather_labelText1); // weekday
            holder.labelText2 = (TextView) view.findViewById(R.id.weather_labelText2);
            holder.labelText3 = (TextView) view.findViewById(R.id.weather_labelText3);
            holder.headerIcon = (ImageView) view.findViewById(R.id.header_icon);
            holder.headerTemp = (TextView) view.findViewById(R.id.header_temp);
            holder.headerDetail1 = (TextView) view.findViewById(R.id.header_detail1);
            holder.headerDetail2 = (TextView) view.findViewById(R.id.header_detail2);
            holder.forecastSummary = (TextView) view.findViewById(R.id.weather_forecastSummary);
            holder.forecastInfo = (TextView) view.findViewById(R.id.weather_forecastInfo1);
            holder.moonPhase = (MoonView) view.findViewById(R.id.weather_moonPhase);
            // The theme and icon tint are applied at inflation only, so a reused row keeps the
            // styling it was created with.
            DesignTheme.applyDarkThemeToView(view);
            if (DesignTheme.isDarkMode()) {
                holder.headerIcon.setColorFilter(ThemeColors.darkIconTint);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        WeatherItem item = getItem(position);
        // A null item leaves the recycled row showing whatever it was last bound to.
        if (item != null)
            bindItem(getContext(), holder, item);
        return view;
    }
}
