/*
 * Shows a calendar's webcal subscription link and its last-access status, and lets the user email
 * the link or revoke it. Each onResume subscribes to the title-bar back event and, unless the link
 * was revoked, starts a background "webcal_geturl" request. That task writes the link, access
 * timestamp and IP into this fragment's fields, and onPostExecute redraws the views only on
 * success. Revoking runs the same task with "webcal_revoke", which clears those fields and sets
 * isRevoked. setCalendar must supply a calendar before resume, otherwise startExport does nothing;
 * all state is saved to and restored from the instance bundle.
 */
package com.oblavia.android.apps.live;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.CalendarIntents;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.Locale;

import org.json.JSONObject;

public class CalendarExportFragment extends ScreenFragment {

    private MainActivity mainActivity;
    private Subscription eventListener;

    private TextView linkView;
    private TextView statusView;
    private ImageView revokeIcon;
    private ImageView emailIcon;

    /**
     * At most one request runs at a time: startExport refuses to start another while this one is
     * still running.
     */
    private CalendarExportTask exportTask;
    private String currentLink = null;
    /**
     * Seconds since the epoch (updateViews multiplies by 1000); -1 means no access is known.
     */
    private long lastAccess = -1;
    private String lastAccessIp = null;
    /**
     * Once true, onResume stops fetching the link; the flag survives state saves, so a recreated
     * screen still shows the revoked text.
     */
    private boolean isRevoked = false;
    private Tech149Calendar calendar = null;

    /**
     * Runs one request for calendarId off the main thread and stores its result directly in the
     * enclosing fragment's fields; views are refreshed only in onPostExecute.
     */
    private class CalendarExportTask extends AsyncTask<Void, Void, Boolean> {
        final String request;
        final long calendarId;

        public CalendarExportTask(String request, long calendarId) {
            this.request = request;
            this.calendarId = calendarId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            ContentValues values = new ContentValues();
            values.put("request", request);
            values.put("cal_id", calendarId);
            HttpGraphResponse2 response = HttpGraphClient.executeSync(new HttpGraphRequest(118, values));

            // An invalid response returns FALSE before any field is touched, so the screen keeps
            // showing its previous state.
            if (!HttpGraphResponse2.isValid(response, 118, true)) {
                return Boolean.FALSE;
            }
            if (Utility.stringEquals(request, "webcal_geturl")) {

                JSONObject json = response.getData();
                if (json == null) {
                    return Boolean.FALSE;
                }

                currentLink = JsonUtils.getString(json, "wcs_link");
                // A missing timestamp becomes -1, which updateViews shows as "not available"
                // instead of formatting a date.
                lastAccess = JsonUtils.getLong(json, "lastaccess_timestamp", -1);
                lastAccessIp = JsonUtils.getString(json, "lastaccess_ip");
            }
            else if (Utility.stringEquals(request, "webcal_revoke")) {

                // Clearing currentLink makes hasLink false in updateViews, and isRevoked then
                // selects the revoked text over the retrieving text.
                isRevoked = true;
                currentLink = null;
                lastAccess = -1;
                lastAccessIp = null;
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // A cancelled AsyncTask never reaches onPostExecute, so views are redrawn only by
            // tasks that finished and succeeded.
            if (success == null || success.booleanValue() == false) {
                return;
            }
            updateViews();
        }
    }

