package com.oblavia.android.apps.live.network

import com.oblavia.android.apps.live.model.entities.HttpGraphResponse
import o.t

abstract class BaseRemoteDataSource {

    /**
     * Never throws: every Exception from the call becomes a failure result, so callers only check
     * the returned status.
     */
    protected suspend fun <T> getResult(call: suspend ()-> t<T>): NetworkResource<T> {
        try {
            val response = call()

            if (response.d()) {
                val body = response.a()

                if (body != null) {
                    // Graph responses carry their own state; anything other than "OK" is an error
                    if (body is HttpGraphResponse<*>) {
                        val responseState = (body as HttpGraphResponse<out Any?>).status
                        if (responseState != "OK") {
                            return NetworkResource.error(responseState)
                        }
                    }
                    return NetworkResource.success(body)
                }
            }

            // Reached when d() is false or when the body is null.
            return failure(" ${response.b()} ${response.e()}")
        } catch (e: Exception) {
            return failure(e.message ?: e.toString())
        }
    }

    private fun <T> failure(message: String): NetworkResource<T> = NetworkResource.failure("BaseRemoteDataSource: failed=true reason=: $message")
}
