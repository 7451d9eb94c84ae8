/*
 * Picker dialog for choosing a print layout and three include options, then printing. loadItems
 * builds three options whose ids are the viewMode values, and selectItem records the choice and
 * refreshes the checkmarks. The three checkmark views each toggle one boolean. dismissPicker turns
 * the booleans into a flag mask and passes it, with pickerId2, to MonthPrint, WeekPrint or
 * MonthListPrint. The cancel button dismisses without printing.
 */
package com.oblavia.android.apps.live;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.oblavia.android.apps.live.framework.DebugLog;
import com.oblavia.android.apps.live.framework.Utility;
import com.oblavia.android.apps.live.print.MonthListPrint;
import com.oblavia.android.apps.live.print.MonthPrint;
import com.oblavia.android.apps.live.print.WeekPrint;
import com.oblavia.android.apps.live.widget.ListPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class PrintOptionsDialogFragment extends ListPickerFragment
{
    /**
     * Decoded once in loadItems and then shared by every instance of the dialog.
     */
    public static Bitmap listViewIcon;
    public static Bitmap monthViewIcon;
    public static Bitmap weekViewIcon;
    
    private int pickerId2 = -1;
    /**
     * Starts at 2, so the month-list option is checked when the dialog first opens.
     */
    private long viewMode = 2L;     // 0 = month, 1 = week, 2 = month list
    private boolean includeEmailReport = false;
    private boolean includeBirthdays = true;
    private boolean includeToDos = true;

    private ListPickerItem createOption(final int id, final String text, final Bitmap bitmap)
    {
        final ListPickerItem item = new ListPickerItem();
        item.id = id;
        item.text = text;

        // The row shows the bitmap with the dialog's accent color applied through a lighting
        // filter.
        item.iconBitmap = Utility.applyLightingFilter(bitmap, this.getAccentColor());

        // The option whose id equals viewMode is checked. With the default, only the option with
        // id 2 is checked.
        item.checked = (item.id == this.viewMode);
        item.maxLines = 2;
        return item;
    }

    private void printReport(final Activity activity)
    {
        // Bit 1 stands for birthdays, 2 for to-dos and 4 for the email report. With the defaults
        // (birthdays and to-dos on, email off) the mask is 1 | 2 = 3.
        int printFlags = 0;

        if (this.includeBirthdays)
            printFlags |= 1;

        if (this.includeToDos)
            printFlags |= 2;

        if (this.includeEmailReport)
            printFlags |= 4;

        // A viewMode other than 0, 1 or 2 prints nothing.
        if (this.viewMode == 0L)
            MonthPrint.print(activity, this.pickerId2, printFlags);
        else if (this.viewMode == 1L)
            WeekPrint.print(activity, this.pickerId2, printFlags);
        else if (this.viewMode == 2L)
            MonthListPrint.showMonthList(activity, this.pickerId2, printFlags);
    }

    private void toggleBirthdays(final ImageView checkmarkView, final View theView)
    {
        // Flips the flag and sets the icon to match, so the checkmark always shows the value that
        // printReport will use.
        this.includeBirthdays = !this.includeBirthdays;
        Utility.setCheckmarkIconDefault(checkmarkView, this.includeBirthdays);
    }

    private void toggleToDos(final ImageView checkmarkView, final View theView)
    {
        this.includeToDos = !this.includeToDos;
        Utility.setCheckmarkIconDefault(checkmarkView, this.includeToDos);
    }

    private void toggleEmailReport(final ImageView checkmarkView, final View theView)
    {
        this.includeEmailReport = !this.includeEmailReport;
        Utility.setCheckmarkIconDefault(checkmarkView, this.includeEmailReport);
    }


    private void onCancelClick(View v)
    {
        // Closes the dialog directly instead of going through dismissPicker, which is the path
        // that prints.
        dismiss();
    }

    public static PrintOptionsDialogFragment newInstance()
    {
        final PrintOptionsDialogFragment dialog = new PrintOptionsDialogFragment();
        dialog.enableIcons();
        return dialog;
    }

    @Override
    public void onContentCreated(final View contentView)
    {
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, "PrintOptionsDialogFragment", "onCreateView");

        final Button cancelButton = contentView.findViewById(R.id.printListpicker_cancel);

        final ImageView birthdayCheckmark = contentView.findViewById(R.id.print_includeBirthdays);
        final ImageView todosCheckmark = contentView.findViewById(R.id.print_includeToDos);
        final ImageView emailReportCheckmark = contentView.findViewById(R.id.print_emailReport);

        // The icons start from the field values, so they match the flags before any tap.
        Utility.setCheckmarkIconDefault(birthdayCheckmark, this.includeBirthdays);
        Utility.setCheckmarkIconDefault(todosCheckmark, this.includeToDos);
        Utility.setCheckmarkIconDefault(emailReportCheckmark, this.includeEmailReport);

        cancelButton.setBackgroundResource(getButtonBackground());

        birthdayCheckmark.setOnClickListener(theView -> toggleBirthdays(birthdayCheckmark, theView));
        todosCheckmark.setOnClickListener(theView -> toggleToDos(todosCheckmark, theView));
        emailReportCheckmark.setOnClickListener(theView -> toggleEmailReport(emailReportCheckmark, theView));
        cancelButton.setOnClickListener(theView -> onCancelClick(theView));
    }

    @Override
    protected String getHeaderText()
    {
        return getResources().getString(R.string.print_dialogHeader);
    }

    @Override
    protected List<ListPickerItem> loadItems()
    {
        final Resources res = this.getResources();

        // initialize icons
        if (listViewIcon == null)
            listViewIcon = BitmapFactory.decodeResource(res, R.drawable.launchview_list_28);

        if (monthViewIcon == null)
            monthViewIcon = BitmapFactory.decodeResource(res, R.drawable.launchview_grid_28);

        if (weekViewIcon == null)
            weekViewIcon = BitmapFactory.decodeResource(res, R.drawable.launchview_grid2_28);

        List<ListPickerItem> items = new ArrayList<>();

        // The options are listed as list, week, month, so their ids (2, 1, 0) do not follow their
        // positions.
        items.add(this.createOption(2, res.getString(R.string.menuOption_eventListView), listViewIcon));
        items.add(this.createOption(1, res.getString(R.string.menuOption_eventWeekView), weekViewIcon));
        items.add(this.createOption(0, res.getString(R.string.menuOption_eventMonthView), monthViewIcon));
        
        return items;
    }

    @Override
    protected void dismissPicker()
    {
        // The report is started with the activity before the dialog is dismissed.
        this.printReport(this.getActivity());
        this.dismiss();
    }

    @Override
    protected void selectItem(long fmrId)
    {
        // Choosing an option only moves the checkmark. Printing waits for dismissPicker.
        this.viewMode = fmrId;
        this.refreshItems();
    }

    /**
     * Passed unchanged to whichever print call runs. It stays -1 if this is never called.
     */
    public void setPickerId2(int pickerId2)
    {
        this.pickerId2 = pickerId2;
    }

    @Override
    protected int resolveDialogLayout()
    {
        return R.layout.dialog_printoptions;
    }
}
