/*
 * Wraps one webcal URL, set once in the constructor and never changed. equals, hashCode and
 * toString work on that single field; a null URL hashes to 0 and equals only another request with
 * a null URL.
 */
package com.oblavia.android.apps.live.model.entities;

import kotlin.jvm.internal.Intrinsics;

/**
 * Data class that represents a request to add a calendar by its webcal URL.
 */
public final class WebCalAddCalendarRequest {
    /**
     * The field is final and has no getter, so in code its value shows only through toString or
     * reflection.
     */
    private final String webcal_url;

    public WebCalAddCalendarRequest(String webcalUrl) {
        this.webcal_url = webcalUrl;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof WebCalAddCalendarRequest) {
                WebCalAddCalendarRequest webCalAddCalendarRequest = (WebCalAddCalendarRequest) obj;
                if (!Intrinsics.areEqual(this.webcal_url, webCalAddCalendarRequest.webcal_url)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        String webcalUrl = this.webcal_url;
        if (webcalUrl != null) {
            return webcalUrl.hashCode();
        }
        return 0;
    }

    public String toString() {
        return "WebCalAddCalendarRequest(webcal_url=" + this.webcal_url + ")";
    }
}
