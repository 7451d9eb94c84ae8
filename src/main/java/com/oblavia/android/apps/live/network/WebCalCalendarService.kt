/*
 * Retrofit interface that asks the server to add a webcal calendar, suspending until the reply
 * arrives.
 */
package com.oblavia.android.apps.live.network

import com.oblavia.android.apps.live.model.entities.EmptyResponse
import com.oblavia.android.apps.live.model.entities.HttpGraphResponse
import com.oblavia.android.apps.live.model.entities.WebCalAddCalendarRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface WebCalCalendarService {
    /**
     * The request object is serialized by the converter into the POST body.
     */
    @POST("/calendar/v2/add_webcal.php")
    suspend fun addWebCalendar(@Body request: WebCalAddCalendarRequest): Response<HttpGraphResponse<EmptyResponse>>
}
