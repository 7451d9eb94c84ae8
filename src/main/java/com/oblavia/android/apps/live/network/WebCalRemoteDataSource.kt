/*
 * Registers a web calendar by sending its URL in a WebCalAddCalendarRequest on the IO dispatcher,
 * with getResult wrapping the reply. Success carries an empty payload, so callers only learn
 * whether the server accepted it.
 */
package com.oblavia.android.apps.live.network

import com.oblavia.android.apps.live.model.entities.EmptyResponse
import com.oblavia.android.apps.live.model.entities.HttpGraphResponse
import com.oblavia.android.apps.live.model.entities.WebCalAddCalendarRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WebCalRemoteDataSource : BaseRemoteDataSource() {

    private val api: WebCalCalendarService = RetrofitClient.instance.retrofit.create(WebCalCalendarService::class.java)

    suspend fun addCalendar(url: String) : NetworkResource<HttpGraphResponse<EmptyResponse>> {
        return withContext(Dispatchers.IO) {
            getResult { api.addWebCalendar(WebCalAddCalendarRequest(url)) }
        }
    }
}
