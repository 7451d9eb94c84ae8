/*
 * Holds a single calendar id as a value object. Equality and hashing depend only on that id, and
 * Long.hashCode folds the 64-bit value into an int.
 */
package com.oblavia.android.apps.live.model.entities;

public final class ICalFileUploadResponse {
    private long calId;

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ICalFileUploadResponse) {
                ICalFileUploadResponse iCalFileUploadResponse = (ICalFileUploadResponse) obj;
                if (!(this.calId == iCalFileUploadResponse.calId)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Long.hashCode(this.calId);
    }

    public String toString() {
        return "ICalFileUploadResponse(calId=" + this.calId + ")";
    }
}
