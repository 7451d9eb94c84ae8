/*
 * Acts as the switchMap function in GoogleConferenceViewModel, mapping an event id to a LiveData
 * of its conference data. It holds no state, so one shared INSTANCE serves every call.
 */
package com.oblavia.android.apps.live.ui.conference;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.oblavia.android.apps.live.model.Tech149EventXProp;
import com.oblavia.android.apps.live.model.entities.GoogleConferenceData;

import kotlin.jvm.internal.Intrinsics;

/**
 * 事件 ID 到会议映射器
 */
final class EventIdToConferenceMapper<I, O> implements Function<Long, LiveData<GoogleConferenceData>> {
    public static final EventIdToConferenceMapper INSTANCE = new EventIdToConferenceMapper();

    EventIdToConferenceMapper() {
    }

    /**
     * Looks the data up once and wraps it in a new MutableLiveData that nothing else updates. A
     * null result is still delivered, and the fragment's observer ignores it.
     */
    @Override
    public final LiveData<GoogleConferenceData> apply(Long eventId) {
        Intrinsics.checkNotNullExpressionValue(eventId, "eventId");
        GoogleConferenceData googleConferenceData = Tech149EventXProp.getConferenceDataForEvent(eventId.longValue());
        return new MutableLiveData<>(googleConferenceData);
    }
}
