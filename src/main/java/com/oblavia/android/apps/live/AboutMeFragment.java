/*
 * Shows the signed-in user's account screen: a list of accounts driven by AccountListAdapter, plus
 * dialogs for birthday, name, password, account reconnect and photo. The adapter is given this
 * fragment, and the package-private show methods open the dialogs. Dialogs and sign-in flows
 * report back through EventBus topics. onDialogResult dispatches on the picker id each dialog was
 * given: 268 birthday, 269 reconnect, 270 Google sign-in, 271 name, and 272 to 274 other account
 * kinds. A picked photo is scaled to a 336-pixel square and uploaded by a background task that
 * announces completion with task id 402. The spinner shows while that upload or a pending
 * MicrosoftAzureManager request runs.
 */
package com.oblavia.android.apps.live;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.HttpGraphClient;
import com.oblavia.android.apps.live.framework.HttpGraphRequest;
import com.oblavia.android.apps.live.framework.HttpGraphResponse2;
import com.oblavia.android.apps.live.framework.JsonUtils;
import com.oblavia.android.apps.live.framework.NetworkMonitor;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.GoogleAccountSync;
import com.oblavia.android.apps.live.integration.MicrosoftAzureManager;
import com.oblavia.android.apps.live.widget.DatePickerDialog2;
import com.oblavia.android.apps.live.widget.ScreenFragment;

import java.util.Calendar;

import org.json.JSONObject;

public class AboutMeFragment extends ScreenFragment {

    private MainActivity activity;

    /**
     * Being static, this reference outlives any one fragment instance, so a recreated fragment's
     * onResume still sees a running upload and shows the spinner.
     */
    private static ImageUploadTask uploadTask;

    private ListView listView;
    private AccountListAdapter adapter;
    private LinearLayout spinningWheel;

    private Subscription titleBarListener;
    private Subscription asyncTaskListener;
    private Subscription dialogListener;
    private Subscription googleEventListener;

    /**
     * Only status 1 forwards the bundle to the adapter; a null bundle, a missing status (read as
     * -1) or a null adapter is ignored.
     */
    private void onGoogleEvent(Bundle datas) {
        if (datas == null) {
            return;
        }
        int status = datas.getInt("GoogleOAuth_status", -1);
        if ((adapter != null) && (status == 1)) {
            adapter.onGoogleAccountsChanged(datas);
        }
    }

    /**
     * A null bundle or no active session drops the result for every picker id, including branches
     * that never use the session.
     */
    private void onDialogResult(Bundle datas) {
        if (datas == null) {
            return;
        }
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }

        int pickerId = datas.getInt("Tech149ListPicker_fickerId", -1);
        long timeVal = datas.getLong("Tech149ListPicker_itemId", -1);

