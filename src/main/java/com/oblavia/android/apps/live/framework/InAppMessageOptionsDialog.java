/*
 * Shows a survey message: icon, header, text and one radio button per option (at most five), with
 * ok and cancel buttons. The static show copies uid, type, icon, header, text and options out of
 * an InAppMessage into a new instance and shows it; presentDialogIfWanted calls it for any message
 * type other than getRating, cnvDesign, calShare and cnvRegister, once hasValidOptions passes.
 * State is saved as single values plus an option count and one indexed key per option, and rebuilt
 * in onCreate before onCreateView lays out the buttons. Each visible radio button routes its
 * clicks to onOptionClicked, and cancel dismisses.
 */
package com.oblavia.android.apps.live.framework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblavia.android.apps.live.MainActivity;
import com.oblavia.android.apps.live.R;
import com.oblavia.android.apps.live.widget.BaseDialog;

import java.util.Locale;

// shows dialog from (up to 5) options
public class InAppMessageOptionsDialog extends BaseDialog {

    // Views
    private RadioButton optionButtons[] = new RadioButton[5];
    /**
     * The five slots match the five radio ids in the layout and the limit of five options that
     * hasValidOptions enforces.
     */
    private TextView okButton;

    // keep state on rotation
    private int dialogIcon = -1;
    private String dialogHeader = null;
    private String dialogText = null;

    // to pass to Tech149InAppMessage and the JSON file
    private String messageUid = null;
    private String messageType = null;
    private String[] options = null;

    // Option button pressed
    private void onOptionClicked(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        // who was it?
        int radioId = view.getId();
    }

    // shows the popup - main call to run a dialog
    // returns 1 if the dialog is shown, -1 otherwise
    public static int show(MainActivity context, InAppMessageManager.InAppMessage message) {
        if (message == null) {
            return -1;
        }
        // For survey messages isValid passes when there are one to five options plus a non-empty
        // header and text; the message constructor also sets iconRes for them.
        if (!message.isValid()) {
            return -1;
        }

        InAppMessageOptionsDialog dialog = new InAppMessageOptionsDialog();
        // set dialog value
        dialog.messageUid = message.getUid();
        dialog.messageType = message.getType();
        dialog.dialogIcon = message.getIcon();
        dialog.dialogHeader = message.getHeader();
        dialog.dialogText = message.getText();
        dialog.options = message.getOptions();
        // This guard returns -1 before anything is shown, so the later code can treat options as
        // non-null.
        if (dialog.options == null) {
            return -1;
        }

        // The dialog takes 85 percent of the screen width.
        dialog.setWidthRatio(0.85); // do 85 percent of screen

        // and show it
        dialog.show(context.getSupportFragmentManager(), "inAppMessage");

        return 1;
    }

