package com.oblavia.android.apps.live.network;

import com.oblavia.android.apps.live.Tech149Session;
import com.oblavia.android.apps.live.framework.Tech149Settings;

import m.e0;
import m.g0;
import m.z;

/** Adds the session token and device headers to each request while a session is active. */
final class AuthInterceptor implements z {
    public static final AuthInterceptor instance = new AuthInterceptor();

    AuthInterceptor() {
    }

    @Override
    public final g0 a(z.a chain) {
        l.y.c.h.e(chain, "chain");
        e0.a requestBuilder = chain.a().h();
        // The session is read on every request, so a new or cleared session applies from the next
        // call.
        Tech149Session activeSession = Tech149Session.getActiveSession();
        // Without an active session, the request goes out unchanged, with no token or device
        // headers.
        if (activeSession != null) {
            requestBuilder.b("X-Tech149-Authorization", "Bearer " + activeSession.getSessionToken());
            String androidId = Tech149Settings.getAndroidId();
            l.y.c.h.d(androidId, "Tech149Settings.getAndroidId()");
            requestBuilder.b("X-Tech149-DeviceId", androidId);
            requestBuilder.b("X-Tech149-DeviceOS", "aOS");
            String versionString = Tech149Settings.getVersionString();
            l.y.c.h.d(versionString, "Tech149Settings.getVersionString()");
            requestBuilder.b("X-Tech149-AppVersion", versionString);
        }
        return chain.b(requestBuilder.a());
    }
}