    /**
     * Starts a request only when there is a request name, a calendar, and no task already running;
     * any other case returns silently.
     */
    private void startExport(String request) {

        if (Utility.isEmpty(request) || calendar == null) {
            return;
        }
        if (Utility.isTaskRunning(exportTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarExportFragment", "CalendarExportAsyncTask did not execute, pending.");
            return;
        }
        long calendarId;
        try {
            // The external id is a string; a null or non-numeric value throws here and the request
            // is dropped without notice.
            calendarId = Long.valueOf(calendar.getExternalId());
        }
        catch (Exception ignore) {
            return;
        }
        exportTask = new CalendarExportTask(request, calendarId);
        // Uses the shared thread pool instead of AsyncTask's default serial executor.
        exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void handleClick(View view) {

        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.calendar_exportEMailLinkLayout:
                sendEmail();
                break;

            case R.id.calendar_exportRevokeLayout:
                revokeLink();
                break;

            default:
                break;
        }
    }

    /**
     * Fills a language-specific plain-text asset with the calendar name and link, then opens an
     * email composer. It returns early if there is no calendar, no link yet, or the asset cannot
     * be read. Example: with app language "de" the asset is export_webcal_de.plain; with any other
     * language it is export_webcal_en.plain.
     */
    private void sendEmail() {

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarExportFragment", "onSendEMail");

        if (calendar == null) {
            return;
        }
        if (Utility.isEmpty(currentLink)) {
            return;
        }
        String emailSubject = getResources().getString(R.string.calendar_exportEMailLinkSubject);
        String emailAssetName;
        boolean isDe = AppConfig.isLanguage("de");

        if (isDe) {
            emailAssetName = String.format(Locale.US, "export_webcal_%s.plain", "de");
        }
        else {
            emailAssetName = String.format(Locale.US, "export_webcal_%s.plain", "en");
        }
        String emailTemplate = Utility.readAssetFile(mainActivity, emailAssetName);
        if (emailTemplate == null) {
            return;
        }
        // String.replace substitutes every occurrence of the placeholder, not only the first.
        String emailText = emailTemplate.replace("__TAG_CALNAME__", calendar.getCalName());
        emailText = emailText.replace("__TAG_KEY__", currentLink);

        CalendarIntents.composeEmail(mainActivity, null, emailSubject, emailText, null);
    }

    private void revokeLink() {
        startExport("webcal_revoke");
    }

    private void bindClickListener(View view) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick(view);
            }
        });
    }

    /**
     * Draws one of three states: a link with access info, revoked, or still retrieving. The last
     * also covers a fetch that failed.
     */
    private void updateViews() {

        boolean hasLink = !Utility.isEmpty(currentLink);
        Resources res = getResources();

        // Both action icons take the theme colour only while a link exists; otherwise they are
        // tinted with the disabled colour.
        revokeIcon.setColorFilter(hasLink ? getColorScheme() : ThemeColors.disabledColor);
        emailIcon.setColorFilter(hasLink ? getColorScheme() : ThemeColors.disabledColor);

        if (hasLink) {
            linkView.setText(currentLink);
            if (lastAccess != -1) {

                String fmt = res.getString(R.string.calendar_exportLastAccessStatus);
                // A missing IP is shown as "unknown" so the format string always receives two
                // arguments.
                String ip = (Utility.isEmpty(lastAccessIp)) ? "unknown" : lastAccessIp;

                // Converts seconds to milliseconds, e.g. 60 becomes 60000.
                String dateTime = EventDateTimeText.formatDateAndTime(lastAccess * 1000, false);
                statusView.setText(String.format(Locale.US, fmt, dateTime, ip));
            }
            else {
                statusView.setText(res.getString(R.string.calendar_exportLastAccessStatusNA));
            }
        }
        else if (isRevoked) {
            linkView.setText(res.getString(R.string.calendar_exportLinkRevoked));
            statusView.setText(res.getString(R.string.calendar_exportLastAccessStatusNA));
        }
        else {
            linkView.setText(res.getString(R.string.calendar_exportLinkRetrieving));
            statusView.setText(res.getString(R.string.calendar_exportLastAccessStatusNA));
        }
    }

    /**
     * Only stores the calendar; the fetch starts on the next onResume.
     */
    public void setCalendar(Tech149Calendar cal) {
        calendar = cal;
    }

