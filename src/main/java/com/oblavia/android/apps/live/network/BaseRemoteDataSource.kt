/*
 * Turns the outcome of a suspending Retrofit call into a NetworkResource, so subclasses only pass
 * a lambda to getResult and never handle raw responses or exceptions. A non-null body becomes a
 * success, unless it is a graph response whose status isn't "OK", which becomes a server error. A
 * failed call, a null body or a thrown exception becomes an error.
 */
package com.oblavia.android.apps.live.network

import com.oblavia.android.apps.live.model.entities.HttpGraphResponse
import retrofit2.Response

abstract class BaseRemoteDataSource {

    /** The Java class's companion object, which holds the factories. */
    private val resource: NetworkResource.Companion = NetworkResource.Companion

    protected suspend fun <T> getResult(call: suspend ()-> Response<T>): NetworkResource<T> {
        try {
            val response = call()

            if (response.isSuccessful()) {
                val body = response.body()

                if (body != null) {
                    // Graph responses carry their own state; anything other than "OK" is an error
                    if (body is HttpGraphResponse<*>) {
                        val responseState = (body as HttpGraphResponse<out Any?>).status
                        if (responseState != "OK") {
                            return resource.serverError(responseState)
                        }
                    }
                    return resource.success(body)
                }
            }

            // Reached for non-2xx codes and for a 2xx response with a null body. For example, 404
            // Not Found gives the reason " 404 Not Found".
            return failure(" ${response.code()} ${response.message()}")
        } catch (e: Exception) {
            return failure(e.message ?: e.toString())
        }
    }

    private fun <T> failure(message: String): NetworkResource<T> = resource.error("BaseRemoteDataSource: failed=true reason=: $message")
}
