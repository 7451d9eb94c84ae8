package com.oblavia.android.apps.live;

import android.graphics.Point;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventIcons;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.calutil.ToDoActions;
import com.oblavia.android.apps.live.framework.AppConfig;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.model.PaddedInstance;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.widget.BaseDialog;
import com.oblavia.android.apps.live.widget.DayIconView;
import com.oblavia.android.apps.live.widget.NetworkImageView;

public class ToDoActionsDialogFragment extends BaseDialog
{
    /**
     * Created only in bindCallAndDoneActions, when the instance has an event. onCall checks it for
     * null.
     */
    private EventIcons callAction = null;
    private MainActivity activity;
    private PaddedInstance instance;

    /**
     * The instance is held in a field rather than in arguments, so after recreation it comes only
     * from onSaveInstanceState. The dialog is sized to 0.9 of the width.
     */
    public static ToDoActionsDialogFragment newInstance(PaddedInstance instance)
    {
        ToDoActionsDialogFragment f = new ToDoActionsDialogFragment();
        f.instance = instance;
        f.setWidthRatio(0.9);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ToDoActionsDialogFragment", "onCreateView");

        activity = (MainActivity)getActivity();

        ViewGroup contentView = (ViewGroup)inflater.inflate(R.layout.dialog_todo_actions, container, false);
        bindRootLayout(contentView);

        DayIconView dayIconView = (DayIconView)contentView.findViewById(R.id.eventActions_dayIconView);
        NetworkImageView eventIconView = (NetworkImageView)contentView.findViewById(R.id.eventActions_eventIcon);
        TextView timeHeaderTextView = (TextView)contentView.findViewById(R.id.eventActions_timeHeader);
        TextView titleTextView = (TextView)contentView.findViewById(R.id.event_title);
        TextView detailText = (TextView)contentView.findViewById(R.id.eventActions_detailText1);

        // After recreation the field starts out null, so the saved copy must be read back before
        // anything uses the instance below.
        if (savedInstanceState != null)
            instance = savedInstanceState.getParcelable("ToDoActionsDialogFragment_currentInstance");
        final String title = instance.getTitle();
        final String timeHeader = EventDateTimeText.eventDateRangeText(activity, instance, 0);
        String detailLine1 = EventDateTimeText.eventDateSummary(activity, instance);

        EventIcons2.bindInstanceIcon(activity, instance, 58, null, eventIconView, dayIconView);
        EventDateTimeText.setTextWithSmallAmPm(timeHeaderTextView, timeHeader);

        // This code tries to determine how many lines for the title so that all the text
        // will fit.
        Point screenSize = Utility.getScreenSize(activity);
        float density = AppConfig.getDensity();
        float lineHeight = Utility.getTextLineHeight(14);
        int titleHeight = 6;
        // The title may take 6, 5 or 4 lines, whichever first keeps the total within 80% of the
        // screen height, and 3 if none does. For example, with density 2, line heights 40 and 56
        // and a 1280-px screen: basicHeight = (110+40+4)*3+180 = 642, and 642+6*56 = 978 ≤ 1024,
        // so 6 lines are allowed.
        final float basicHeight = (55*density + lineHeight + 2*density) * 3 + (30+60)*density;
        float titleLineHeight = Utility.getTextLineHeight(21);
        for (; titleHeight > 3; titleHeight--)
        {
            float totalHeight = basicHeight + (float)titleHeight * titleLineHeight;
            if (totalHeight <= ((float)screenSize.y * 0.80f))
                break;
        }
        titleTextView.setMaxLines(titleHeight);
        titleTextView.setText(title != null ? title : "");
        // Makes any links in the title respond to taps.
        titleTextView.setMovementMethod(LinkMovementMethod.getInstance());

        detailText.setText(detailLine1 != null ? detailLine1 : "");

        bindEditAndDeleteActions(contentView);
        bindCallAndDoneActions(contentView);

        return contentView;
    }

    private void bindEditAndDeleteActions(View parent)
    {
        LinearLayout editLayoutView = (LinearLayout)parent.findViewById(R.id.eventAction_editLayout);
        LinearLayout deleteLayoutView = (LinearLayout)parent.findViewById(R.id.eventAction_deleteLayout);
        LinearLayout copyLayoutView = (LinearLayout)parent.findViewById(R.id.eventAction_copyLayout);
        ImageView deleteImage = (ImageView)parent.findViewById(R.id.eventAction_delete);
        ImageView editImage = (ImageView)parent.findViewById(R.id.eventAction_edit);
        ImageView copyImage = (ImageView)parent.findViewById(R.id.eventAction_copy);
        TextView editAction = (TextView)parent.findViewById(R.id.eventAction_editText);

        Tech149Event event = instance.getEvent();
        // A read-only event, or one with status 128, gets a detail label and search icon in place
        // of edit. This matches the branch in onEdit.
        if (event != null && (event.isReadOnly(activity) || event.getStatus() == 128))
        {
            editAction.setText(R.string.detailAction_detail);
            editImage.setImageResource(R.drawable.action_search_40);
        }
        else
        {
            editAction.setText(R.string.detailAction_edit);
            editImage.setImageResource(R.drawable.action_edit_40);
        }

        deleteImage.setColorFilter(getAccentColor());
        editImage.setColorFilter(getAccentColor());
        copyImage.setColorFilter(getAccentColor());

        setActionClickListener(editLayoutView);
        setActionClickListener(deleteLayoutView);
        setActionClickListener(copyLayoutView);
    }

