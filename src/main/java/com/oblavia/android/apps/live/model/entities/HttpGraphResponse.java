/*
 * Wraps a payload of type T together with a status string, with equals, hashCode and toString
 * based on both fields.
 */
package com.oblavia.android.apps.live.model.entities;

import kotlin.jvm.internal.Intrinsics;

public final class HttpGraphResponse<T> {
    private T data;
    private String status;

    public final T getData() {
        return this.data;
    }

    public final String getStatus() {
        return this.status;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof HttpGraphResponse) {
                HttpGraphResponse httpGraphResponse = (HttpGraphResponse) obj;
                // data is compared through its own equals, so whether two responses are equal
                // depends on T implementing equals. The raw-type cast skips any generic check, so
                // responses are compared by content alone.
                if (!Intrinsics.areEqual(this.data, httpGraphResponse.data) || !Intrinsics.areEqual(this.status, httpGraphResponse.status)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        T data = this.data;
        int statusHash = 0;
        int result = (data != null ? data.hashCode() : 0) * 31;
        String status = this.status;
        if (status != null) {
            statusHash = status.hashCode();
        }
        return result + statusHash;
    }

    public String toString() {
        return "HttpGraphResponse(data=" + this.data + ", status=" + this.status + ")";
    }
}
