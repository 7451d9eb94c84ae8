/*
 * Shows a small dialog for one place, with a remove action, a set-as-default action and a close
 * button. onCreateView loads the place through getPlace, which depends on the active session,
 * wires the remove listener only when the place's type is 32, and otherwise shows a hint built
 * from permission, provider mode and provider availability. Each action that gets past its early
 * returns changes the stored places, publishes an event_dialog bundle carrying picker id 6375 on
 * the EventBus, and dismisses. placeId, title, subTitle and canDelete survive recreation through
 * the onSaveInstanceState and onCreate pair.
 */
package com.oblavia.android.apps.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.PermissionHelper;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.integration.LocationTracker;
import com.oblavia.android.apps.live.model.Tech149Place;
import com.oblavia.android.apps.live.model.Tech149Weather;
import com.oblavia.android.apps.live.widget.BaseDialog;

/**
 * Dialog for editing the Places.
 */
public class EditLocationDialog extends BaseDialog {

    /**
     * Id of the place being edited; -1 means a new, unsaved place, for which getPlace builds a
     * fresh object and both actions return without doing anything.
     */
    private long placeId;
    private String title = null;
    private String subTitle = null;
    /**
     * Starts as true and is carried across recreation with the other fields; onCreate also falls
     * back to true when the key is absent.
     */
    private boolean canDelete = true;

    /** Returns the place being edited, or a new one when placeId is -1 */
    private Tech149Place getPlace() {

        // Without an active session there is no user id to scope the lookup, so null is returned
        // and onCreateView skips all place-dependent setup.
        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return null;
        }

        Tech149Place place;

        if (placeId == -1) {
            place = new Tech149Place(session.getUserId(), null);
        }
        else {
            // Looks the stored place up by session user and placeId; a null result leaves the
            // default and remove buttons without listeners.
            place = Tech149Place.findPlaceById(getActivity(), session.getUserId(), placeId, false);
        }

