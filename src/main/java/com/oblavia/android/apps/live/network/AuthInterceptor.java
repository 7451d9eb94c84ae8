/*
 * OkHttp interceptor that decorates outgoing requests with authorization and device identification
 * headers taken from the current session and the app configuration; RetrofitClient installs the
 * shared instance on its client.
 */
package com.oblavia.android.apps.live.network;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.AppConfig;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Adds the session token and device headers to each request while a session is active. */
final class AuthInterceptor implements Interceptor {
    public static final AuthInterceptor instance = new AuthInterceptor();

    AuthInterceptor() {
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(chain, "chain");
        Request.Builder requestBuilder = chain.request().newBuilder();
        // The session is read on every call, so a sign-in or sign-out affects the next request
        // without rebuilding the client; with no session the request proceeds with no added
        // headers.
        Tech149Session activeSession = Tech149Session.getActiveSession();
        if (activeSession != null) {
            // addHeader appends rather than replaces, so a header of the same name already on the
            // request would be sent twice.
            requestBuilder.addHeader("X-Tech149-Authorization", "Bearer " + activeSession.getSessionToken());
            String androidId = AppConfig.getAndroidId();
            // These checks throw NullPointerException if AppConfig returns null, and that
            // exception propagates out of intercept instead of sending the request.
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(androidId, "AppConfig.getAndroidId()");
            requestBuilder.addHeader("X-Tech149-DeviceId", androidId);
            requestBuilder.addHeader("X-Tech149-DeviceOS", "aOS");
            String versionString = AppConfig.getBuildNumber();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(versionString, "AppConfig.getBuildNumber()");
            requestBuilder.addHeader("X-Tech149-AppVersion", versionString);
        }
        return chain.proceed(requestBuilder.build());
    }
}
