/*
 * Shows one in-app message (icon, header, text) with a close and a next button, and on next asks
 * the app to open another fragment. The static show copies the values out of an InAppMessage into
 * a new instance and shows it through the activity's fragment manager. Pressing next reports the
 * OK action through InAppMessageManager.onMessageOk, publishes an "event_fragment" bundle on
 * EventBus and dismisses. All values are written in onSaveInstanceState and read back in onCreate,
 * which runs before onCreateView uses them, so a recreated dialog shows the same content.
 */
package com.oblavia.android.apps.live.framework;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.widget.BaseDialog;

// shows a message with a close and a next button,
// next opens the target fragment
public class InAppMessageDialog extends BaseDialog {

    // keep state on rotation
    private Handler handler = new Handler();
    /**
     * Icon drawable resource id, taken from message.getIcon() in show; -1 until set or restored.
     */
    private int dialogIcon = -1;
    private String dialogHeader = null;
    private String dialogText = null;
    // fragment to open on next
    private int targetFragId = -1;

    // to pass to Tech149InAppMessage and the JSON file
    private String messageUid = null;
    private String messageType = null;

    // Views
    private MainActivity activity;
    private TextView nextButton;

    // The Runnable to launch from Handler
    final private Runnable nextRunnable = new Runnable() {
        public void run() {
            // Without a target fragment nothing is reported or published, so next then only closes
            // the dialog.
            if (targetFragId == -1) {
                return;
            }
            // make sure InApp manager knows
            InAppMessageManager.onMessageOk(activity, "Tech149InAppMessageDialog", messageUid,
                    InAppMessageManager.InAppMessage.ACTION_OK);

            // launch target
            android.os.Bundle dlgsTransferData = new android.os.Bundle();
            // The bundle carries both the fragment to open and the uid of the message that led to
            // it.
            dlgsTransferData.putInt("MainActivity_fragmentNew", targetFragId);
            dlgsTransferData.putString("MainActivity_messageUID", messageUid);
            EventBus.publish("event_fragment", dlgsTransferData);
        }
    };

    // NEXT button pressed
    private void onNext() {
        DebugLog.log(DebugLog.LogCategory.DATA, "Tech149InAppMessageDialog", "onNext");
        // Gives visible feedback on the button before the dialog goes away.
        nextButton.setTextColor(DesignColors.pressedColor);

        // NEXT!!!
        handler.post(nextRunnable);

        // The runnable is posted, not run inline, so it executes on a later pass of the looper the
        // handler was created on, after dismiss() has been issued.
        dismiss();
    }

    // shows the popup - main call to run a dialog
    // returns 1 if the dialog is shown, -1 otherwise
    static int show(MainActivity context, InAppMessageManager.InAppMessage message) {
        // A null or invalid message returns -1, which presentDialogIfWanted records as the status
        // and reports as ACTION_POSTPONE instead of ACTION_SHOWDIALOG.
        if (message == null) {
            return -1;
        }
        // Valid means header, text, icon and target id are all set, or the message carries a valid
        // survey option list.
        if (!message.isValid()) {
            return -1;
        }
        InAppMessageDialog dialog = new InAppMessageDialog();

        // set dialog value
        dialog.messageUid = message.getUid();
        dialog.messageType = message.getType();
        // For the tease types presentDialogIfWanted sets fragmentIdOrIcon to a fragment id (62, 51
        // or 10) before calling show, so here it is the next target.
        dialog.targetFragId = message.getFragmentIdOrIcon();
        dialog.dialogIcon = message.getIcon();
        dialog.dialogHeader = message.getHeader();
        dialog.dialogText = message.getText();
        dialog.setWidthRatio(0.90); // do 90 percent

        // and show it
        dialog.show(context.getSupportFragmentManager(), "inAppMessage");

        // 1 is returned as soon as the show is requested.
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // check if we have saved state
        if (savedInstanceState != null) {
            // Keys match onSaveInstanceState; absent strings come back null and absent ints fall
            // back to -1, the same as the field defaults.
            messageUid = savedInstanceState.getString("Tech149InAppMessageDialog_messageUID");
            messageType = savedInstanceState.getString("Tech149InAppMessageDialog_messageType");
            targetFragId = savedInstanceState.getInt("Tech149InAppMessageDialog_targetFragId", -1);
            dialogIcon = savedInstanceState.getInt("Tech149InAppMessageDialog_dialogIcon", -1);
            dialogHeader = savedInstanceState.getString("Tech149InAppMessageDialog_dialogHeader");
            dialogText = savedInstanceState.getString("Tech149InAppMessageDialog_dialogText");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149InAppMessageDialog", "onCreateView");

        // needed to report the message
        activity = (MainActivity) getActivity();

        // Inflate the layout
        View rootView = inflater.inflate(getLayoutRes(), container, false);
        bindRootLayout(rootView);

        // get views
        ImageView dlgIcon = (ImageView) rootView.findViewById(R.id.inAppMessage_icon);
        TextView dlgHeader = (TextView) rootView.findViewById(R.id.inAppMessage_header);
        TextView dlgText = (TextView) rootView.findViewById(R.id.inAppMessage_text);
        TextView cancelButton = (TextView) rootView.findViewById(R.id.inAppMessage_close);
        nextButton = (TextView) rootView.findViewById(R.id.inAppMessage_next);

        // set values
        dlgIcon.setColorFilter(getAccentColor());
        dlgIcon.setImageResource(dialogIcon);
        // A null header or text is shown as an empty string.
        dlgHeader.setText((dialogHeader == null) ? "" : dialogHeader);
        dlgText.setText((dialogText == null) ? "" : dialogText);
        nextButton.setTextColor(getAccentColor());

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onNext();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugLog.log(DebugLog.LogCategory.DATA, "Tech149InAppMessageDialog", "onClose");

                // Closing only dismisses; unlike next, nothing is reported.
                dismiss();
            }
        });

        // user may not cancel, they need to explicitly select one
        setCancelable(false);

        // return new view
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outHere) {
        super.onSaveInstanceState(outHere);
        // Null strings are skipped, so onCreate's getString returns null for them again; the two
        // ints are always written.
        if (messageUid != null) {
            outHere.putString("Tech149InAppMessageDialog_messageUID", messageUid);
        }
        if (messageType != null) {
            outHere.putString("Tech149InAppMessageDialog_messageType", messageType);
        }
        outHere.putInt("Tech149InAppMessageDialog_targetFragId", targetFragId);
        outHere.putInt("Tech149InAppMessageDialog_dialogIcon", dialogIcon);
        if (dialogHeader != null) {
            outHere.putString("Tech149InAppMessageDialog_dialogHeader", dialogHeader);
        }
        if (dialogText != null) {
            outHere.putString("Tech149InAppMessageDialog_dialogText", dialogText);
        }
    }

    protected int getLayoutRes() {
        return R.layout.dialog_inappmessage;
    }
}
