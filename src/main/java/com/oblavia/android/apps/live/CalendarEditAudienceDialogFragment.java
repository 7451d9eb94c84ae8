/*
 * Dialog for one audience member of a calendar: it shows the member's avatar and name, a sentence
 * describing their current access and two actions, switching access or removing them. newInstance
 * stores the audience item and calendar directly on the fragment, and onSaveInstanceState and
 * onCreate carry both across recreation as parcelables. onCreateView finds the views, routes the
 * three clickable views through onItemClick and fills them in populateViews. Each action publishes
 * an "event_dialog" bundle with a job code and the member's cache id, then dismisses the dialog.
 */
package com.oblavia.android.apps.live;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.Tech149CalAudience;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.widget.AvatarRenderer;
import com.oblavia.android.apps.live.widget.BaseDialog;
import com.oblavia.android.apps.live.widget.NetworkImageTarget;
import com.oblavia.android.apps.live.widget.NetworkImageView;

import java.util.Locale;

public class CalendarEditAudienceDialogFragment extends BaseDialog
{
    private Tech149CalAudience audience = null;
    private Tech149Calendar calendar = null;

    private NetworkImageView userIcon;
    private TextView userName;
    private TextView removeText;
    private TextView currentAccess;
    private TextView updateAccessText;

    private AvatarRenderer imageLoader;

    /**
     * The fields are set directly rather than through arguments, so after recreation they come
     * back only through onSaveInstanceState.
     */
    public static CalendarEditAudienceDialogFragment newInstance(Tech149CalAudience audienceItem, Tech149Calendar calendar)
    {
        CalendarEditAudienceDialogFragment fragment = new CalendarEditAudienceDialogFragment();
        fragment.setWidthRatio(.9);

        fragment.audience = audienceItem;
        fragment.calendar = calendar;

        return fragment;
    }

    /**
     * The lint check is suppressed because the switch compares against R.id values.
     */
    @SuppressLint("NonConstantResourceId")
    private void onItemClick(View v)
    {
        switch (v.getId())
        {
            case R.id.editAudience_close:
                onCloseClicked();
                break;
            // Access 600 sends job 2 and any other value sends job 4, matching the branches
            // populateViews uses to choose the labels.
            case R.id.editAudience_updateAccess:
            {
                // 600 is read/write access, toggle to the other one
                if (audience.getCalAccess() == 600)
                    sendAudienceJob(2);
                else
                    sendAudienceJob(4);
                break;
            }
            // Job 1 is sent whatever the current access is.
            case R.id.editAudience_remove:
                sendAudienceJob(1);
                break;
            default:
                break;
        }
    }

    private void onCloseClicked()
    {
        dismiss();
    }

    /**
     * Every job goes out with the fixed picker id 841 and the member's cache id under the
     * list-picker keys; the dialog closes right after publishing without waiting for a result.
     */
    private void sendAudienceJob(int job)
    {
        Bundle args = new Bundle();
        args.putInt("Tech149ListPicker_fickerId", 841);
        args.putLong("Tech149ListPicker_itemId", audience.getCacheId());
        args.putInt("CalendarEditFragment_audienceJob", job);

        EventBus.publish("event_dialog", args);

        dismiss();
    }

    /**
     * Gives each view its own listener, all forwarding to onItemClick, which dispatches on the
     * view id.
     */
    private void bindClick(View view)
    {
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onItemClick(v);
            }
        });
    }

    private void populateViews()
    {
        // Without a calendar the views keep their layout defaults.
        if (calendar == null)
            return;

        long userId = audience.getUserId();
        String iconUrl = audience.getUserIconUrl();
        String userNameText = audience.getUserName();
        boolean hasIconUrl = !Utility.isNullOrEmpty(iconUrl);

        // A non-empty URL loads the icon over the network; otherwise an avatar is drawn locally
        // from the user id and name with the arguments 56 (14 + 42) and 2.
        if (hasIconUrl)
            userIcon.setNetworkImageTarget(new NetworkImageTarget(iconUrl));
        else
        {
            Bitmap iconBitmap = imageLoader.drawAvatar(userId, userNameText, 14 + 42, 2);
            userIcon.setBitmapTarget(iconBitmap);
        }

        // A null name is shown as empty text.
        if (userNameText == null)
            userNameText = "";

        userName.setText(userNameText);

        int resTextId;
        int accessTextId;
        // Content type 3 switches every label below to its to-do-list variant.
        boolean sharedTodoList = (calendar.getCalContent() == 3);

        // Access 600 picks the read/write sentence and the allow-read action label; any other
        // value picks the read sentence and the allow-read/write action label.
        if (audience.getCalAccess() == 600)
        {
            resTextId = sharedTodoList ? R.string.calendar_editAudienceToDoListTextReadWrite : R.string.calendar_editAudienceTextReadWrite;
            accessTextId = sharedTodoList ? R.string.calendar_editAudienceToDoListAllowRead : R.string.calendar_editAudienceAllowRead;
        }
        else
        {
            resTextId = sharedTodoList ? R.string.calendar_editAudienceToDoListTextRead : R.string.calendar_editAudienceTextRead;
            accessTextId = sharedTodoList ? R.string.calendar_editAudienceToDoListAllowRW : R.string.calendar_editAudienceAllowRW;
        }

        removeText.setText(sharedTodoList ? R.string.calendar_editAudienceToDoListRemove :  R.string.calendar_editAudienceRemove);
        // The sentence resource is a format string that receives the calendar's display name;
        // Locale.US fixes the formatting locale.
        currentAccess.setText(String.format(Locale.US, getString(resTextId), calendar.getDisplayName(getContext())));
        updateAccessText.setText(getString(accessTextId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            audience = savedInstanceState.getParcelable("CalendarEditAudienceDialogFragment_audienceItem");
            calendar = savedInstanceState.getParcelable("CalendarEditAudienceDialogFragment_calendar");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalendarEditAudienceDialogFragment", "onCreateView");

        View v = inflater.inflate(R.layout.dialog_cal_editaudience, container, false);
        bindRootLayout(v);

        // Created before populateViews, which needs it for the fallback avatar.
        imageLoader = new AvatarRenderer(v.getContext());

        userIcon = v.findViewById(R.id.editAudience_userIcon);
        userName = v.findViewById(R.id.editAudience_userName);
        currentAccess = v.findViewById(R.id.editAudience_currentAccess);
        updateAccessText = v.findViewById(R.id.editAudience_updateAccessText);
        removeText = v.findViewById(R.id.editAudience_removeText);

        LinearLayout removeButton = v.findViewById(R.id.editAudience_remove);
        LinearLayout updateAccessButton = v.findViewById(R.id.editAudience_updateAccess);
        Button close = v.findViewById(R.id.editAudience_close);

        ImageView removeIcon = v.findViewById(R.id.editAudience_removeIcon);
        ImageView updateAccessIcon = v.findViewById(R.id.editAudience_updateAccessIcon);

        // The close button and both icons take the button background and accent color supplied by
        // BaseDialog.
        close.setBackgroundResource(getButtonBackground());

        removeIcon.setColorFilter(getAccentColor());
        updateAccessIcon.setColorFilter(getAccentColor());

        bindClick(removeButton);
        bindClick(updateAccessButton);
        bindClick(close);

        // Runs after every view is found, since it writes into all of them.
        populateViews();

        DesignTheme.applyDarkDialogTheme(v);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelable("CalendarEditAudienceDialogFragment_audienceItem", audience);
        savedInstanceState.putParcelable("CalendarEditAudienceDialogFragment_calendar", calendar);
    }
}
