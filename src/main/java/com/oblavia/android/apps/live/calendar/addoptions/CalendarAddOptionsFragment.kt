/*
 * Lists the ways to add a calendar: three content-type rows that publish a navigation bundle on
 * the event bus, a row that opens the system file chooser to upload an iCal file, and a row that
 * opens a URL dialog for a WebCal subscription. The URL dialog answers through the event bus: the
 * channel is subscribed in onResume and unsubscribed in onPause, and its listener, set in
 * onActivityCreated, hands each bundle to handlePickerBundle. File picks come back through
 * onActivityResult. Both upload paths run in lifecycleScope, show a loading state, and end in
 * showAddResultDialog, which turns the network and server status into a title and message.
 */
package com.oblavia.android.apps.live.calendar.addoptions

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.oblavia.android.apps.live.CalEventDetailFragment
import com.oblavia.android.apps.live.R
import com.oblavia.android.apps.live.Tech149Session
import com.oblavia.android.apps.live.WebCalEditDialogFragment
import com.oblavia.android.apps.live.calutil.EventViewUtil
import com.oblavia.android.apps.live.framework.DesignTheme
import com.oblavia.android.apps.live.framework.EventBus
import com.oblavia.android.apps.live.framework.FileUtilities
import com.oblavia.android.apps.live.framework.Subscription
import com.oblavia.android.apps.live.framework.Utility
import com.oblavia.android.apps.live.listitem.EventActionItem.EventActionData
import com.oblavia.android.apps.live.listitem.SectionHeaderItem
import com.oblavia.android.apps.live.model.entities.HttpGraphResponse
import com.oblavia.android.apps.live.network.ICalRemoteDataSource
import com.oblavia.android.apps.live.network.NetworkResource
import com.oblavia.android.apps.live.network.WebCalRemoteDataSource
import kotlinx.coroutines.launch

class CalendarAddOptionsFragment : CalEventDetailFragment() {
    companion object {
        /**
         * Request code that onActivityResult matches to recognise the file chooser's answer;
         * results with any other request code are ignored here.
         */
        private const val PICK_ICAL_FILE_RESULT_CODE = 237

        /**
         * Picker id given to the WebCal dialog; handlePickerBundle acts only on bundles carrying
         * this id, and showAddResultDialog treats it as the WebCal case because it is not 2.
         */
        private const val WEBCAL_URL_PICKER_ID = 1
    }

    /**
     * Built from the screen name; it receives dialog results only between onResume and onPause, so
     * a result published while paused is not seen here.
     */
    private val dialogEventChannel : Subscription = Subscription(screenName, "event_dialog")

