/*
 * Fetches conference data for one event. On success it caches the data through Tech149EventXProp
 * and publishes a bundle on the "event_calendar" EventBus channel. getConferenceDataWithEvent is
 * fire-and-forget: it returns at once and does this work on an IO coroutine. getConferenceData is
 * the suspending call that returns the wrapped result.
 */
package com.oblavia.android.apps.live.network

import android.os.Bundle
import com.oblavia.android.apps.live.framework.EventBus
import com.oblavia.android.apps.live.model.Tech149EventXProp
import com.oblavia.android.apps.live.model.entities.GoogleConferenceData
import com.oblavia.android.apps.live.model.entities.HttpGraphResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GoogleConferenceRemoteDataSource : BaseRemoteDataSource() {

    private val api: GoogleConferenceService = RetrofitClient.instance.retrofit.create(GoogleConferenceService::class.java)

    @JvmStatic
    fun getConferenceDataWithEvent(url: String, eventId64: Long) {
        // Each call builds its own scope with no owner, and a result that is not a success
        // publishes nothing.
        CoroutineScope(Dispatchers.IO).launch {
            val result = getConferenceData(url)
            if (result.status == NetworkResource.Status.SUCCESS) {
                // Caching happens only when the wrapped body is non-null, but the event below is
                // still published when nothing was cached.
                result.data?.let { Tech149EventXProp.cacheConferenceData(eventId64, it.data) }

                val bundle = Bundle()
                bundle.putInt("Tech149Event_type", 2)
                bundle.putInt("Tech149Event_action", 5)
                bundle.putLong("Tech149Event_id", eventId64)
                EventBus.publish("event_calendar", bundle)
            }
        }
    }

    suspend fun getConferenceData(eventId: String): NetworkResource<HttpGraphResponse<GoogleConferenceData>> {
        return getResult { api.getConferenceData(eventId) }
    }

}