    // sets the onClick listener
    private void bindOptionClick(View option) {
        option.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOptionClicked(v);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // check if we have saved state
        if (savedInstanceState != null) {
            // Same key names as InAppMessageDialog uses; absent strings become null and the icon
            // falls back to -1.
            messageUid = savedInstanceState.getString("Tech149InAppMessageDialog_messageUID");
            messageType = savedInstanceState.getString("Tech149InAppMessageDialog_messageType");
            dialogIcon = savedInstanceState.getInt("Tech149InAppMessageDialog_dialogIcon", -1);
            dialogHeader = savedInstanceState.getString("Tech149InAppMessageDialog_dialogHeader");
            dialogText = savedInstanceState.getString("Tech149InAppMessageDialog_dialogText");
            // The count defaults to 0 when the key is absent.
            int optionCnt = savedInstanceState.getInt("Tech149InAppMessageDialog_radioOptionCnt", 0);
            if (optionCnt > 0) {
                options = new String[optionCnt];
                for (int i=0; i<optionCnt; i++) {
                    // Locale.US keeps the digits ASCII, so the key matches the one written in
                    // onSaveInstanceState, e.g. i = 2 gives
                    // "Tech149InAppMessageDialog_radioOptionText_2".
                    String key = String.format(Locale.US, "Tech149InAppMessageDialog_radioOptionText_%d", i);
                    options[i] = savedInstanceState.getString(key);
                }
            }
            else {
                // With no saved count, options becomes a single empty entry so it is never null
                // after a restore; onCreateView then shows one blank button and hides the other
                // four.
                options = new String[1];
                options[0] = "";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "Tech149InAppMessageDialog", "onCreateView");

        MainActivity context = (MainActivity) getActivity();

        // Inflate the layout
        View rootView = inflater.inflate(getLayoutRes(), container, false);
        bindRootLayout(rootView);

        // get views
        ImageView dlgIcon = (ImageView) rootView.findViewById(R.id.dialogInAppMessageOptions_icon);
        TextView dlgHeader = (TextView) rootView.findViewById(R.id.dialogInAppMessageOptions_header);
        TextView dlgText = (TextView) rootView.findViewById(R.id.dialogInAppMessageOptions_text);
        TextView cancelButton = (TextView) rootView.findViewById(R.id.dialogInAppMessageOptions_cancel);
        okButton = (TextView) rootView.findViewById(R.id.dialogInAppMessageOptions_ok);
        optionButtons[0] = (RadioButton) rootView.findViewById(R.id.dialogInAppMessageOptions_option1);
        optionButtons[1] = (RadioButton) rootView.findViewById(R.id.dialogInAppMessageOptions_option2);
        optionButtons[2] = (RadioButton) rootView.findViewById(R.id.dialogInAppMessageOptions_option3);
        optionButtons[3] = (RadioButton) rootView.findViewById(R.id.dialogInAppMessageOptions_option4);
        optionButtons[4] = (RadioButton) rootView.findViewById(R.id.dialogInAppMessageOptions_option5);

        // set up radio buttons for this amount of elements
        int cnt = options.length;
        // Walks all five buttons: with three options, buttons 0 to 2 get text and a click
        // listener, and buttons 3 and 4 are set to GONE.
        for (int i=0; i<5; i++) {
            // need to hide
            if (i >= cnt) {
                optionButtons[i].setVisibility(View.GONE);
            }
            // update text otherwise
            else {
                optionButtons[i].setText(options[i]);
                // need to add on click
                bindOptionClick(optionButtons[i]);
            }
        }

        // set values
        // set the background of the small icon
        Utility.setViewBackgroundDrawable(dlgIcon, DesignTheme.createRoundedRectDrawable(4));
        // The rounded rectangle is set as the icon's background before the icon image is set.
        dlgIcon.setImageResource(dialogIcon);
        // A null header or text is shown as an empty string.
        dlgHeader.setText((dialogHeader == null) ? "" : dialogHeader);
        dlgText.setText((dialogText == null) ? "" : dialogText);
        okButton.setTextColor(getAccentColor());

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugLog.log(DebugLog.LogCategory.DATA, "Tech149InAppMessageDialog", "onCancel");

                // Cancel only dismisses; nothing is reported.
                dismiss();
            }
        });

        // user may not cancel, they need to explicitly accept one
        setCancelable(false);

        // return new view
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outHere) {
        super.onSaveInstanceState(outHere);
        if (messageUid != null) {
            outHere.putString("Tech149InAppMessageDialog_messageUID", messageUid);
        }
        if (messageType != null) {
            outHere.putString("Tech149InAppMessageDialog_messageType", messageType);
        }
        outHere.putInt("Tech149InAppMessageDialog_dialogIcon", dialogIcon);
        if (dialogHeader != null) {
            outHere.putString("Tech149InAppMessageDialog_dialogHeader", dialogHeader);
        }
        if (dialogText != null) {
            outHere.putString("Tech149InAppMessageDialog_dialogText", dialogText);
        }
        // Relies on options being set by show or onCreate; the count written here is what onCreate
        // reads to size the array again.
        int optionCnt = options.length;
        outHere.putInt("Tech149InAppMessageDialog_radioOptionCnt", optionCnt);
        // Each option goes under its own index-suffixed key, in order, so a restore rebuilds the
        // same sequence.
        for (int i=0; i<optionCnt; i++) {
            String key = String.format(Locale.US, "Tech149InAppMessageDialog_radioOptionText_%d", i);
            outHere.putString(key, options[i]);
        }
    }

    /**
     * The layout must contain every view id that onCreateView looks up.
     */
    protected int getLayoutRes() {
        return R.layout.dialog_inappmessage_options;
    }
}
