/*
 * Shows one calendar as a column of rows built into a content container, above a bottom bar with
 * edit, delete and export buttons. refresh clears that container and rebuilds it from the held
 * calendar, calling populateActions and then populateAudience; it runs when the view is created,
 * after the visibility toggle and after an audience change finishes. Navigation works by
 * publishing bundles on the "event_fragment" channel of EventBus, and picker results come back
 * through a subscription that is registered only between onResume and onPause. The calendar is set
 * by newInstance and kept across recreation through the instance state bundle, while the view
 * binding lives from onCreateView to onDestroyView.
 */
package com.oblavia.android.apps.live.calendar.detail

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.oblavia.android.apps.live.CalendarEditAudienceDialogFragment
import com.oblavia.android.apps.live.MainActivity
import com.oblavia.android.apps.live.R
import com.oblavia.android.apps.live.Tech149Session
import com.oblavia.android.apps.live.calendar.ViewCalendarBinding
import com.oblavia.android.apps.live.calendartoggle.CalendarToggler
import com.oblavia.android.apps.live.calutil.CalendarNotifications
import com.oblavia.android.apps.live.calutil.CalendarShareMessages
import com.oblavia.android.apps.live.framework.DebugLog
import com.oblavia.android.apps.live.framework.DesignTheme
import com.oblavia.android.apps.live.framework.EventBus
import com.oblavia.android.apps.live.framework.Subscription
import com.oblavia.android.apps.live.framework.ThemeColors
import com.oblavia.android.apps.live.framework.Utility
import com.oblavia.android.apps.live.integration.CalendarSharing
import com.oblavia.android.apps.live.model.Tech149CalAudience
import com.oblavia.android.apps.live.model.Tech149Calendar
import com.oblavia.android.apps.live.model.Tech149Event
import com.oblavia.android.apps.live.listitem.EventActionItem
import com.oblavia.android.apps.live.listitem.ListItem
import com.oblavia.android.apps.live.listitem.SectionHeaderItem
import com.oblavia.android.apps.live.listitem.SettingCheckboxItem
import com.oblavia.android.apps.live.widget.AvatarRenderer
import com.oblavia.android.apps.live.widget.ScreenFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Collections
import java.util.Locale

/**
 * Shows a calendar's details, actions and audience.
 */
class CalendarDetailFragment : ScreenFragment() {
    /**
     * Non-null only from onCreateView to onDestroyView; getBinding throws outside that window,
     * which is why showLoading and the coroutine in sendAudienceUpdate check first.
     */
    private var binding: ViewCalendarBinding? = null

    override fun getScreenName(): String = "CalendarDetailFragment"

    /**
     * Assigned by a cast in onCreateView, so methods that use activity!! must not run before the
     * view exists.
     */
    private var activity: MainActivity? = null
    /**
     * Set by newInstance, restored in onCreate and replaced by the visibility toggle; code that
     * reads it returns early or skips its work when it is null.
     */
    private var calendar: Tech149Calendar? = null
    /**
     * Assigned in onCreateView; every row builder called by refresh uses it, so refresh must not
     * run earlier.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * Created on first use in loadAvatar and reused for every later avatar.
     */
    private var avatarLoader: AvatarRenderer? = null

    /**
     * Both subscriptions are built when the fragment is constructed, get their listeners in
     * onActivityCreated and are registered and removed in onResume and onPause.
     */
    private val eventDialogKey: Subscription = Subscription(screenName, "event_dialog")
    private val titleBarLeftKey: Subscription = Subscription(screenName, "event_titleBarLeft")

    /**
     * The tag comes from the clicked row view; nothing happens unless it is a Tech149CalAudience
     * or when there is no activity to host the dialog.
     */
    private fun showAudienceEditor(tag: Any){
        if (tag is Tech149CalAudience) {
            val frag = CalendarEditAudienceDialogFragment.newInstance(tag, calendar)
            activity?.let { act ->
                frag.show(act.supportFragmentManager, "calendarEditAudience")
            }
        }
    }

