package com.oblavia.android.apps.live.network;

import com.oblavia.android.apps.live.model.entities.GoogleConferenceData;
import com.oblavia.android.apps.live.model.entities.HttpGraphResponse;

import o.a0.y;
import o.t;

/**
 * No path is fixed here, so the caller's url argument decides where each request goes.
 */
public interface GoogleConferenceService {
    @o.a0.f
    Object getConferenceData(@y String url, l.v.d<? super t<HttpGraphResponse<GoogleConferenceData>>> continuation);
}