        return place;
    }

    /** Create a new instance with the specified arguments */
    public static EditLocationDialog newInstance(long placeId, String title) {
        // Fields are set directly on the instance rather than through fragment arguments, so after
        // recreation they come back only from the bundle written in onSaveInstanceState.
        EditLocationDialog frag = new EditLocationDialog();
        frag.placeId = placeId;
        frag.title = title;
        return frag;
    }

    // Remove the active place from the DB.
    private void removePlace() {

        // A new place has nothing stored to delete, so the dialog stays open and no event is
        // published.
        if (placeId == -1) {
            return;
        }

        Tech149Place place = getPlace();

        // Only a place of type 32 is marked deleted; for any other type the event is still
        // published and the dialog still closes.
        if (place != null && place.getType() == 32) {
            place.markDeleted(getActivity());
            Tech149Weather.invalidateDefaultPlace();
        }

        // Inform the picker dialog to rebuild the places list

        Bundle extras = new Bundle();
        // Listeners on event_dialog tell messages apart by this id;
        // EventScheduleFragment.onDialog, for example, returns early for anything other than
        // 24515.
        extras.putInt("Tech149ListPicker_fickerId", 6375);
        EventBus.publish("event_dialog", extras);

        // Now dismiss the dialog
        dismiss();
    }

    // Mark the active place as default.
    private void setDefaultPlace() {

        if (placeId == -1) {
            return;
        }

        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return;
        }

        // The flag clear must run before the save below; in the other order it could also remove
        // the flag just set on this place.
        long userId = session.getUserId();

        // Mark the current default as not default
        Tech149Place.removeFlagFromPlaces(getActivity(), userId, 1);

        Tech149Place place = getPlace();

        if (place != null) {
            // If the lookup returned null, flag 1 has already been cleared from the user's places
            // and no place receives it.
            place.setFlags(1);
            place.save(getActivity());
        }

        // Invalidate the default place
        Tech149Weather.invalidateDefaultPlace();

        // Inform the picker dialog to rebuild the places list

        Bundle extras = new Bundle();
        extras.putInt("Tech149ListPicker_fickerId", 6375);
        EventBus.publish("event_dialog", extras);

        // Dismiss the edit dialog
        dismiss();
    }

    /**
     * onCreateView reads subTitle only once, so a value set after the view exists is not shown
     * until the view is rebuilt.
     */
    public void setSubTitle(String newSubTitle) {
        subTitle = newSubTitle;
    }

    protected int getLayoutId() {
        return R.layout.dialog_editlocation;
    }
    //
    // Overrides
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the state variables
        if (savedInstanceState != null) {
            // Each key mirrors one written in onSaveInstanceState; subTitle is written only when
            // non-null, so a missing key restores it as null.
            placeId  = savedInstanceState.getLong("editLocationDialogFragment_placeId");
            title = savedInstanceState.getString("editLocationDialogFragment_title");
            subTitle = savedInstanceState.getString("editLocationDialogFragment_subTitle");
            canDelete = savedInstanceState.getBoolean("editLocationDialogFragment_canDelete", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "EditLocationDialogFragment", "onCreateView");

        int layoutId = getLayoutId();
        View rootView = inflater.inflate(layoutId, container, false);
        bindRootLayout(rootView);

        TextView titleView = (TextView) rootView.findViewById(R.id.editLocation_title);
        TextView subTitleView = (TextView) rootView.findViewById(R.id.editLocation_subTitle);

        ImageView locationIcon = (ImageView) rootView.findViewById(R.id.editLocation_icon);
        TextView hintText = (TextView) rootView.findViewById(R.id.editLocation_hint);

        ImageView removeIcon = (ImageView) rootView.findViewById(R.id.editLocation_removeIcon);
        ImageView defaultIcon = (ImageView) rootView.findViewById(R.id.editLocation_setDefaultIcon);

        LinearLayout removeButton = (LinearLayout) rootView.findViewById(R.id.editLocation_remove);
        LinearLayout defaultButton = (LinearLayout) rootView.findViewById(R.id.editLocation_setDefault);

        Button closeButton = (Button) rootView.findViewById(R.id.editLocation_close);

        int bgResId = getButtonBackground();
        closeButton.setBackgroundResource(bgResId);

        //
        // Setup the button click listeners
        //

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Tech149Place place = getPlace();

        if (place != null) {

            // Type 32 decides both whether remove gets a listener and how the icons are colored
            // below; removePlace repeats the same test before deleting.
            boolean isDefault = (place.getType() == 32);

            defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDefaultPlace();
                }
            });

            // Set the color of the removeIcon based on isDefault
            removeIcon.setColorFilter(isDefault ? getAccentColor() : ThemeColors.inactiveColor);

            if (isDefault) {

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removePlace();
                    }
                });

                // The location icon will just look highlighted

                hintText.setVisibility(View.GONE);
                locationIcon.setColorFilter(getAccentColor());
            }
            else {
                // Only the first failing check sets the hint text: permission 8, then provider
                // mode 0, then provider availability. Visibility depends on hasProv alone, so with
                // permission missing but a provider available the no-permission text is set yet
                // stays hidden.
                boolean hasPerm = PermissionHelper.hasPermission(getActivity(), 8);
                boolean hasProv = LocationTracker.isLocationAvailable(getActivity());
                int modeVal = LocationTracker.getProviderMode(getActivity());

                hintText.setVisibility(hasProv ? View.GONE : View.VISIBLE);

                // The location icon should be grayed out if there are no active providers

                locationIcon.setColorFilter(hasProv ? getAccentColor() : ThemeColors.inactiveColor);

                // The hint text should indicate what needs to change to obtain a provider

                if (! hasPerm) {
                    String txt = getResources().getString(R.string.editLocation_noPerm);
                    hintText.setText(txt);
                }
                else if (modeVal == 0) {
                    String txt = getResources().getString(R.string.editLocation_noSetting);
                    hintText.setText(txt);
                }
                else if (! hasProv) {
                    String txt = getResources().getString(R.string.editLocation_noProv);
                    hintText.setText(txt);
                }
            }
        }

        //
        // Set the title and sub-title
        //

        titleView.setText(title);
        Utility.setTextOrHide(subTitleView, subTitle);

        //
        // Set the color of the 'defaultIcon'
        //

        int bkColor = (placeId != -1) ? getAccentColor() : ThemeColors.inactiveColor;
        // The default icon is accent colored only for a stored place, matching setDefaultPlace,
        // which ignores placeId -1.
        defaultIcon.setColorFilter(bkColor);

        // Lets the back key dismiss the dialog as well as the close button.
        setCancelable(true);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the state variables
        outState.putLong("editLocationDialogFragment_placeId", placeId);
        outState.putString("editLocationDialogFragment_title", title);
        outState.putBoolean("editLocationDialogFragment_canDelete", canDelete);

        if (subTitle != null) {
            outState.putString("editLocationDialogFragment_subTitle", subTitle);
        }
    }
}