 override fun onActivityCreated(savedInstanceState: Bundle?) {
         super.onActivityCreated(savedInstanceState)
        activity?.setTitleBarLeftButton(R.drawable.titlebar_button_back_48)
        activity?.setTitleBarRightButtons(-1)
        calendar?.let{ setTitle(it) }
     // Listeners are attached here, before onResume subscribes the keys, so events flushed in
     // onResume already have a handler.
     eventDialogKey.setListener(object : Subscription.Listener{
         override fun onEvent(eventName: String, args: Bundle?) {
             handlePickerResult(args)
         }
     })
     titleBarLeftKey.setListener(object: Subscription.Listener{
         override fun onEvent(eventName: String, args: Bundle?) {
             activity?.finishOrReturnHome()
         }
     })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on recreation; on first creation calendar already comes from newInstance. The key
        // must match the one used in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore state
            calendar = savedInstanceState.getParcelable("CalendarEditFragment_currentCalendar")
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        DebugLog.log(DebugLog.LogCategory.LIFECYCLE, screenName, "onCreateView")
        activity = getActivity() as MainActivity?

        this.inflater = inflater

        // The binding must exist before any getBinding call below, including the one inside
        // refresh.
        binding = ViewCalendarBinding.inflate(inflater, container, false)

        // bottom bar
        getBinding().bottomBarEditIcon.setColorFilter(DesignTheme.getIconColor())
        // The edit button is wired whether or not a calendar is held; openEvent returns without
        // effect when it is null.
        getBinding().bottomBarEditLayout.setOnClickListener { openEvent() }

        calendar?.let{ calendar ->
            if (CalendarToggler.isSyncButtonVisibleStatic(activity!!, calendar)){
                getBinding().bottomBarDeleteIcon.setColorFilter(DesignTheme.getIconColor())
                getBinding().bottomBarDeleteLayout.setOnClickListener(EditClickListener(calendar, this))
            }else{
                getBinding().bottomBarDeleteIcon.setColorFilter(DesignTheme.getDialogTextColor())
            }

            val exportLayout = getBinding().bottomBarExportIcon
            // Export is wired only for a pending web calendar; openCalendarEditor checks the same
            // flag again before publishing.
            if (calendar.isPendingWebCal){
                exportLayout.setColorFilter(DesignTheme.getIconColor())
                exportLayout.setOnClickListener { openCalendarEditor() }
            }else{
                exportLayout.setColorFilter(DesignTheme.getDialogTextColor())
            }
        }

        if (DesignTheme.isDarkMode()) {
            Utility.setViewBackgroundColor(getBinding().bottomBarSeparator, ThemeColors.separatorColor)
            Utility.setViewBackgroundColor(getBinding().bottomBar, ThemeColors.darkBackgroundColor)
            Utility.setViewBackgroundColor(getBinding().contentItems, ThemeColors.darkBackgroundColor)
        }

        // Fills the content rows before the root view is returned; it relies on binding and
        // inflater being set above.
        refresh()
        DesignTheme.applyDarkThemeToView(getBinding().root)
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed views; any later getBinding call throws
        // until onCreateView runs again.
        binding = null
    }
    override fun onPause() {
        super.onPause()
        // While paused, neither picker results nor the title bar back event reach this fragment.
        EventBus.unsubscribe(eventDialogKey)
        EventBus.unsubscribe(titleBarLeftKey)
    }

    override fun onResume() {
        super.onResume()
        EventBus.subscribe(eventDialogKey)
        EventBus.subscribe(titleBarLeftKey)
        // Flushed after subscribing, so a pending event that the bus delivers on flush can reach
        // both keys.
        EventBus.flushPendingEvent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("CalendarEditFragment_currentCalendar", calendar)
    }

    private fun getBinding(): ViewCalendarBinding = binding!!