    override fun getScreenName(): String {
        return "AddCalendarOptionsFragment"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity.setTitleCenterResource(R.string.titlebar_Calendars)

        // The listener ignores the event name and forwards every bundle, so all filtering happens
        // in handlePickerBundle.
        dialogEventChannel.setListener(object : Subscription.Listener {
            override fun onEvent(name: String?, data: Bundle?) {
                handlePickerBundle(data)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled picks, and results whose intent or URI is null, are dropped without any
        // feedback.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                PICK_ICAL_FILE_RESULT_CODE -> {
                    data?.data?.let {
                        importSelectedUri(it)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.unsubscribe(dialogEventChannel)
    }

    override fun onResume() {
        super.onResume()
        EventBus.subscribe(dialogEventChannel)
    }

    /**
     * Rebuilds the list in a fixed order: the add header with event, birthday and to-do cards,
     * then the import header with its subtitle, then the iCal file card and the WebCal card.
     */
    override fun resetViews() {
        super.resetViews()
        hideFooter()
        SectionHeaderItem(getString(R.string.calendars_addHeader)).createView(inflater, contentItems)
        EventViewUtil.addCard(inflater, contentItems, buildContentTypeOption(
            2,
            getString(R.string.calendars_addContentTypeEvent),
            R.drawable.action_event_40))
        EventViewUtil.addCard(inflater, contentItems, buildContentTypeOption(
            1,
            getString(R.string.calendars_addContentTypeBirthday),
            R.drawable.action_bday_40))
        EventViewUtil.addCard(inflater, contentItems, buildContentTypeOption(
            3,
            getString(R.string.calendars_addContentTypeToDo),
            R.drawable.action_todo_40))

        val importHeaderVals = SectionHeaderItem(
            getString(R.string.calendars_importHeader))
        importHeaderVals.setSubtitle(getString(R.string.calendars_importHeaderSubText))
        importHeaderVals.createView(inflater, contentItems)

        EventViewUtil.addCard(inflater, contentItems, buildIcalicsListItemData())
        EventViewUtil.addCard(inflater, contentItems, buildCalendarWebCalListItemData())
    }

    /**
     * Each row publishes the same navigation key and carries the given content type, so the
     * birthday row passing 1 sends a bundle with CalendarEditFragment_contentType set to 1.
     */
    private fun buildContentTypeOption(contentType: Int, title: String?, @DrawableRes iconRes: Int): EventActionData {
        val data = EventActionData()
        data.title = title
        data.fallbackIconRes = iconRes
        data.iconTint = colorScheme
        data.rowClickListener = View.OnClickListener {
            val b = Bundle()
            b.putInt("MainActivity_fragmentNew", 30)
            b.putInt("CalendarEditFragment_contentType", contentType)
            EventBus.publish("event_fragment", b)
        }
        return data
    }

    private fun buildIcalicsListItemData(): EventActionData {
        val data = EventActionData()
        data.title = getString(R.string.calendars_addICalFile)
        data.fallbackIconRes = R.drawable.action_folder_40
        data.iconTint = colorScheme
        data.rowClickListener = View.OnClickListener {
            launchFilePicker()
        }
        return data
    }

    private fun buildCalendarWebCalListItemData(): EventActionData {
        val data = EventActionData()
        data.title = getString(R.string.calendars_addWebCalCalendar)
        data.fallbackIconRes = R.drawable.action_web_40
        data.iconTint = colorScheme
        data.rowClickListener = View.OnClickListener {
            showWebCalUrlDialog()
        }
        return data
    }

    /**
     * Trial sessions are redirected instead of seeing the chooser. The chooser accepts any MIME
     * type; the picked content is only copied to a file with an .ics suffix later, in
     * importSelectedUri.
     */
    private fun launchFilePicker() {
        if(showLoginPromptIfNeeded()){
            return
        }
        val fileIntent = Intent(Intent.ACTION_GET_CONTENT)
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
        fileIntent.type = "*/*"
        val chooser = Intent.createChooser(fileIntent, getString(R.string.calendars_addICalFileBrowserHeader))
        startActivityForResult(chooser, PICK_ICAL_FILE_RESULT_CODE)
    }

    private fun showWebCalUrlDialog() {
        if(showLoginPromptIfNeeded()){
            return
        }
        // Starts with an empty URL; the entered value comes back later as a bundle on
        // dialogEventChannel, not as a return value.
        val dialog = WebCalEditDialogFragment.newInstance("")
        dialog.setPickerId(WEBCAL_URL_PICKER_ID)
        dialog.show(activity.supportFragmentManager, "editWebCalUrl")
    }

    @SuppressLint("UnsafeLifecycleWhenUsage")
    private fun addWebCalendar(url: String) {
        // whenStarted runs the block only while the fragment is at least STARTED and suspends it
        // otherwise, so the request does not begin while the screen is stopped.
        lifecycleScope.launch {
            whenStarted {
                setLoading(true)

                // Stays null if addCalendar throws; the finally block still clears loading,
                // showAddResultDialog then returns without a dialog, and the exception keeps
                // propagating.
                var response: NetworkResource<out HttpGraphResponse<*>>? = null

                try {
                    response =
                        WebCalRemoteDataSource.addCalendar(url)
                } finally {

                    // Checked again because the fragment may have stopped while the request ran;
                    // loading and dialog updates are skipped in that case.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        setLoading(false)

                        showAddResultDialog(WEBCAL_URL_PICKER_ID, response)
                    }
                }
            }
        }
    }

    /**
     * The title argument is a code, not a string resource: 2 selects the iCal title and success
     * text, any other value the WebCal ones. Error text is chosen from the server status alone, so
     * WEBCAL_NODATA on a WebCal add shows the iCal no-content text. A null response, or a status
     * other than SUCCESS or ERROR, shows nothing.
     */
    private fun showAddResultDialog(title: Int, response: NetworkResource<out HttpGraphResponse<*>>?) {
        if (response == null) {
            return
        }

        @StringRes val titleRes =  when(title){
            2 -> R.string.calendars_addICalFile
            else -> R.string.calendars_addWebCalCalendar
        }

        when (response.status) {
            NetworkResource.Status.SUCCESS -> {
                val messageRes = when(title){
                    2 -> R.string.calendars_addICalSuccess
                    else -> R.string.calendars_addWebCalSuccess
                }
                // This dialog returns to home when OK is pressed, while the error dialog below
                // uses the Utility helper instead.
                showMessageDialog(titleRes, messageRes)
            }

            NetworkResource.Status.ERROR -> {
                val messageRes = when(response.serverStatus){
                    "WEBCAL_EXISTS" -> R.string.calendars_addWebCalFailureCalendarExists
                    "WEBCAL_NODATA" -> R.string.calendars_addICalFailureNoContent
                    "WEBCAL_INVFORMAT" -> R.string.calendars_addICalFailureInvalidFormat
                    else -> R.string.calendars_addICalFailure
                }

                Utility.showMessageDialog(activity!!, titleRes, messageRes)
            }

            else -> {}
        }
    }

    @SuppressLint("UnsafeLifecycleWhenUsage")
    private fun importSelectedUri(uri: Uri) {
        lifecycleScope.launch {
            // Only continue if we're still started, otherwise we can skip the network call altogether
            whenStarted {

                setLoading(true)

                var result: NetworkResource<out HttpGraphResponse<*>>? = null

                try {
                    // Copies the picked content to a temp file with an .ics suffix; if that yields
                    // null, result stays null, so loading clears but no dialog appears.
                    val file = FileUtilities.copyUriToTempFile(context!!,  uri, ".ics")
                    if(file != null){
                        val fileProps = FileUtilities.getFileProps(context!!, uri)
                        // The upload is named after the display name read from the source URI, not
                        // after the temp file.
                        result = ICalRemoteDataSource.upload(file, fileProps.displayName)
                    }
                } finally {

                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        setLoading(false)

                        showAddResultDialog(2, result)
                    }
                }
            }
        }
    }

    /**
     * Returns true after publishing the navigation bundle for trial users, which tells both
     * callers to stop; other users get false and nothing is published.
     */
    private fun showLoginPromptIfNeeded(): Boolean {
        if(Tech149Session.isTrialUser()){
            val b = Bundle()
            b.putInt("MainActivity_fragmentNew", 44)
            EventBus.publish("event_fragment", b)

            return true
        }

        return false
    }

    /**
     * A missing id defaults to -1 and is ignored, as is a null item payload; only
     * WEBCAL_URL_PICKER_ID with a non-null value starts addWebCalendar.
     */
    private fun handlePickerBundle(payload: Bundle?) {
        if (payload != null) {
            val id = payload.getInt("Tech149ListPicker_fickerId", -1)
            val value = payload.getString("Tech149ListPicker_itemPayload")

            if(value != null){
                if(id == WEBCAL_URL_PICKER_ID){
                    addWebCalendar(value)
                }
            }
        }
    }

    /**
     * Cancelable, so dismissing without OK stays on this screen; only OK calls handleBackToHome
     * with isHideOnClose.
     */
    private fun showMessageDialog(@StringRes titleId: Int, @StringRes messageId: Int) {
        val builder = AlertDialog.Builder(activity, DesignTheme.getAlertDialogStyle())
        builder.setTitle(getString(titleId))
        builder.setMessage(getString(messageId))
        builder.setCancelable(true)
        builder.setPositiveButton(R.string.ok
        ) { _: DialogInterface?, _: Int -> activity.handleBackToHome(isHideOnClose)  }
        builder.create().show()
    }

}