    private void bindCallAndDoneActions(View parent)
    {
        LinearLayout callLayout = (LinearLayout)parent.findViewById(R.id.eventAction_callLayout);
        LinearLayout doneLayout = (LinearLayout)parent.findViewById(R.id.eventAction_doneLayout);
        ImageView callImage = (ImageView)parent.findViewById(R.id.eventAction_call);
        ImageView shareImage = (ImageView)parent.findViewById(R.id.eventAction_share);
        ImageView doneImage = (ImageView)parent.findViewById(R.id.eventAction_done);
        TextView doneText = (TextView)parent.findViewById(R.id.eventAction_doneText);

        Tech149Event event = instance.getEvent();
        // Without an event, the done and call rows get no listener and stay inert.
        if (event == null)
            return;

        // Status 128 makes the toggle offer the "not done" text with the undo icon; any other
        // status offers "done".
        final boolean isDone = event.getStatus() == 128;
        final int actionString = isDone ? R.string.calToDo_actionNotDone : R.string.calToDo_actionDone;
        doneText.setText(getResources().getString(actionString));

        final int doneImageId = isDone ? R.drawable.action_undo_40 : R.drawable.action_done_40;
        doneImage.setImageResource(doneImageId);
        doneImage.setColorFilter(getAccentColor());
        setActionClickListener(doneLayout);

        callAction = new EventIcons(activity, instance);
        // The call row is tinted with the accent color and made clickable only when EventIcons
        // finds a phone number. Otherwise it is greyed out.
        if (callAction.hasPhoneNumber(activity))
        {
            callImage.setColorFilter(getAccentColor());
            setActionClickListener(callLayout);
        }
        else
            callImage.setColorFilter(ThemeColors.inactiveColor);

        // Share is always greyed out and never gets a listener.
        shareImage.setColorFilter(ThemeColors.inactiveColor);
    }

    private void onActionClicked(View view)
    {
        // Routes a tap by the clicked row's id. Ids not listed are ignored.
        switch (view.getId())
        {
            case R.id.eventAction_editLayout:
                onEdit();
                break;
            case R.id.eventAction_deleteLayout:
                onDelete();
                break;
            case R.id.eventAction_copyLayout:
                onCopy();
                break;
            case R.id.eventAction_doneLayout:
                onDone();
                break;
            case R.id.eventAction_callLayout:
                onCall();
                break;
        }
    }

    private void onCall()
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "ToDoActionsDialogFragment", "onCall");
        // Checks for a number again before dialing, and dismisses even when there is none.
        if ((callAction != null) && (callAction.hasPhoneNumber(activity)))
            callAction.dialPhone(activity);
        dismiss();
    }

    private void onDone()
    {
        ToDoActions toDoActions = new ToDoActions("ToDoActionsDialogFragment", instance);
        toDoActions.performDone(activity);
        dismiss();
    }

    private void onCopy()
    {
        ToDoActions toDoActions = new ToDoActions("ToDoActionsDialogFragment", instance);
        toDoActions.performCopy(activity);
        dismiss();
    }

    private void onDelete()
    {
        ToDoActions toDoActions = new ToDoActions("ToDoActionsDialogFragment", instance);
        toDoActions.performDelete(activity);
        dismiss();
    }

    private void onEdit()
    {
        if ((instance == null) || (instance.getEvent() == null))
            return;
        if (instance.getEvent().isReadOnly(activity) || instance.getEvent().getStatus() == 128)
        {
            Bundle b = new Bundle();
            b.putInt("MainActivity_fragmentNew", 58);
            b.putParcelable("MainActivity_eventInstance", instance);
            EventBus.publish("event_fragment", b);
        }
        else
        {
            ToDoActions toDoActions = new ToDoActions("ToDoActionsDialogFragment", instance);
            toDoActions.performEdit(activity);
        }
        dismiss();
    }

    private void setActionClickListener(View v)
    {
        // Missing rows are skipped, so a layout without one of them still binds the others.
        if (v == null)
            return;
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onActionClicked(v);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the instance so that onCreateView can restore it after recreation.
        if (instance != null)
            outState.putParcelable("ToDoActionsDialogFragment_currentInstance", instance);
    }
}
