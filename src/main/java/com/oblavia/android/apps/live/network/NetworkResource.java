/*
 * Immutable wrapper pairing a request outcome with its payload or error details, with value
 * equality over all four fields. The companion factories produce the common shapes: success
 * carries only data, error only a message, serverError only a server status, each leaving the
 * other fields null.
 */
package com.oblavia.android.apps.live.network;

public final class NetworkResource<T> {
    public static final Companion Companion = new Companion();
    private final T data;
    private final String message;
    private final String serverStatus;
    private final Status status;

    public enum Status {
        SUCCESS,
        ERROR,
        LOADING
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Constructor arguments are positional as status, serverStatus, data, message, so the
         * message lands in the last slot.
         */
        public final <T> NetworkResource<T> error(String message) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
            return new NetworkResource<>(Status.ERROR, null, null, message);
        }

        /**
         * Puts the server status in the second slot; both data and message stay null.
         */
        public final <T> NetworkResource<T> serverError(String serverStatus) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(serverStatus, "serverStatus");
            return new NetworkResource<>(Status.ERROR, serverStatus, null, null);
        }

        /**
         * data is not null-checked, so a success may carry null data.
         */
        public final <T> NetworkResource<T> success(T data) {
            return new NetworkResource<>(Status.SUCCESS, null, data, null);
        }
    }

    /**
     * Only status is required non-null; checkNotNullParameter throws NullPointerException
     * otherwise, while the other three may each be null.
     */
    public NetworkResource(Status status, String serverStatus, T data, String message) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(status, "status");
        this.status = status;
        this.serverStatus = serverStatus;
        this.data = data;
        this.message = message;
    }

    public final T getData() {
        return this.data;
    }

    public final String getServerStatus() {
        return this.serverStatus;
    }

    public final Status getStatus() {
        return this.status;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkResource)) {
            return false;
        }
        NetworkResource networkResource = (NetworkResource) obj;
        // areEqual treats two nulls as equal, so two error results built with the same message
        // compare equal.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.status, networkResource.status) && kotlin.jvm.internal.Intrinsics.areEqual(this.serverStatus, networkResource.serverStatus) && kotlin.jvm.internal.Intrinsics.areEqual(this.data, networkResource.data) && kotlin.jvm.internal.Intrinsics.areEqual(this.message, networkResource.message);
    }

    @Override
    public int hashCode() {
        // Folds the four field hashes with multiplier 31, using 0 for nulls; for a success with
        // null data only the status counts, giving status.hashCode() times 29791 (31 cubed).
        int i = 0;
        Status status2 = this.status;
        int result = (status2 != null ? status2.hashCode() : 0) * 31;
        String str = this.serverStatus;
        int result2 = str != null ? str.hashCode() : 0;
        int i2 = (result + result2) * 31;
        T t = this.data;
        int result3 = t != null ? t.hashCode() : 0;
        int i3 = (i2 + result3) * 31;
        String str2 = this.message;
        if (str2 != null) {
            i = str2.hashCode();
        }
        return i3 + i;
    }

    @Override
    public String toString() {
        return "NetworkResource(status=" + this.status + ", serverStatus=" + this.serverStatus + ", data=" + this.data + ", message=" + this.message + ")";
    }
}
