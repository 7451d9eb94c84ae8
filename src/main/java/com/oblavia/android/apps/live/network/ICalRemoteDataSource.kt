/*
 * Uploads an iCalendar file as a two-part multipart request: a JSON metadata part and the file
 * itself as the payload. All the work runs on the IO dispatcher. The reply is wrapped by getResult
 * into a NetworkResource.
 */
package com.oblavia.android.apps.live.network

import com.oblavia.android.apps.live.model.entities.HttpGraphResponse
import com.oblavia.android.apps.live.model.entities.ICalFileUploadResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import org.json.JSONObject
import java.io.File

object ICalRemoteDataSource : BaseRemoteDataSource() {
    private val api: FileUploadService = RetrofitClient.instance.retrofit.create(FileUploadService::class.java)

    suspend fun upload(file: File, fileName: String): NetworkResource<HttpGraphResponse<ICalFileUploadResponse>> {
        return withContext(Dispatchers.IO) {
            // The metadata is fixed except for file_name, and server_id is sent as the string "-1"
            // rather than a number.
            val jsonObject = JSONObject()
            jsonObject.put("content_group", "ical_file")
            jsonObject.put("server_id", "-1")
            jsonObject.put("file_name", fileName)
            val meta = jsonObject.toString()

            // Create Request Body
            val requestFile: RequestBody = file.asRequestBody("application/ics".toMediaTypeOrNull())

            // Both parts are given a filename equal to their field name, so each part's
            // Content-Disposition carries a filename parameter.
            val metaDataPart = MultipartBody.Part.createFormData("metaData", "metaData",
                meta.toRequestBody("application/json".toMediaTypeOrNull()))
            val payLoadPart = MultipartBody.Part.createFormData("payload", "payload", requestFile)

            getResult { api.uploadFile(listOf(metaDataPart, payLoadPart)) }
        }
    }
}
