/*
 * Shows a dialog asking the user to accept or decline a calendar share announced by a
 * notification. create reads the user and calendar from the notification and splits its second
 * text into colon-separated fields, of which the second gives the access level and the third the
 * share key. Either button starts SendConfirmTask, which sends the answer through CalendarSharing
 * and then publishes an "event_dialog" bundle, while the dialog dismisses at once. The task is
 * kept in a static field so one answer at a time is in flight across all instances, and the
 * notification fields survive recreation through the saved-instance bundle.
 */
package com.oblavia.android.apps.live;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.CalendarSharing;
import com.oblavia.android.apps.live.model.Tech149Notification;
import com.oblavia.android.apps.live.widget.BaseDialog;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.Locale;

public class CalendarShareConfirmDialogFragment extends BaseDialog {

    /**
     * Static and shared by every instance, so a second answer sent while the first is still
     * running is dropped.
     */
    private static SendConfirmTask saveTask = null;
    private boolean isSaving()
    {
        if (saveTask != null && saveTask.getStatus() != AsyncTask.Status.FINISHED)
            return true;
        return false;
    }

    private long notificationId = -1;

    private long targetUserId = -1;
    private String userIconUrl = null;
    private String userFullName = null;
    private String confirmText = null;

    private String shareKey = null;

    private NetworkImageView userIcon;
    private TextView userName;
    private TextView confirmTextView;

    /**
     * Returns null when the notification's second text is empty or has fewer than three fields; a
     * null notification yields a dialog with empty texts. E.g. "x:600:abc" gives the read-write
     * text and share key "abc"; the first field is not used.
     */
    public static CalendarShareConfirmDialogFragment create(Context c, Tech149Notification n)
    {
        CalendarShareConfirmDialogFragment s = new CalendarShareConfirmDialogFragment();
        s.setWidthRatio(0.9);

        if (n != null)
        {
            s.notificationId = n.getCacheId();
            s.targetUserId = n.getItemId();
            s.userIconUrl = n.getIconUrl();
            s.userFullName = n.getText1();

            String calName = n.getTitle();

            String text2 = n.getText2();
            if (Utility.isEmpty(text2))
                return null;

            // fields are separated by colons that are not escaped with a backslash
            String textList[] = text2.split("(?<!\\\\):");
            if (textList.length < 3)
                return null;

            int accessLevel = Integer.valueOf(textList[1]);
            Resources r = c.getResources();
            // Only level 600 uses the read-write wording; any other number uses the read-only
            // wording.
            int resId = (accessLevel == 600) ? R.string.calendar_shareConfirmTextReadWrite : R.string.calendar_shareConfirmTextRead;
            // The calendar name fills the resource's format placeholder, formatted with US locale
            // rules.
            s.confirmText = String.format(Locale.US, r.getString(resId), calName);
            s.shareKey = textList[2];
        }

        return s;
    }

    /**
     * Skips the request if a previous send has not finished, so the answer is sent at most once at
     * a time.
     */
    private void sendConfirm(boolean confirm)
    {
        if (isSaving())
        {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarShareConfirmDialogFragment", "sendConfirm did not execute, pending. doConfirm=" + confirm);
            return;
        }

        // The application context outlives this dialog, which is dismissed right after the task
        // starts; the activity is the fallback.
        Context c = getActivity().getApplicationContext();
        if (c == null) c = getActivity();
        saveTask = new SendConfirmTask(confirm);
        saveTask.execute(c);
    }

    /**
     * Shows the network icon when a URL is present, otherwise the default user icon on the accent
     * color; missing texts become empty strings.
     */
    private void bindUserViews()
    {
        if (!Utility.isEmpty(userIconUrl)) {
            Utility.clearViewBackground(userIcon);
            userIcon.setNetworkImageTarget(new NetworkImageTarget(userIconUrl));
        }
        else {
            Utility.setViewBackgroundColor(userIcon, getAccentColor());
            userIcon.setResourceImageTarget(R.drawable.user_96);
        }

        userName.setText(userFullName == null ? "" : userFullName);
        confirmTextView.setText(confirmText == null ? "" : confirmText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // getLong without a default gives 0 when the key is absent; the string keys come back
            // null, matching the conditional writes in onSaveInstanceState.
            notificationId = savedInstanceState.getLong("CalendarShareConfirmDialogFragment_notificationId");

            targetUserId = savedInstanceState.getLong("CalendarShareConfirmDialogFragment_targetUserId");
            userIconUrl = savedInstanceState.getString("CalendarShareConfirmDialogFragment_userIconUrl");
            userFullName = savedInstanceState.getString("CalendarShareConfirmDialogFragment_userFullName");
            confirmText = savedInstanceState.getString("CalendarShareConfirmDialogFragment_confirmText");

            shareKey = savedInstanceState.getString("CalendarShareConfirmDialogFragment_shareKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarShareConfirmDialogFragment", "onCreateView");

        View root = inflater.inflate(R.layout.dialog_cal_shareconfirm, container, false);

        bindRootLayout(root);

        userIcon = (NetworkImageView)root.findViewById(R.id.shareConfirm_userIcon);
        userName = (TextView)root.findViewById(R.id.shareConfirm_userName);
        confirmTextView = (TextView)root.findViewById(R.id.shareConfirm_text);

        Button confirm = (Button)root.findViewById(R.id.shareConfirm_confirm);
        Button deny = (Button)root.findViewById(R.id.shareConfirm_deny);

        confirm.setBackgroundResource(getButtonBackground());
        deny.setBackgroundResource(getButtonBackground());

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send starts before dismissing, and the task reads the fragment's fields when
                // it runs.
                sendConfirm(true);
                CalendarShareConfirmDialogFragment.this.dismiss();
            }
        });

        deny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendConfirm(false);
                CalendarShareConfirmDialogFragment.this.dismiss();
            }
        });

        bindUserViews();

        return root;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putLong("CalendarShareConfirmDialogFragment_notificationId", notificationId);

        outState.putLong("CalendarShareConfirmDialogFragment_targetUserId", targetUserId);

        // Null strings are skipped, and they read back as null in onCreate.
        if (userIconUrl != null)
            outState.putString("CalendarShareConfirmDialogFragment_userIconUrl", userIconUrl);
        if (userFullName != null)
            outState.putString("CalendarShareConfirmDialogFragment_userFullName", userFullName);
        if (confirmText != null)
            outState.putString("CalendarShareConfirmDialogFragment_confirmText", confirmText);

        if (shareKey != null)
            outState.putString("CalendarShareConfirmDialogFragment_shareKey", shareKey);
    }

    /**
     * Runs one answer per execution; notification id, share key and target user are read from the
     * fragment's fields when it runs.
     */
    private class SendConfirmTask extends AsyncTask<Context, Void, Void> {

        private final boolean confirmed;

        private SendConfirmTask(boolean confirmed)
        {
            this.confirmed = confirmed;
        }

        @Override
        protected Void doInBackground(Context... params)
        {
            Context c = params[0];

            // The send's outcome is not checked; the bundle below is published either way.
            CalendarSharing.sendShareConfirm(c, notificationId, shareKey, targetUserId, confirmed);

            // Notifies "event_dialog" listeners under the fixed picker id 2645, from the
            // background thread.
            Bundle b = new Bundle();
            b.putInt("Tech149ListPicker_fickerId", 2645);
            EventBus.publish("event_dialog", b);

            return null;
        }
    }
}
