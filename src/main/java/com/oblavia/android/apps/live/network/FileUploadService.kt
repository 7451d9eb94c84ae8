/*
 * Retrofit interface that uploads files in one multipart POST, suspending until the server's reply
 * arrives.
 */
package com.oblavia.android.apps.live.network

import com.oblavia.android.apps.live.model.entities.HttpGraphResponse
import com.oblavia.android.apps.live.model.entities.ICalFileUploadResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface FileUploadService {
    /**
     * Each entry of the parts list is sent as its own multipart section.
     */
    @Multipart
    @POST("/files/v2/upload.php")
    suspend fun uploadFile(@Part parts: List<MultipartBody.Part>): Response<HttpGraphResponse<ICalFileUploadResponse>>
}