    /**
     * Appends rows in a fixed order: header with subtitle, optional web row, optional add-users
     * row, optional history row, then the visibility and reminder checkboxes. Adds nothing at all
     * when there is no active session.
     */
    private fun populateActions(cal: Tech149Calendar) {
        val act = activity
        val session = Tech149Session.getActiveSession() ?: return
        val userId: Long = session.userId
        // The subtitle starts with the description, and the event count and sync status are
        // appended with " • ".
        var s: String? = cal.calDescription
        val eventCount: Int = Tech149Event.countInCalendar(act, userId, cal.cacheId)

        // Example: description "Team", 5 events, a Tech149 account that is not the holiday
        // calendar, a non-trial user and 2 dirty events gives "Team • <count text> • <dirty count
        // text>". With zero events the subtitle is just the description.
        if (eventCount > 0) {
            val countTxt: String = getString(R.string.calendar_editEventCount, eventCount)
            // Holiday calendars and calendars outside a Tech149 account get only the event count,
            // without sync status.
            if (cal.isTech149Account && "149_holiday_calendar" != cal.source) {
                // syncronized/dirty
                var dirtyText: String
                // Trial users see the local-only text instead of a dirty count.
                if (!Tech149Session.isTrialUser()) {
                    val dirty: Int = Tech149Event.countDirtyInCalendar(act, userId, cal.cacheId)
                    if (dirty > 0) {
                        // Exactly one dirty event uses the singular string; two or more use the
                        // counted one.
                        val dirtyTxt: String = if (dirty == 1) {
                            getString(R.string.calendar_editDirtyOne)
                        } else {
                            getString(R.string.calendar_editDirtyCount, dirty)
                        }
                        dirtyText = Utility.joinNonEmpty(countTxt, dirtyTxt, " • ")
                    } else {
                        val allInSync: String = getString(R.string.calendar_editAllSynchronized)
                        dirtyText = Utility.joinNonEmpty(countTxt, allInSync, " • ")
                    }
                } else {
                    dirtyText = Utility.joinNonEmpty(countTxt, getString(R.string.calendar_editLocalOnly), " • ")
                }
                s = Utility.joinNonEmpty(s, dirtyText, " • ")
            } else {
                // displays the number of events
                s = Utility.joinNonEmpty(s, countTxt, " • ")
            }
        }   //// Number of Events

        val header = SectionHeaderItem(cal.getDisplayName(act))
        header.setSubtitle(s)
        header.createView(inflater, getBinding().contentItems)
        // calendar website
        if (!TextUtils.isEmpty(cal.getWebCalUrl()) && !cal.isTelekomAccount()) {
            val calTypeText: String = cal.getWebCalStatusText(act)
            val data = EventActionItem.EventActionData()
            data.fallbackIconRes = R.drawable.action_web_40
            data.iconTint = colorScheme
            data.title = calTypeText
            data.subtitle = cal.getWebCalPath()
            val web = EventActionItem()
            web.bind(inflater, getBinding().contentItems, data)
        }

        /** Actions */
        if (cal.isOwnedWebCal) {
            val adduser = EventActionItem.EventActionData()
            adduser.fallbackIconRes = R.drawable.action_user_add_40
            adduser.iconTint = DesignTheme.getActionIconColor()
            adduser.title = getString(R.string.calendar_editAddUsers)
            adduser.subtitle =
                // 3: to-do list content
                if (cal.getCalContent() == 3)
                    getString(R.string.calendar_editShareToDoList)
                else getString(R.string.calendar_editShareCalendar)
            adduser.rowClickListener = View.OnClickListener { openShareFragment() }
            val addUser = EventActionItem()
            addUser.bind(inflater, getBinding().contentItems, adduser)
        }

        // History needs at least one event and more than one audience member.
        if (eventCount > 0 && Tech149CalAudience.getAudienceCount(act, cal) > 1) {
            val data = EventActionItem.EventActionData()
            data.fallbackIconRes = R.drawable.action_history_40
            data.iconTint = colorScheme
            data.title = getString(R.string.detailAction_history)
            data.subtitle = getString(R.string.calendar_editHistorySubText)
            data.rowClickListener = View.OnClickListener { openHistoryFragment() }
            val history = EventActionItem()
            history.bind(inflater, getBinding().contentItems, data)
        }

        // visibility
        val visible: SettingCheckboxItem =
            SettingCheckboxItem(getString(R.string.calendar_editVisibility))
        visible.setIconRes(R.drawable.action_folder_40)
        visible.setIconTint(colorScheme)
        visible.setTextColor(ThemeColors.textColor)
        visible.setSubText(getString(R.string.calendar_editVisibilitySubText))
        visible.setChecked(cal.isCalVisible)
        // The checked value is ignored. The toggle returns a new calendar that replaces the held
        // one, and refresh rebuilds every row, so the checkbox then shows the new calendar's
        // isCalVisible.
        visible.setCheckedListener(object : ListItem.CheckedListener {
            override fun onCheckedChanged(
                checked: Boolean,
                item: ListItem
            ) {
                val activity = this@CalendarDetailFragment.activity!!
                calendar =
                    CalendarToggler.toggleVisibilityStatic(activity, cal, this@CalendarDetailFragment.screenName)
                refresh()
            }
        })
        visible.inflate(inflater, getBinding().contentItems)

        // reminder
        val item: SettingCheckboxItem =
            SettingCheckboxItem(getString(R.string.calEvent_reminder))
        item.setIconRes(R.drawable.event_edit_reminder_40_white)
        item.setIconTint(colorScheme)
        item.setTextColor(ThemeColors.textColor)
        item.setSubText(getString(R.string.calendar_editRemindersSubText))
        // The checked state comes from CalendarNotifications rather than the calendar object.
        item.setChecked(CalendarNotifications.isCalendarNotifying(act, cal.cacheId))
        item.setCheckedListener(object :
            ListItem.CheckedListener {
            override fun onCheckedChanged(
                checked: Boolean,
                item: ListItem
            ) {
                val act = this@CalendarDetailFragment.activity!!
                // Unlike the visibility toggle, this does not call refresh, so the row keeps the
                // state the checkbox was left in.
                CalendarToggler.toggleNotificationStatic(act, cal, this@CalendarDetailFragment.screenName)
            }
        })
        item.inflate(inflater, getBinding().contentItems)

    }

