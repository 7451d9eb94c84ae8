/*
 * Retrofit interface that fetches conference data with a suspending GET to an address the caller
 * supplies.
 */
package com.oblavia.android.apps.live.network

import com.oblavia.android.apps.live.model.entities.GoogleConferenceData
import com.oblavia.android.apps.live.model.entities.HttpGraphResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface GoogleConferenceService {
    @GET
    suspend fun getConferenceData(@Url url: String): Response<HttpGraphResponse<GoogleConferenceData>>
}
