/*
 * Dialog with one text field for adding or editing a web calendar URL. newInstance seeds
 * currentUrl, and onCreateView puts it into the field. Save reads the field, hides the keyboard,
 * publishes on "event_dialog" a bundle with the picker id, item id -1 and the URL as payload, and
 * then dismisses. Cancel hides the keyboard and dismisses without publishing. The URL and the
 * picker id are kept across recreation.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.widget.BaseDialog;

/**
 * Allows adding or editing webcal links.
 */
public class WebCalEditDialogFragment extends BaseDialog
{
    private EditText urlField;
    /**
     * Holds the last text taken from the field. Only readUrlInput updates it, on save and when the
     * state is saved.
     */
    private String currentUrl = null;

    private int pickerId = -1;


    private void onHelpClick(View v)
    {
        final HelpDialogFragment dialog = HelpDialogFragment.newInstance(
                getString(R.string.calendar_editWebCalAdd),
                "file:///android_asset/help_caledit_webcal_%s.html");

        dialog.setRatios(0.9, 0.8);
        dialog.show(getActivity().getSupportFragmentManager(), "helpDialog");
    }

    private void onCancelClick(View v)
    {
        // The keyboard is hidden before dismissing so it does not stay open over the screen below.
        Utility.hideSoftKeyboard(getActivity(), urlField);
        dismiss();
    }

    public static WebCalEditDialogFragment newInstance(final String currentUrl)
    {
        final WebCalEditDialogFragment dialog = new WebCalEditDialogFragment();
        dialog.currentUrl = currentUrl;
        dialog.setWidthRatio(.85);
        return dialog;
    }

    private void onSaveClick(View v)
    {
        // The field is read before the bundle is built, so the payload holds what was typed and
        // not the starting URL.
        readUrlInput();
        Utility.hideSoftKeyboard(getActivity(), urlField);

        final Bundle info = new Bundle();
        info.putInt("Tech149ListPicker_fickerId", this.pickerId);
        // -1 is sent as the item id, and the text travels in the payload key.
        info.putInt("Tech149ListPicker_itemId", -1);
        info.putString("Tech149ListPicker_itemPayload", this.currentUrl);

        EventBus.publish("event_dialog", info);

        dismiss();
    }

    private void readUrlInput()
    {
        // Does nothing before onCreateView has set the field.
        if (this.urlField != null)
            this.currentUrl = this.urlField.getText().toString();
    }

    public void setPickerId(final int pickerId)
    {
        this.pickerId = pickerId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            this.currentUrl = savedInstanceState.getString("WebCalEditDialogFragment_currentUrl");
            // Falls back to -1 if the key is missing.
            this.pickerId = savedInstanceState.getInt("WebCalEditDialogFragment_pickerId", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "WebCalEditDialogFragment", "onCreateView");

        final View view = inflater.inflate(R.layout.dialog_webcal_edit, container, false);
        bindRootLayout(view);

        this.urlField = view.findViewById(R.id.calendar_editWebCalUrl);
        final Button saveButton = view.findViewById(R.id.calendar_editWebCalSave);
        final Button cancelButton = view.findViewById(R.id.calendar_editWebCalCancel);
        final ImageView helpIcon = view.findViewById(R.id.calendar_iconWebCalHelp);

        saveButton.setBackgroundResource(getButtonBackground());
        cancelButton.setBackgroundResource(getButtonBackground());
        helpIcon.setColorFilter(getAccentColor());

        helpIcon.setOnClickListener(theView -> onHelpClick(theView));
        saveButton.setOnClickListener(this::onSaveClick);
        cancelButton.setOnClickListener(theView -> onCancelClick(theView));

        // A null or empty URL shows an empty field.
        urlField.setText(!Utility.isNullOrEmpty(this.currentUrl) ? this.currentUrl : "");
        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The field is read first, so text typed but not yet saved is kept when the dialog is
        // recreated.
        readUrlInput();
        outState.putString("WebCalEditDialogFragment_currentUrl", this.currentUrl);
        outState.putInt("WebCalEditDialogFragment_pickerId", this.pickerId);
    }
}