    /** Audience of the calendar */
    private fun populateAudience(cal: Tech149Calendar) {
        // Trial users get no audience section at all, and neither do calendars that are neither an
        // owned web calendar nor owned by another user.
        if (Tech149Session.isTrialUser()) {
            return
        }
        if (!(cal.isOwnedWebCal || cal.isOwnedByOtherUser())) {
            return
        }
        SectionHeaderItem(getString(R.string.calendar_rsvpSectionHeaderAudience))
            .createView(inflater, getBinding().contentItems)

        val ct = activity

        val audience: MutableList<Tech149CalAudience>? = Tech149CalAudience.getAudienceList(ct, cal)
        if (audience != null && !audience.isEmpty()) {
            // Sorts the returned list in place before the rows are added.
            Collections.sort(audience, Tech149CalAudience.AUDIENCE_COMPARATOR)
            for (calAudience in audience) {
                val data: EventActionItem.EventActionData =
                    EventActionItem.EventActionData()
                val userIcon: String? = calAudience.userIconUrl

                // A member with an icon URL gets a circular network image; otherwise a locally
                // drawn avatar bitmap is used.
                if (!Utility.isEmpty(userIcon)) {
                    data.networkUrl = userIcon
                    data.circular = true
                } else {
                    data.bitmap = loadAvatar(calAudience.userId, calAudience.userName ?: "")
                }
                data.iconMargin = 8
                data.title = calAudience.userName
                data.subtitle = Tech149CalAudience.getAccessText(ct, calAudience)

                // allow editing of audience
                if (cal.isOwnedWebCal && calAudience.calAccess != 700) {
                    data.rowClickListener = View.OnClickListener {
                            showAudienceEditor(it.tag)
                    }
                }

                data.tag = calAudience
                EventActionItem().bind(inflater, getBinding().contentItems, data)
            }
        } else {
            // this is the owner, put them to list
            val session: Tech149Session? = Tech149Session.getActiveSession()
            if (session != null && !Tech149Session.isTrialUser()) {
                val userIcon: String? = session.userAvatarUrl
                val data: EventActionItem.EventActionData =
                    EventActionItem.EventActionData()
                if (!Utility.isEmpty(userIcon)) {
                    data.networkUrl = userIcon
                    data.circular = true
                } else {
                    data.bitmap = loadAvatar(session.userId, session.userFullName ?: "")
                }
                data.iconMargin = 8
                data.title = session.userFullName
                 data.subtitle = getString(R.string.calendar_editAccessOwner)
                EventActionItem().bind(inflater, getBinding().contentItems, data)
            }
        }
    }

