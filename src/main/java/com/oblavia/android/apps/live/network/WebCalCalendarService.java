package com.oblavia.android.apps.live.network;

import com.oblavia.android.apps.live.model.entities.EmptyResponse;
import com.oblavia.android.apps.live.model.entities.HttpGraphResponse;
import com.oblavia.android.apps.live.model.entities.WebCalAddCalendarRequest;

import o.t;

/**
 * Posts the request object to the add_webcal path. The reply type is empty, so callers judge the
 * outcome from the response itself.
 */
public interface WebCalCalendarService {
    @o.a0.o("/calendar/v2/add_webcal.php")
    Object addWebCalendar(@o.a0.a WebCalAddCalendarRequest request, l.v.d<? super t<HttpGraphResponse<EmptyResponse>>> continuation);
}
