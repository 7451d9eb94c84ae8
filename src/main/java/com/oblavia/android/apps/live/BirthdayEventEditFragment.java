/*
 * Runs a screen for creating or editing a birthday-style event (birthday, anniversary, wedding or
 * other), working on a private copy of the event and its list of extended properties, which hold
 * attachments. Before any picker opens and before saving or discarding, copyFieldsToEvent copies
 * the typed text into the event, and updateViews then repaints every view from the event. Dialog
 * and fragment pickers send their choice back on the "event_dialog" bus topic, which
 * handleDialogResult sorts by picker id; gallery, camera and attachment results arrive through
 * onActivityResult instead. Bus subscriptions are built in onActivityCreated, active only between
 * onStart and onStop, and the title bar's right and left buttons save or offer to discard.
 */
package com.oblavia.android.apps.live;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.oblavia.android.apps.live.calutil.AttendeeUtil;
import com.oblavia.android.apps.live.calutil.BirthdayUtil;
import com.oblavia.android.apps.live.calutil.EvUtilAttachment;
import com.oblavia.android.apps.live.calutil.EventDateTimeText;
import com.oblavia.android.apps.live.calutil.EventUtil;
import com.oblavia.android.apps.live.calutil.CalendarNotifications;
import com.oblavia.android.apps.live.calutil.EventIcons2;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.DesignTheme;
import com.oblavia.android.apps.live.framework.EventBus;
import com.oblavia.android.apps.live.framework.Subscription;
import com.oblavia.android.apps.live.framework.ThemeColors;
import com.oblavia.android.apps.live.integration.AttendeeLookup;
import com.oblavia.android.apps.live.integration.CalendarEntry;
import com.oblavia.android.apps.live.model.Tech149Calendar;
import com.oblavia.android.apps.live.model.Tech149Event;
import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.listitem.ListItem;
import com.oblavia.android.apps.live.listitem.AttachmentItem;
import com.oblavia.android.apps.live.listitem.ButtonRowItem;
import com.oblavia.android.apps.live.widget.NetworkImageView;
import com.oblavia.android.apps.live.widget.Tech149AutoCompleteTextView;
import com.oblavia.android.apps.live.widget.ScreenFragment;
import com.oblavia.android.apps.live.widget.TextPickerDialog;
import com.oblavia.android.apps.live.widget.DatePickerDialog2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class BirthdayEventEditFragment extends ScreenFragment {

    /**
     * Working copy of the event being edited; set by setEvent, restored in onCreate, or created in
     * onCreateView when still null.
     */
    private Tech149Event event = null;
    /**
     * Extended properties of the event, of which attachments (prop type 3) are shown; null until
     * restored, queried or first added.
     */
    private List<Tech149EventXProp> eventProps = null;
    /**
     * Calendar id the event had when passed to setEvent; saveBirthday compares it with the current
     * calendar to detect a move.
     */
    private long lastCalId = -1;

    private MainActivity activity = null;
    private Subscription titleBarLeftHandler = null;
    private Subscription titleBarRightHandler = null;
    private Subscription dialogHandler = null;
    private Subscription asyncResultHandler = null;
    private LayoutInflater inflater = null;

    /**
     * Target of the last color pick: 0 colors the event itself, any other value sets its
     * foreground color; passed back to the color picker on the next open.
     */
    private int applyTo = 0;

    private NetworkImageView eventIcon = null;
    private ImageView photoIcon = null;
    private ImageView takePhotoIcon = null;
    private ImageView colorIcon = null;
    private android.widget.Button calendarButton = null;
    private View calendarSourceView = null;
    private Tech149AutoCompleteTextView nameField = null;
    private EditText emailField = null;
    private EditText mobileField = null;
    private android.widget.Button typeButton = null;
    private android.widget.Button dateButton = null;
    private android.widget.Button reminderButton = null;
    private EditText notesField = null;
    private ImageView reminderIcon = null;
    private LinearLayout attachmentsLayout = null;

    /**
     * Shared click handler for the photo, camera, color, calendar, type, date and reminder
     * controls; ids not listed are ignored.
     */
    private void dispatchClick(View view) {

        switch (view.getId()) {

            case R.id.event_editPhotoLayout:
                pickPhoto();
                break;

            case R.id.event_takePhotoLayout:
                startCamera();
                break;

            case R.id.event_editColorLayout:
                openColorPicker();
                break;

            case R.id.event_calendar:
                openCalendarPicker();
                break;

            case R.id.calBirthday_editType:
                openTypePicker();
                break;

            case R.id.calBirthday_editDate:
                openDatePicker();
                break;

            case R.id.event_reminder:
                openReminderPicker();
                break;

            default:
                return;
        }
    }

    private void setClickListener(View view) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                dispatchClick(v);
            }
        });
    }

    /**
     * Copies the fields first because the picked value returns through handleDialogResult, whose
     * updateViews rewrites every field from the event and would drop unsaved typing.
     */
    private void openDatePicker() {

        copyFieldsToEvent();

        Utility.hideSoftKeyboard(activity, nameField);

        boolean haveDate = event.getDTStart() != -1;
        long defaultMillis = Calendar.getInstance().getTimeInMillis();

        // An event with no start (-1) opens the picker on the current time instead of a stored
        // birthday.
        long millis = haveDate ? BirthdayUtil.getBirthdayLocalMillis(event) : defaultMillis;

        DatePickerDialog2 dialog = DatePickerDialog2.newInstance(millis);
        // Picker id 229 is matched in handleDialogResult, where the picked value goes through
        // BirthdayUtil.getUTCMillis.
        dialog.setPickerId(229);
        dialog.show(activity.getSupportFragmentManager(), "setBirthdayDate");
    }

    /**
     * The map keys 0, 2, 4 and 8 are the subtype values stored by setSubType when picker 234
     * returns, and updateViews maps them back to labels.
     */
    private void openTypePicker() {

        copyFieldsToEvent();

        Utility.hideSoftKeyboard(activity, nameField);

        HashMap<Integer, String> items = new HashMap<Integer, String>();

        items.put(0, activity.getString(R.string.calBirthday_editTypeBirthday));
        items.put(2, activity.getString(R.string.calBirthday_editTypeAnniversary));
        items.put(4, activity.getString(R.string.calBirthday_editTypeWedding));
        items.put(8, activity.getString(R.string.calBirthday_editTypeOther));

        TextPickerDialog dialog = TextPickerDialog.newInstance(items, event.getSubType());

        dialog.setHeader(activity.getString(R.string.calBirthday_editType));
        dialog.setPickerId(234);
        // Sort mode and size ratios belong to TextPickerDialog; the preselected key is the event's
        // current subtype.
        dialog.setSortMode(1);
        dialog.setRatios(0.9, 0.5);

        dialog.show(activity.getSupportFragmentManager(), "pickType");
    }

    /**
     * The reminder screen returns with picker id 1, whose branch in handleDialogResult reads the
     * reminder type and three minute values.
     */
    private void openReminderPicker() {

        copyFieldsToEvent();

        Utility.hideSoftKeyboard(activity, nameField);

        CalEventDetailFragment f = CalEventReminderFragment.newInstance();
        f.setPickerId(1);
        f.setEvent(event);

        activity.replaceFragmentClearStack(f);
    }

    /**
     * The result comes back in onActivityResult with request code 232 and is applied as the event
     * image.
     */
    private void pickPhoto() {

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventBirthdayEditFragment",
                "setPhoto");

        copyFieldsToEvent();

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        startActivityForResult(photoPickerIntent, 232);
    }

    /**
     * A null camera intent ends the call quietly, and any exception is only logged, so the screen
     * stays as it was.
     */
    private void startCamera() {

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventBirthdayEditFragment",
                "startCamera");

        copyFieldsToEvent();

        try {
            Intent intent = EventUtil.createCameraIntent(activity);
            if (intent == null) {
                return;
            }
            startActivityForResult(intent, 235);

        } catch (Exception e) {
            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventBirthdayEditFragment",
                    "startCamera: EXCEPTION e=" + e);
        }
    }

    /**
     * Picker id 4 is handled in handleDialogResult, which reads back the applyTo choice passed in
     * here.
     */
    private void openColorPicker() {

        copyFieldsToEvent();

        CalEventDetailColorFragment f = CalEventDetailColorFragment.newInstance();
        f.setPickerId(4);
        f.enableApplyTo(applyTo);

        activity.replaceFragmentClearStack(f);
    }

    /**
     * Picker id 0 brings back a calendar id, which handleDialogResult resolves into a calendar and
     * source for the event.
     */
    private void openCalendarPicker() {

        Utility.hideSoftKeyboard(activity, nameField);

        copyFieldsToEvent();

        CalEventDetailFragment f = CalendarEventDefaultFragment.newInstance(1, 1);
        f.setPickerId(0);
        f.setEvent(event);

        activity.replaceFragmentClearStack(f);
    }

    /**
     * Fills the email field from AttendeeLookup for the entry's account name and the mobile field
     * from the entry's getTimeZone value, then folds both into the organizer through
     * copyFieldsToEvent. The event source is read beforehand and set again afterwards, so it stays
     * as it was.
     */
    private void applySuggestion(CalendarEntry entry) {

        if (entry == null) {
            return;
        }

        String email = AttendeeLookup.findEmail(activity, entry.getAccountName());
        String mobile = entry.getTimeZone();
        String source = event.getSource();

        emailField.setText(email == null ? "" : email);
        mobileField.setText(mobile == null ? "" : mobile);

        event.setSource(source);

        Utility.hideSoftKeyboard(activity, nameField);

        copyFieldsToEvent();

        updateViews();
    }

	/**
	 * Applies a picker result to the event according to its picker id, then repaints. A selected
	 * value of -1 means nothing was chosen and leaves the event unchanged, except in the reminder
	 * branch, which reads its own keys.
	 */
	private void handleDialogResult(Bundle bundle) {

		if (bundle == null) {
			return;
		}

		Tech149Session session = null;
		Tech149Calendar calendar = null;

		int pickerId = bundle.getInt("Tech149ListPicker_fickerId", -1);
		long selectedValue = bundle.getLong("Tech149ListPicker_itemId", -1);

		// Calendar choice: with no active session, or no calendar of that id for the user, the
		// method returns before updateViews and nothing changes.
		if (pickerId == 0) {

			session = Tech149Session.getActiveSession();
			if (session == null) {
				return;
			}

			long userId = session.getUserId();
			long calendarId = selectedValue;
			calendar = Tech149Calendar.findCalendarById(activity, userId, calendarId);
			if (calendar == null) {
				return;
			}

			event.setCalId(calendarId);
			event.setSource(calendar.getSource());

		} else if (pickerId == 1) {

			// Missing keys default to -1 for the type and first reminder and to 0 for the second
			// and third reminders.
			event.setReminderType(bundle.getInt("CalEventDetailReminderFragment_extraReminderType", -1));

			int minutes = bundle.getInt("CalEventDetailReminderFragment_extraReminderMin", -1);
			event.setReminderMin(minutes);

			event.setReminderMin2(bundle.getInt("CalEventDetailReminderFragment_extraReminderMin2", 0));

			event.setReminderMin3(bundle.getInt("CalEventDetailReminderFragment_extraReminderMin3", 0));

		} else if (pickerId == 229) {

			if (selectedValue != -1) {
				event.setDTStart(BirthdayUtil.getUTCMillis(selectedValue));
			}

		} else if (pickerId == 234) {

			if (selectedValue != -1) {
				event.setSubType((int)selectedValue);
			}

		} else if (pickerId == 4) {

			// For example, with applyTo 0 a picked color goes to setColor; with 1 it goes to
			// setFgColor. The applyTo value is kept so the next color pick starts with the same
			// target.
			if (selectedValue != -1) {

				int color = (int) selectedValue;

				applyTo = bundle.getInt("CalEventDetailColorFragment_applyTo", 0);

				if (applyTo == 0) {
					event.setColor(color);
				} else {
					event.setFgColor(color);
				}
			}
		}

		updateViews();
	}

    /**
     * Validates and stores the event, returning true when the screen may close and false when it
     * must stay open. With no active session it returns true without storing anything.
     */
    private boolean saveBirthday() {

        Tech149Session session = Tech149Session.getActiveSession();
        if (session == null) {
            return true;
        }

        copyFieldsToEvent();

        boolean haveTitle = !Utility.isEmpty(event.getTitle());
        boolean haveDate = event.getDTStart() != -1;

        // Only an event already stored (cache id not -1) whose calendar differs from the one it
        // had in setEvent counts as moved; a new event never does.
        boolean calendarChanged = event.getCacheId() != -1 && event.getCalId() != lastCalId;

        // A blank title or a missing date (-1) shows a toast and keeps the screen open.
        if (!haveTitle || !haveDate) {

            int messageId = R.string.calBirthday_editMessageNoFields;
            Utility.showToast(activity, messageId);

            return false;
        }

        long userId = session.getUserId();

		DebugLog.log(DebugLog.LogCategory.DATA, "CalEventBirthdayEditFragment",
				"saveBirthday source=" + event.getSource() +
						" haveBitmap=" + !Utility.isEmpty(event.getIconUrl()) +
						" calChanged=" + calendarChanged);

		if (calendarChanged) {

            // remove the stored event from its old calendar and save a copy in the new one
            Tech149Event.getByCacheId(activity, userId, event.getCacheId()).softDelete(activity);

            // For example, an event stored in calendar 5 and moved to 7: the stored copy is
            // soft-deleted and the edited event is copied through the true-flag constructor before
            // the commit below.
            event = new Tech149Event(event, true);
        }

		// The label is only passed to logEvent and is worked out after any calendar move, from the
		// cache id of the event that is about to be committed.
		String action = event.getCacheId() != -1 ?
				"tech149_update" :
				"tech149_create";

        event.commitWithXProps(activity, userId, eventProps);

        activity.logEvent(BirthdayEventEditFragment.this.getScreenName(), "birthday", action);

        return true;
    }

    /**
     * The positive button, labelled cancel, only closes the dialog. The negative discard button
     * removes properties that were never saved and then leaves the screen without committing.
     */
    private void confirmDiscardChanges() {

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventBirthdayEditFragment",
                "confirmDiscardChanges");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                DesignTheme.getAlertDialogStyle());

        String message = getResources().getString(R.string.calEvent_editMessageDiscardChanges);

        builder.setMessage(message);

        builder.setCancelable(true);

        builder.setPositiveButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setNegativeButton(R.string.discard,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Tech149EventXProp.removeUnsavedProps(activity, eventProps);

                        activity.finishOrReturnHome();
                    }
                });

        builder.create().show();
    }

    /**
     * Moves the typed text into the event; any view that is still null is skipped. The organizer
     * is a composite string: the name and address parts are kept from the current organizer, and
     * the email and mobile parts are replaced by the field contents.
     */
    private void copyFieldsToEvent() {

        if (nameField != null) {
            String title = nameField.getText().toString();
            event.setTitle(title);
        }

        if (notesField != null) {
            String notes = notesField.getText().toString();
            event.setDescription(notes);
        }

        String email = null;
        String mobile = null;

        if (emailField != null) {
            email = emailField.getText().toString();
        }
        if (mobileField != null) {
            mobile = mobileField.getText().toString();
        }

        String organizer = event.getOrganizer();

        String orgName = AttendeeUtil.getEntityName(organizer);
        String orgNote = AttendeeUtil.getEntityAddress(organizer);

        String entryName = AttendeeUtil.joinEntity(email, orgName, orgNote, mobile);

        event.setOrganizer(entryName);
    }

    /**
     * Repaints all views from the event, so any field text not yet copied by copyFieldsToEvent is
     * overwritten. With no calendar for the event it returns before touching a view.
     */
    private synchronized void updateViews() {

        Resources res = getResources();

        boolean haveDate = event.getDTStart() != -1;
        String title = event.getTitle();
        String notes = event.getDescription();
        String organizerStr = event.getOrganizer();
        // Email and mobile are read back from the organizer through getEntityType and
        // getEntityExtra; an email equal to "facebook" is shown as empty.
        String email = AttendeeUtil.getEntityType(organizerStr);
        String mobile = AttendeeUtil.getEntityExtra(organizerStr);
        int type = event.getSubType();
        int[] colors = event.getDisplayColors(activity);
        Tech149Calendar calendar = event.getCalendar(activity);

        String reminder = null;

        if (calendar == null) {
            return;
        }

        if (Utility.stringEquals(email, "facebook")) {
            email = null;
        }

        reminder = EventDateTimeText.reminderSummary(activity, event);

        String dateText = null;
        if (!haveDate) {

            dateText = res.getString(R.string.calBirthday_editDateNotSet);

        } else {

            Calendar c = Calendar.getInstance();
            long millis = BirthdayUtil.getBirthdayLocalMillis(event);
            c.setTimeInMillis(millis);
            // the year 1789 marks a date without a known year
            boolean showYear = c.get(Calendar.YEAR) != 1789;
            dateText = EventDateTimeText.formatDate(millis, showYear);
        }

        EventIcons2.bindEventIcon(activity, event, 100, eventIcon);

        photoIcon.setColorFilter(getColorScheme());
        takePhotoIcon.setColorFilter(getColorScheme());

        // The first display color is used if it is set; otherwise the second one colors the icon.
        if (colors[0] != ThemeColors.NO_COLOR) {

            colorIcon.setColorFilter(colors[0]);

        } else {
            colorIcon.setColorFilter(colors[1]);
        }

        calendarButton.setText(calendar.getCalName());
        calendarSourceView.setBackgroundDrawable(EventIcons2.calendarDrawable(activity, calendar, 24));

        // The false argument is passed to the name field's own setText overload.
        nameField.setText(title == null ? "" : title, false);
        emailField.setText(email == null ? "" : email);
        mobileField.setText(mobile == null ? "" : mobile);
        dateButton.setText(dateText);
        reminderButton.setText(reminder == null ? "" : reminder);

        // The reminder icon is greyed when the event has no date or its calendar has notifications
        // off.
        if (!haveDate || !CalendarNotifications.isCalendarNotifying(activity, calendar.getCacheId())) {

            reminderIcon.setColorFilter(ThemeColors.disabledColor);

        } else {

            reminderIcon.setColorFilter(getColorScheme());
        }

		// Attachments are offered only for calendars of the app's own account. The section is
		// cleared and rebuilt on every call, with the add button first and then one row per live
		// attachment.
		if (calendar.isTech149Account()) {

			attachmentsLayout.setVisibility(View.VISIBLE);
			attachmentsLayout.removeAllViews();

			ButtonRowItem item = new ButtonRowItem(new ListItem.ActionListener() {

				@Override
				public void onAction() {
					// Starts attachment picking for the current property list; the picked item
					// comes back through onActivityResult with code 234.
					EvUtilAttachment.startAttachmentPick(activity, BirthdayEventEditFragment.this, BirthdayEventEditFragment.this.eventProps);
				}
			});

			item.setText(getString(R.string.calEvent_addAttachment));
			item.setIcon(R.drawable.event_edit_attachment_40, getColorScheme());
			item.bind(BirthdayEventEditFragment.this.inflater, attachmentsLayout);

			if (eventProps != null) {

				for (Tech149EventXProp p : eventProps) {

					// only attachments that are not deleted
					if (p.getPropType() != 3) {
						continue;
					}

					if (p.getState() == -4) {
						continue;
					}

					final AttachmentItem attachmentItem = new AttachmentItem(p, 1);

					attachmentItem.setDeleteListener(new AttachmentItem.DeleteListener() {

						@Override
						public void onDeleteRequested(String editId) {

							// Marks the event modified so leaving the screen asks about
							// discarding, then rebuilds the list.
							event.markModified();
							updateViews();
						}
					});

					attachmentItem.setDetailsListener(new AttachmentItem.DetailsListener() {

						@Override
						public void onDetailsRequested() {

							// Keeps typed text in the event before the attachment details take
							// over.
							Utility.hideSoftKeyboard(activity, nameField);
							copyFieldsToEvent();
						}
					});

					attachmentItem.bind(activity, inflater, attachmentsLayout);

					// Properties still in state 0 are handed to startUpload; each outcome comes
					// back as async task 413.
					if (p.getState() == 0) {

						EvUtilAttachment.startUpload(getAppContext(), p);
					}
				}
			}

		} else {

			attachmentsLayout.setVisibility(View.GONE);
		}

        notesField.setText(notes == null ? "" : notes);

        // Subtypes 8 and 16 both show Other, and any value not listed, including 0, shows
        // Birthday.
        switch (type) {

            case 2:
                typeButton.setText(res.getString(R.string.calBirthday_editTypeAnniversary));
                break;

            case 4:
                typeButton.setText(res.getString(R.string.calBirthday_editTypeWedding));
                break;

            case 8:
            case 16:
                typeButton.setText(res.getString(R.string.calBirthday_editTypeOther));
                break;

            default:
                typeButton.setText(res.getString(R.string.calBirthday_editTypeBirthday));
                break;
        }
    }

    /**
     * Takes a copy of the given event (false-flag constructor), so edits stay off the caller's
     * object until save. A null argument is ignored.
     */
    public void setEvent(Tech149Event aEvent) {

        if (aEvent == null) {
            return;
        }

        event = new Tech149Event(aEvent, false);

        // An empty organizer gets the ":::" value and the modified flag is cleared, so this change
        // alone does not trigger the discard prompt.
        if (Utility.isEmpty(event.getOrganizer())) {

            event.setOrganizer(":::");
            event.clearModified();
        }

        // Taken from the original event, so that saveBirthday can later tell if the calendar was
        // changed.
        lastCalId = aEvent.getCalId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        activity.setTitleLeftText(R.string.cancel);
        activity.setTitleRightText(R.string.save);

        // Right title button (save): closes the screen only when saveBirthday returns true, so a
        // failed check leaves the screen open with its toast.
        titleBarRightHandler = new Subscription(getScreenName(),
                "event_titleBarRight");
        titleBarRightHandler.setListener(
                new Subscription.Listener() {
                    @Override
                    public void onEvent(String topic, Bundle extras) {

                        Utility.hideSoftKeyboard(activity, nameField);

                        if (!saveBirthday()) {
                            return;
                        }

                        activity.finishOrReturnHome();
                    }
                });

        // Left title button (cancel): asks before discarding when the event is modified; otherwise
        // leaves at once.
        titleBarLeftHandler = new Subscription(getScreenName(),
                "event_titleBarLeft");
        titleBarLeftHandler.setListener(
                new Subscription.Listener() {
                    @Override
                    public void onEvent(String topic, Bundle extras) {

                        Utility.hideSoftKeyboard(activity, nameField);

                        copyFieldsToEvent();

                        if (event.isModified()) {
                            confirmDiscardChanges();
                            return;
                        }

                        activity.finishOrReturnHome();
                    }
                });

        dialogHandler = new Subscription(getScreenName(),
                "event_dialog");
        dialogHandler.setListener(
                new Subscription.Listener() {
                    @Override
                    public void onEvent(String topic, Bundle extras) {

                        handleDialogResult(extras);
                    }
                }
        );
        // Task 413 reports an attachment upload: a non-zero result drops that attachment by its
        // edit id and shows an error, and any result repaints the list.
        asyncResultHandler = new Subscription(getScreenName(),
                "event_asyncTaskedFinished");
        asyncResultHandler.setListener(
                new Subscription.Listener() {
                    @Override
                    public void onEvent(String topic, Bundle extras) {

                        if (extras == null) {
                            return;
                        }

                        int asyncTaskId = extras.getInt("MainActivity_asyncTaskId", -1);

                        switch (asyncTaskId) {

                            case 413: {

                                final int result = extras.getInt("com.oblavia.android.apps.live.calutil.EvUtilAttachment_attaResult");

                                if (result != 0) {
                                    String editId = extras.getString("com.oblavia.android.apps.live.calutil.EvUtilAttachment_attaEditId");
                                    EvUtilAttachment.removeAttachment(activity, eventProps, editId);
                                    EvUtilAttachment.showErrorMessage(activity, result);
                                }
                                updateViews();
                                break;
                            }
                        }
                    }
                });

        // isReady returns false while the discard prompt is shown, so the screen is not left until
        // the user chooses; getColor's -1 and the empty reload add no behaviour.
        setListener(new ScreenFragment.ScreenListener() {

            @Override
            public boolean isReady() {

                copyFieldsToEvent();

                if (event.isModified()) {

                    confirmDiscardChanges();
                    return false;
                }

                return true;
            }

            @Override
            public int getColor() {
                return -1;
            }

            @Override
            public void reload() {

            }
        });
    }

    /**
     * Results other than RESULT_OK are ignored. Code 234 adds an attachment property, creating the
     * list on first use; 232 and 235 store a gallery or camera image at size 336.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 234) {

            Tech149EventXProp p = EvUtilAttachment.createAttachmentProp(event, data);
            // No property could be made from the returned data, so the user gets a toast and the
            // event stays unmodified.
            if (p == null) {

                int messageID = R.string.calEvent_addAttachmentMessageNoResult;
                Utility.showToast(activity, messageID);

                DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventBirthdayEditFragment",
                        "onActivityResult xProp=null");

            } else {

                if (eventProps == null) {
                    eventProps = new ArrayList<Tech149EventXProp>();
                }
                eventProps.add(p);
                event.markModified();
            }
            updateViews();

        } else if (requestCode == 232) {
            EventUtil.applyIntentImage(activity, event, data, 336);
            updateViews();

        } else if (requestCode == 235) {
            EventUtil.applyCameraImage(activity, event, 336);
            updateViews();
        }
    }

    /**
     * Restores the state written by onSaveInstanceState; a restored event makes onCreateView take
     * the edit branch instead of creating a new one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            event = savedInstanceState.getParcelable("CalEventBirthdayEditFragment_currentEvent");

            lastCalId = savedInstanceState.getLong("CalEventBirthdayEditFragment_lastCalId", -1);

            eventProps = Tech149EventXProp.readListFromBundle(savedInstanceState);
        }
    }

    /**
     * Binds the views, sets the activity field that most other methods rely on, sets up a new or
     * existing event, wires the name autocomplete and finally calls updateViews.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventBirthdayEditFragment",
                "onCreateView");

        this.inflater = inflater;
        this.activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.fragment_cal_birthdayedit, container, false);

        eventIcon = (NetworkImageView) view.findViewById(R.id.event_icon);
        photoIcon = (ImageView) view.findViewById(R.id.event_editPhoto);
        takePhotoIcon = (ImageView) view.findViewById(R.id.event_takePhoto);
        colorIcon = (ImageView) view.findViewById(R.id.event_editColor);
        calendarButton = (android.widget.Button) view.findViewById(R.id.event_calendar);
        calendarSourceView = view.findViewById(R.id.event_calendarSource);
        nameField = (Tech149AutoCompleteTextView) view.findViewById(R.id.calBirthday_editName);
        emailField = (EditText) view.findViewById(R.id.calBirthday_editEMail);
        mobileField = (EditText) view.findViewById(R.id.calBirthday_editMobile);
        typeButton = (android.widget.Button) view.findViewById(R.id.calBirthday_editType);
        dateButton = (android.widget.Button) view.findViewById(R.id.calBirthday_editDate);
        reminderButton = (android.widget.Button) view.findViewById(R.id.event_reminder);
        notesField = (EditText) view.findViewById(R.id.event_notes);
        reminderIcon = (ImageView) view.findViewById(R.id.calEvent_reminderIcon);
        attachmentsLayout = (LinearLayout) view.findViewById(R.id.event_attachmentsLayout);

        LinearLayout editPhotoLayout = (LinearLayout) view.findViewById(R.id.event_editPhotoLayout);
        LinearLayout takePhotoLayout = (LinearLayout) view.findViewById(R.id.event_takePhotoLayout);
        LinearLayout colorLayout = (LinearLayout) view.findViewById(R.id.event_editColorLayout);

        ImageView typeIcon = (ImageView) view.findViewById(R.id.calBirthday_editTypeImage);
        ImageView dateIcon = (ImageView) view.findViewById(R.id.calBirthday_editDateImage);
        ImageView emailIcon = (ImageView) view.findViewById(R.id.calBirthday_editEMailImage);
        ImageView mobileIcon = (ImageView) view.findViewById(R.id.calBirthday_editMobileImage);

        typeIcon.setColorFilter(getColorScheme());
        dateIcon.setColorFilter(getColorScheme());
        emailIcon.setColorFilter(getColorScheme());
        mobileIcon.setColorFilter(getColorScheme());

        nameField.setContentRootView(view);

        setClickListener(editPhotoLayout);
        setClickListener(takePhotoLayout);
        setClickListener(colorLayout);
        setClickListener(calendarButton);
        setClickListener(typeButton);
        setClickListener(dateButton);
        setClickListener(reminderButton);

        // Without a camera the take-photo control is hidden, so startCamera cannot be reached from
        // it.
        if (!Utility.hasCamera(activity)) {

            DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "CalEventBirthdayEditFragment",
                    "hasCamera=false");

            takePhotoLayout.setVisibility(View.GONE);
        }

        // No event yet: a new own-birthday event is created, given the ":::" organizer and left
        // unmodified, with no properties, under the Add title.
        if (event == null) {

            event = BirthdayUtil.createOwnBirthdayEvent(activity);

            event.setOrganizer(":::");
            event.clearModified();

            eventProps = null;

            activity.setTitleCenterResource(R.string.titlebar_AddEvent);

        } else {

            Tech149Session session = Tech149Session.getActiveSession();
            // Properties are queried from storage only if none were restored and a session is
            // active; they stay null otherwise.
            if (eventProps == null && session != null) {

                long userId = session.getUserId();
                long eventId = event.getCacheId();

                eventProps = Tech149EventXProp.queryListForEvent(activity, userId, eventId);
            }

            activity.setTitleCenterResource(R.string.titlebar_EditEvent);
        }

        final ContactsAutoCompleteAdapter adapter = new ContactsAutoCompleteAdapter(activity);
        adapter.refreshData(activity, false);

        nameField.setAdapter(adapter);
        // Suggestions start after one typed character.
        nameField.setThreshold(1);

        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus && nameField != null) {

                    // Moves the cursor to the start when the field loses focus.
                    nameField.setSelection(0);
                }
            }
        });

        nameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {

                // A position beyond the adapter's count is logged and ignored instead of being
                // read.
                if (position >= adapter.getCount()) {

                    DebugLog.log(DebugLog.LogCategory.DATA, "CalEventBirthdayEditFragment",
                            "onClick: EXCEPTION: pos=" + position + "cnt=" + adapter.getCount());

                    return;
                }

                CalendarEntry entry = (CalendarEntry) adapter.getItem(position);
                applySuggestion(entry);
            }
        });

        DesignTheme.applyThemeToView(view);

        updateViews();

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Flushes a bus event still pending, after onStart has subscribed the handlers.
        EventBus.flushPendingEvent();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // These keys must match those read in onCreate.
        savedInstanceState.putParcelable("CalEventBirthdayEditFragment_currentEvent", event);

        savedInstanceState.putLong("CalEventBirthdayEditFragment_lastCalId", lastCalId);

        Tech149EventXProp.writeListToBundle(savedInstanceState, eventProps);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Handlers are subscribed only while the fragment is started; onStop removes all four.
        EventBus.subscribe(titleBarLeftHandler);
        EventBus.subscribe(titleBarRightHandler);
        EventBus.subscribe(dialogHandler);
        EventBus.subscribe(asyncResultHandler);
    }

    @Override
    public void onStop() {

        super.onStop();

        EventBus.unsubscribe(titleBarLeftHandler);
        EventBus.unsubscribe(titleBarRightHandler);
        EventBus.unsubscribe(dialogHandler);
        EventBus.unsubscribe(asyncResultHandler);
    }

    @Override
    public String getScreenName() {

        // Owner name for the bus subscriptions and the screen name passed to logEvent.
        return "CalEventBirthdayEditFragment";
    }
}