// ----------
// ScreenFragment
// ----------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        mainActivity.setTitleCenterResource(R.string.titlebar_Calendars);
        mainActivity.setTitleBarRightButtons(-1);
        mainActivity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restores what onSaveInstanceState wrote; keys that were skipped there because their
        // values were null read back as null here.
        if (savedInstanceState != null) {
            currentLink = savedInstanceState.getString("calendarExportFragment_currentLink");
            lastAccess = savedInstanceState.getLong("calendarExportFragment_lastAccess", -1);
            lastAccessIp = savedInstanceState.getString("calendarExportFragment_lastAccessIp");
            calendar = savedInstanceState.getParcelable("calendarExportFragment_currentCal");
            isRevoked = savedInstanceState.getBoolean("calendarExportFragment_isRevoked", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarExportFragment", "onCreateView");
        // Set here because onActivityCreated, which runs after onCreateView, uses it for the title
        // bar.
        mainActivity = (MainActivity) this.getActivity();

        View view = inflater.inflate(R.layout.fragment_calendar_export, container, false);
        linkView = (TextView) view.findViewById(R.id.calendar_exportLink);
        statusView = (TextView) view.findViewById(R.id.calendar_exportLastAccessStatus);
        revokeIcon = (ImageView) view.findViewById(R.id.calendar_exportRevokeIcon);
        emailIcon = (ImageView) view.findViewById(R.id.calendar_exportEMailLinkIcon);
        TextView headerView = (TextView) view.findViewById(R.id.calendar_exportImportHints);
        LinearLayout revokeLayout = (LinearLayout) view.findViewById(R.id.calendar_exportRevokeLayout);
        LinearLayout emailLayout = (LinearLayout) view.findViewById(R.id.calendar_exportEMailLinkLayout);

        // Makes the link text selectable so the user can copy it.
        linkView.setTextIsSelectable(true);

        // Both layouts share handleClick, which dispatches on the clicked view's id.
        bindClickListener(revokeLayout);
        bindClickListener(emailLayout);

        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                HelpDialogFragment dialog;
                String url = "https://graph.example/helpcontent.php?request=calExport&language=%s";
                dialog = HelpDialogFragment.newInstance(getResources().getString(R.string.calendar_exportHeader), url);
                dialog.setRatios(0.9, 0.8);
                dialog.show(getActivity().getSupportFragmentManager(), "helpDialog");
            }
        });

        // EventBus subscription (for back button)
        eventListener = new Subscription("CalendarExportFragment", "event_titleBarLeft");
        // Back presses in the title bar leave this screen through the activity.
        eventListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String event, Bundle bundle) {
                mainActivity.finishOrReturnHome();
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        // Unsubscribing here pairs with the subscribe call in onResume, so the listener is active
        // only while the screen is resumed.
        super.onPause();
        // remove EventBus subscriptions
        EventBus.unsubscribe(eventListener);
    }

    @Override
    public void onResume() {

        super.onResume();

        // activate EventBus subscriptions
        EventBus.subscribe(eventListener);
        // A revoked link is not fetched again; updateViews draws the current state right away, and
        // a successful task redraws it later.
        if (!isRevoked) {
            startExport("webcal_geturl");
        }
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Null fields are skipped; on restore their keys are missing and read back as null, which
        // matches the unsaved value.
        if (calendar != null) {
            savedInstanceState.putParcelable("calendarExportFragment_currentCal", calendar);
        }
        if (currentLink != null) {
            savedInstanceState.putString("calendarExportFragment_currentLink", currentLink);
        }
        if (lastAccessIp != null) {
            savedInstanceState.putString("calendarExportFragment_lastAccessIp", lastAccessIp);
        }
        savedInstanceState.putLong("calendarExportFragment_lastAccess", lastAccess);
        savedInstanceState.putBoolean("calendarExportFragment_isRevoked", isRevoked);
    }

    @Override
    public void onStop() {

        super.onStop();

        // cancel(false) does not interrupt a request already in progress, but it does stop
        // onPostExecute from updating views after the fragment has stopped.
        if (Utility.isTaskRunning(exportTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarExportFragment", "onStop: cancelling CalendarExportAsyncTask.");
            exportTask.cancel(false);
        }
    }

// ----------
// misc & housekeeping
// ----------

    @Override
    public String getScreenName() {
        return "CalendarExportFragment";
    }

}