    /**
     * Draws the avatar with 40 and 0 as drawAvatar arguments and returns a mutable copy; when the
     * bitmap has no config, ARGB_8888 is used. Returns null when drawing yields nothing.
     */
    private fun loadAvatar(userId: Long, userName: String): Bitmap? {
        if (avatarLoader == null) {
            avatarLoader = AvatarRenderer(activity)
        }
        val bmp: Bitmap? = avatarLoader?.drawAvatar(userId, userName, 40, 0)
        if (bmp != null) {
            return bmp.copy(bmp.getConfig() ?: Bitmap.Config.ARGB_8888, true) // mutable copy
        }
        return null
    }

    /**
     * The message is the item-specific warning, then an optional extra paragraph, then the
     * confirmation question, separated by blank lines. Branches are checked in order, so a holiday
     * calendar always gets the holiday text even if another user owns it.
     */
    private fun showDeleteConfirm(g: Tech149Calendar) {
        val okay: String = getString(R.string.calendar_editDeleteConfirmPart1)

        val warningTemplate: String
        val secnod: String?
        if (g.source == "149_holiday_calendar") {
            warningTemplate = getString(R.string.calendar_editDeleteConfirmPart2Holidays)
           secnod = getString(R.string.calendar_editDeleteConfirmPart3Holidays)
        } else if (g.isOwnedByOtherUser()) {
            warningTemplate = getString(R.string.calendar_editDeleteConfirmPart2Audience)
            secnod = getString(R.string.calendar_editDeleteConfirmPart3Audience)
        } else if (!g.isTech149Account) {
            warningTemplate = getString(R.string.calendar_editDeleteConfirmPart2Imported)
            secnod = getString(R.string.calendar_editDeleteConfirmPart3Imported)
        } else {
            warningTemplate = getString(R.string.calendar_editDeleteConfirmPart2OwnNative)
            // A native calendar owned by the user has no extra paragraph.
            secnod = null
        }

        val itemName: String = CalendarShareMessages.editContentLabel(activity, g)
        // Substitutes the content label into the chosen template using US locale formatting.
        val warningWithItem: String = String.format(Locale.US, warningTemplate, itemName)

        val combined1: String = Utility.joinNonEmpty(warningWithItem, secnod, "\n\n")
        val combined2: String = Utility.joinNonEmpty(combined1, okay, "\n\n")

        val builder = AlertDialog.Builder(activity!!, DesignTheme.getAlertDialogStyle())
        builder.setTitle(getString(R.string.calendar_editDeleteTitle))
        builder.setMessage(combined2)
        builder.setCancelable(true)
        // The dialog is cancelable, and No does nothing beyond closing it.
        builder.setNegativeButton(R.string.no) { _, _ -> }

        // Yes calls syncStatic with the dialog's context and then leaves this screen.
        builder.setPositiveButton(R.string.yes) { dialoginterface: DialogInterface?, i: Int ->
            val ctx = (dialoginterface as Dialog).context
            CalendarToggler.syncStatic(ctx, g)
            activity!!.finishOrReturnHome()
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    private fun openEvent() {
        val activeCal = calendar ?: return
        val session = Tech149Session.getActiveSession() ?: return
        // Reloads the calendar by cacheId for the active user, so the stored record is published
        // rather than the held object; nothing is published when it is not found.
        val fetchedCalendar = Tech149Calendar.findCalendarById(activity, session.userId, activeCal.cacheId)
        if (fetchedCalendar != null) {
            val bundle = Bundle()
            // 30 selects the screen that MainActivity opens for this bundle.
            bundle.putInt("MainActivity_fragmentNew", 30)
            bundle.putParcelable("MainActivity_calendar", fetchedCalendar)
            EventBus.publish("event_fragment", bundle)
        }
    }

    private fun openCalendarEditor() {
        val cal = calendar ?: return
        // Only pending web calendars open the editor, which is screen 50.
        if (!cal.isPendingWebCal()) return
        val bundle = Bundle()
        bundle.putInt("MainActivity_fragmentNew", 50)
        bundle.putParcelable("MainActivity_calendar", cal)
        EventBus.publish("event_fragment", bundle)
    }

    /**
     * Changes the permission of the user on a shared calendar
     * @param bundle : bundle from event dialog or selector
     */
    private fun handlePickerResult(bundle: Bundle?){
        if (bundle == null){
            return
        }
        // Missing keys default to -1. Only picker id 841 acts, and its item id is read as the
        // audience member's cacheId.
        val listPickerId = bundle.getInt("Tech149ListPicker_fickerId", -1)
        val itemValue = bundle.getLong("Tech149ListPicker_itemId", -1L)
        if (listPickerId == 841){
            sendAudienceUpdate(itemValue, bundle.getInt("CalendarEditFragment_audienceJob", -1))
        }
    }

    private fun openShareFragment(){
        val cal = calendar ?: return
        if (!cal.isOwnedWebCal){
            return
        }
        val bundle = Bundle()
        bundle.putInt("MainActivity_fragmentNew", 31)
        // Passes this screen's name as originator and the calendar's cacheId, then logs the share
        // view.
        bundle.putString("MainActivity_fragmentOriginator", this.screenName)
        bundle.putLong("MainActivity_calId", cal.cacheId)
        EventBus.publish("event_fragment", bundle)
        activity?.logEvent(screenName, "calendar", "tech149_view_share")
    }

    private fun openHistoryFragment(){
        val bundle = Bundle()
        // Screen 42 receives the held calendar.
        bundle.putInt("MainActivity_fragmentNew", 42)
        bundle.putParcelable("MainActivity_calendar", calendar)
        EventBus.publish("event_fragment", bundle)
    }

    private fun sendAudienceUpdate(audienceId: Long, audienceJob: Int) {
        val activeCal = this.calendar ?: return
        // Without an externalId on the calendar no update is sent.
        val receiverCalId: String = activeCal.externalId ?: return

        // Looks the member up in a freshly loaded audience list and returns silently when no
        // cacheId matches.
        val calAudience = Tech149CalAudience.getAudienceList(this.activity, activeCal)
            ?.firstOrNull { it.cacheId == audienceId } ?: return
        // The block waits until the fragment is at least STARTED, shows the loading view and runs
        // the share update on the IO dispatcher.
        lifecycleScope.launchWhenStarted {
            try {
                showLoading(true)
                withContext(Dispatchers.IO) {
                    CalendarSharing.sendShareUpdate(appContext, receiverCalId, calAudience.userId, audienceJob)
                }
            } finally {
                // State check
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    refresh()
                }
            }
        }
    }

    private fun showLoading(show: Boolean) {
        // Does nothing without a view; otherwise the loading view and the content rows are shown
        // one at a time, never together.
        if (this.binding == null) return
            getBinding().loading.setVisibility(if (show) View.VISIBLE else View.GONE)
            getBinding().contentItems.setVisibility(if (show) View.GONE else View.VISIBLE)
    }

    /**
     * The centered title names a to-do list or a calendar depending on its content type.
     */
    private fun setTitle(cal: Tech149Calendar) {
        activity?.setTitleCenter(
            // 3: to-do list content
            if (cal.getCalContent() == 3)
                getString(R.string.toDoList)
            else
                getString(R.string.calendar)
        )
    }

    /** refreshes content */
    fun refresh() {
        // Removing all views first keeps rows from doubling on each rebuild; with no calendar the
        // content is left empty.
        showLoading(false)
        getBinding().contentItems.removeAllViews()
        calendar?.let { c -> populateActions(c); populateAudience(c)}
    }

    companion object Factory {

        /**
         * Builds the fragment with a Tech149Calendar constructed from the given one; the instance
         * state bundle carries it from then on.
         */
        @JvmStatic
        fun newInstance(calendar: Tech149Calendar): CalendarDetailFragment {
            val fragment: CalendarDetailFragment = CalendarDetailFragment()
            fragment.calendar = Tech149Calendar(calendar)
            return fragment
        }
    }

    /**
     * Holds the calendar captured when the view was created and opens the delete confirmation for
     * it; it is attached only to the delete button.
     */
    private class EditClickListener(
        private val calendar: Tech149Calendar,
        private val fragment: CalendarDetailFragment
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            fragment.showDeleteConfirm(calendar)
        }
    }
}