        // The picked date is converted with BirthdayUtil.getUTCMillis, stored through
        // session.setUserId, and then the list and the user's own birthday event are refreshed; -1
        // means no value came with the result.
        if ((pickerId == 268) && (timeVal != -1)) {
            long utcMillis = BirthdayUtil.getUTCMillis(timeVal);
            session.setUserId(activity, utcMillis);
            adapter.reload();
            BirthdayUtil.updateOwnBirthdayEvent(activity);
        } else if (pickerId == 269) {
            String typeName = datas.getString("AccountReConnectDialogFragment_accountType");
            String accountName = datas.getString("AccountReConnectDialogFragment_userName");
            String userId = datas.getString("AccountReConnectDialogFragment_userId");
            // Both account type and user name are required; userId may be null and is passed on as
            // is.
            if (Utility.isEmpty(typeName) || Utility.isEmpty(accountName)) {
                return;
            }
            adapter.requestAccountConnect(typeName, accountName, userId);
        } else if (pickerId == 270) {
            String accountName = datas.getString("Tech149ListPicker_itemPayload");
            // The chosen Google account name arrives as the item payload; an empty one starts
            // nothing and logs nothing.
            if (!Utility.isEmpty(accountName)) {
                GoogleAccountSync.startSignIn(this, accountName);
                activity.logItemEvent(
                        "AboutMeFragment",
                        "user",
                        "tech149_request",
                        "google_calendar");
            }
        } else if (pickerId == 272) {
            if (adapter != null) {
                adapter.onTelekomAccountsChanged(datas);
            }
        } else if (pickerId == 274) {
            // The spinner is hidden for every 274 result, whatever the action; requestAction 0
            // also shows the account-added help.
            spinningWheel.setVisibility(View.GONE);
            int requestAction = datas.getInt("MicrosoftAzure_requestAction", -1);
            if (requestAction == 0) {
                MicrosoftAzureManager.showAccountAddedHelp(activity);
            }
            if (adapter != null) {
                adapter.onMicrosoftAccountsChanged();
            }
        } else if (pickerId == 273) {
            if (adapter != null) {
                adapter.onMessengerAccountsChanged();
            }
        } else if (pickerId == 271) {
            adapter.reload();
        }
    }

    void showBirthdayPicker() {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        long curTimeUTC = session.getBirthdayLocalMillis();
        // Sentinel value: open the picker at the current date instead.
        if (curTimeUTC == -5711731200000L) {
            Calendar cal = Calendar.getInstance();
            curTimeUTC = cal.getTimeInMillis();
        }
        DatePickerDialog2 pickerDlg = DatePickerDialog2.newInstance(curTimeUTC);
        // 268 routes the chosen date to the matching branch in onDialogResult.
        pickerDlg.setPickerId(268);
        pickerDlg.show(activity.getSupportFragmentManager(), "setBirthdayDate");
    }

    void onAddPhoto() {
        // Only one upload at a time: while the static task runs, the user gets a pending message
        // instead of the image picker.
        if (Utility.isTaskRunning(uploadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AboutMeFragment", "onAddPhoto did not execute, pending.");
            Utility.showMessageFromResource(
                    activity,
                    R.string.aboutMe_photo_uploadPending);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 232 is matched in onActivityResult, which decodes and uploads the picked
        // image.
        startActivityForResult(intent, 232);
    }

    void showChangeName() {
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }
        ChangeNameDialogFragment dlg = ChangeNameDialogFragment.newInstance(
                session.getUserFirstName(),
                session.getUserPhone());
        // 271 makes onDialogResult reload the list once the name dialog reports back.
        dlg.setPickerId(271);
        dlg.show(activity.getSupportFragmentManager(), "changeName");
    }

    void showChangePassword() {
        ChangePasswordDialogFragment dlg = ChangePasswordDialogFragment.newInstance();
        dlg.show(activity.getSupportFragmentManager(), "changePassword");
    }

    void showReconnectAccount(AccountListAdapter.AccountEntry entry) {
        AccountReconnectDialog dlg = AccountReconnectDialog.newInstance(entry.accountType);
        // 269 routes the result to requestAccountConnect, with the entry's key passed as the user
        // id.
        dlg.setPickerId(269);
        dlg.setUserName(entry.userName);
        dlg.setUserId(entry.key);
        dlg.show(activity.getSupportFragmentManager(), "reconnectAccount");
    }

    void scrollToPosition(final int position) {
        if ((listView != null) && (adapter != null)) {
            // The scroll runs later from the list's message queue, so the position is checked
            // against the adapter count at that moment; out-of-range positions, including negative
            // ones, are ignored.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if ((position >= 0) && (position < adapter.getCount())) {
                        listView.smoothScrollToPosition(position);
                    }
                }
            });
        }
    }

    void showAccountConnect(String accountName, String accountType, int personalize) {
        FragmentManager fm = activity.getSupportFragmentManager();
        AccountConnectDialogFragment ucd = AccountConnectDialogFragment.newInstance(
                accountName, accountType, personalize);
        ucd.show(fm, "accountConnect_dialog");
    }

    void showSpinner() {
        if (spinningWheel != null) {
            spinningWheel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Relies on activity, listView and spinningWheel set in onCreateView; the title-bar
        // subscription made here only becomes active in onResume.
        super.onActivityCreated(savedInstanceState);

        activity.setTitleCenterResource(R.string.titlebar_AboutMe);
        activity.setTitleBarRightButtons(-1);
        activity.setTitleBarLeftButton(R.drawable.titlebar_button_back_48);

        titleBarListener = new Subscription("AboutMeFragment", "event_titleBarLeft");
        titleBarListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String tag, Bundle datas) {
                activity.finishOrReturnHome();
            }
        });

        adapter = new AccountListAdapter(activity, this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 232) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // The image is decoded at 336 and then resized to a 336 by 336 square before upload.
            int iconSize = 336;
            Bitmap bmp = Utility.getBitmapFromIntent(activity, data, iconSize);
            if (bmp == null) {
                return;
            }
            // The connection is checked only after a usable bitmap exists, so a failed pick shows
            // no message; with no connection nothing is uploaded.
            if (!NetworkMonitor.isConnected2()) {
                Utility.showMessageFromResource(activity, R.string.aboutMe_photo_noConnection);
                return;
            }
            bmp = Utility.resizeBitmapSquare(bmp, iconSize);
            uploadImageAsync(bmp);
            return;
        }
        if (requestCode == 236) {
            // The pending account name is read before the result is processed, for use in the
            // connect dialog or the failure message.
            String accountName = GoogleAccountSync.getPendingAccountName();
            int status = GoogleAccountSync.processSignInIntent(activity, data);
            String trackAction;
            // Status 0 opens the connect dialog for a "com.google" account, 12501 is only logged
            // as cancelled with no message, and any other status shows a failure message; each
            // outcome is logged.
            if (status == 0) {
                showAccountConnect(accountName, "com.google", 0);
                trackAction = "tech149_connect";
            } else if (status == 12501) {
                trackAction = "tech149_cancelled";
            } else {
                Utility.showMessage(
                        activity,
                        getString(R.string.aboutMe_accountAddGoogleIntentFailed, accountName));
                trackAction = "tech149_failed";
            }
            activity.logItemEvent(
                    "AboutMeFragment",
                    "user",
                    trackAction,
                    "google_calendar");
        }
    }

    @Override
    public String getScreenName() {
        return "AboutMeFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AboutMeFragment", "onCreateView");
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_aboutme, container, false);

        spinningWheel = view.findViewById(R.id.register_spinningWheel);
        listView = (ListView) view.findViewById(R.id.aboutMe_accountList);

        googleEventListener = new Subscription("AboutMeFragment", "event_google");
        googleEventListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String tag, Bundle datas) {
                onGoogleEvent(datas);
            }
        });

        dialogListener = new Subscription("AboutMeFragment", "event_dialog");
        dialogListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String tag, Bundle datas) {
                onDialogResult(datas);
            }
        });

        asyncTaskListener = new Subscription("AboutMeFragment", "event_asyncTaskedFinished");
        asyncTaskListener.setListener(new Subscription.Listener() {
            @Override
            public void onEvent(String tag, Bundle datas) {
                if (datas == null) {
                    return;
                }
                int taskId = datas.getInt("MainActivity_asyncTaskId", -1);
                // Only completion of the upload task, id 402, hides the spinner and reloads the
                // list; other task ids are ignored.
                if (taskId != 402) {
                    return;
                }
                spinningWheel.setVisibility(View.GONE);
                adapter.reload();
            }
        });

        DesignTheme.applyDarkThemeToView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // googleEventListener is released only in onStop, so Google events are still handled while
        // the fragment is paused but started.
        EventBus.unsubscribe(titleBarListener);
        EventBus.unsubscribe(asyncTaskListener);
        EventBus.unsubscribe(dialogListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.subscribe(titleBarListener);
        EventBus.subscribe(asyncTaskListener);
        EventBus.subscribe(dialogListener);

        // Finish events published while paused were missed, so the list is reloaded and the
        // spinner state rebuilt from the static task and Azure's pending flag.
        adapter.reload();
        boolean taskRunning = Utility.isTaskRunning(uploadTask);
        boolean hasPendingRequest = MicrosoftAzureManager.hasPendingRequest();

        int visibility = (taskRunning || hasPendingRequest) ? View.VISIBLE : View.GONE;
        spinningWheel.setVisibility(visibility);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.subscribe(googleEventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unsubscribe(googleEventListener);
    }

    private void uploadImageAsync(Bitmap bmp) {
        // A second guard, since an image result can arrive while an earlier upload is still
        // running.
        if (Utility.isTaskRunning(uploadTask)) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "AboutMeFragment", "uploadImageAsync did not execute, pending.");
            return;
        }
        spinningWheel.setVisibility(View.VISIBLE);
        // A new task is made each time because an AsyncTask instance runs only once; the thread
        // pool executor lets it run beside other AsyncTasks instead of queuing on the serial
        // default.
        uploadTask = new ImageUploadTask(getAppContext());
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bmp);
    }

    private class ImageUploadTask extends AsyncTask<Bitmap, Void, Void> {

        final Context context;

        private ImageUploadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Bitmap... paramArgs) {
            Bitmap bmp = paramArgs[0];
            ContentValues requestParams = new ContentValues();
            requestParams.put("image_target_dir", "profiles");
            HttpGraphRequest request = new HttpGraphRequest(30, requestParams);
            // Sent as JPEG at quality 90; request type 30 is the same value isValid checks the
            // response against.
            request.setBitmapPayload(bmp, Bitmap.CompressFormat.JPEG, 90);

            HttpGraphResponse2 response = HttpGraphClient.executeSync(request);
            if (HttpGraphResponse2.isValid(response, 30, true)) {
                // Retrieve URL reference.
                JSONObject data = response.getData();

                Tech149Session session = Tech149Session.getActiveSession();
                String fileUrl = JsonUtils.getString(data, "url");
                // A missing URL or session logs "(2)" and an invalid response logs "(1)"; in both
                // cases the session is left unchanged.
                if (Utility.isEmpty(fileUrl) || (session == null)) {
                    DebugLog.log(DebugLog.LogCategory.DATA, "AboutMeFragment", "Could not upload image (2)");
                } else {
                    // The returned URL is stored through setUserNick, and then the user's own
                    // birthday event is refreshed.
                    session.setUserNick(context, fileUrl);
                    BirthdayUtil.updateOwnBirthdayEvent(context);
                    DebugLog.log(DebugLog.LogCategory.DATA, "AboutMeFragment", "Uploaded Image:" + fileUrl);
                }
            } else {
                DebugLog.log(DebugLog.LogCategory.DATA, "AboutMeFragment", "Could not upload image (1)");
            }

            // The finish event is published on success and failure alike, so a subscribed fragment
            // always hides the spinner and reloads the list.
            Bundle datas = new Bundle();
            datas.putInt("MainActivity_asyncTaskId", 402);
            EventBus.publish("event_asyncTaskedFinished", datas);
            return null;
        }
    }
}
