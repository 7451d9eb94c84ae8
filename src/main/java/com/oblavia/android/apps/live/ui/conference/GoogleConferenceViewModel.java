/*
 * Keeps the chosen event id and exposes that event's conference data. setEventId updates the id,
 * and switchMap re-runs EventIdToConferenceMapper for each new value, swapping conference over to
 * the LiveData it returns.
 */
package com.oblavia.android.apps.live.ui.conference;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.oblavia.android.apps.live.model.entities.GoogleConferenceData;

import kotlin.jvm.internal.Intrinsics;

/**
 * 谷歌会议视图模型
 */
public final class GoogleConferenceViewModel extends ViewModel {
    private final LiveData<GoogleConferenceData> conference;
    private final LiveData<GoogleConferenceData> conferenceSwitch;
    private final MutableLiveData<Long> eventId = new MutableLiveData<>();

    public GoogleConferenceViewModel() {
        // switchMap runs only while conference has an active observer; until an id is set,
        // conference holds no value.
        LiveData<GoogleConferenceData> eventId2MapperFunction = Transformations.switchMap(this.eventId, EventIdToConferenceMapper.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(eventId2MapperFunction, "Transformations.switchMa…FromCache(eventId))\n    }");
        this.conferenceSwitch = eventId2MapperFunction;
        this.conference = this.conferenceSwitch;
    }

    public final LiveData<GoogleConferenceData> getConference() {
        return this.conference;
    }

    /**
     * setValue must be called on the main thread.
     */
    public final void setEventId(long eventId) {
        this.eventId.setValue(Long.valueOf(eventId));
    }
}
