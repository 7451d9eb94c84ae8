/*
 * Holds one way to join a conference as parsed data: an entry point type, a uri, a label, and
 * optional access code, meeting code, password, passcode and pin. The class has no constructor
 * arguments or setters, so the fields are filled reflectively. The enum's Gson SerializedName
 * annotations map the strings video, phone, sip and more to constants. getDisplayLabel and
 * hasCredentials derive values for display, and equals, hashCode and toString cover all eight
 * fields.
 */
package com.oblavia.android.apps.live.model.entities;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleConferenceEntryPoint {
    private EntryPointType entryPointType;
    private String uri;
    private String label;
    private String accessCode;
    private String meetingCode;
    private String password;
    private String passcode;
    private String pin;

    public final String getAccessCode() {
        return this.accessCode;
    }

    /**
     * Returns the label, or the uri when the label is empty.
     */
    public final String getDisplayLabel() {
        // A null label counts as empty. A non-empty label wins; otherwise the uri is returned, or
        // "" when the uri is null too. For example, label null with uri "tel:123" returns
        // "tel:123", while label "Join" returns "Join" whatever the uri is.
        String label = this.label;
        if (label == null) {
            label = "";
        }
        String uri = this.uri;
        String result = uri != null ? uri : "";
        if (label.length() > 0) {
            result = label;
        }
        return result;
    }

    public final EntryPointType getEntryPointType() {
        return this.entryPointType;
    }

    public final String getMeetingCode() {
        return this.meetingCode;
    }

    public final String getPasscode() {
        return this.passcode;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof GoogleConferenceEntryPoint) {
                GoogleConferenceEntryPoint googleConferenceEntryPoint = (GoogleConferenceEntryPoint) obj;
                // All eight fields are compared with null-aware equality, so two instances whose
                // fields are all null are equal.
                if (!Intrinsics.areEqual(this.entryPointType, googleConferenceEntryPoint.entryPointType) || !Intrinsics.areEqual(this.uri, googleConferenceEntryPoint.uri) || !Intrinsics.areEqual(this.label, googleConferenceEntryPoint.label) || !Intrinsics.areEqual(this.accessCode, googleConferenceEntryPoint.accessCode) || !Intrinsics.areEqual(this.meetingCode, googleConferenceEntryPoint.meetingCode) || !Intrinsics.areEqual(this.password, googleConferenceEntryPoint.password) || !Intrinsics.areEqual(this.passcode, googleConferenceEntryPoint.passcode) || !Intrinsics.areEqual(this.pin, googleConferenceEntryPoint.pin)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getPin() {
        return this.pin;
    }

    public final String getUri() {
        return this.uri;
    }

    public int hashCode() {
        EntryPointType entryPointType = this.entryPointType;
        // Each field's hash is added and then multiplied by 31, in field order, with null counting
        // as 0. It uses the same fields as equals, so equal objects hash equally.
        int result = (entryPointType != null ? entryPointType.hashCode() : 0) * 31;
        String uri = this.uri;
        result = (result + (uri != null ? uri.hashCode() : 0)) * 31;
        String label = this.label;
        result = (result + (label != null ? label.hashCode() : 0)) * 31;
        String accessCode = this.accessCode;
        result = (result + (accessCode != null ? accessCode.hashCode() : 0)) * 31;
        String meetingCode = this.meetingCode;
        result = (result + (meetingCode != null ? meetingCode.hashCode() : 0)) * 31;
        String password = this.password;
        result = (result + (password != null ? password.hashCode() : 0)) * 31;
        String passcode = this.passcode;
        result = (result + (passcode != null ? passcode.hashCode() : 0)) * 31;
        String pin = this.pin;
        return result + (pin != null ? pin.hashCode() : 0);
    }

    /**
     * Whether any access code, meeting code, passcode, password or pin is set.
     */
    public final boolean hasCredentials() {
        // A credential counts only when it is non-null and non-empty, and checking stops at the
        // first one found. An entry point with only empty strings yields false, and the label and
        // uri play no part.
        CharSequence accessCode = this.accessCode;
        if (accessCode != null) {
            if (accessCode.length() > 0) {
                return true;
            }
        }
        CharSequence meetingCode = this.meetingCode;
        if (meetingCode != null) {
            if (meetingCode.length() > 0) {
                return true;
            }
        }
        CharSequence passcode = this.passcode;
        if (passcode != null) {
            if (passcode.length() > 0) {
                return true;
            }
        }
        CharSequence password = this.password;
        if (password != null) {
            if (password.length() > 0) {
                return true;
            }
        }
        CharSequence pin = this.pin;
        if (pin == null) {
            return false;
        }
        if (pin.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Lists all eight fields in declaration order.
     */
    public String toString() {
        return "GoogleConferenceEntryPoint(entryPointType=" + this.entryPointType + ", uri=" + this.uri + ", label=" + this.label + ", accessCode=" + this.accessCode + ", meetingCode=" + this.meetingCode + ", password=" + this.password + ", passcode=" + this.passcode + ", pin=" + this.pin + ")";
    }

    /**
     * Each constant keeps its string in value. The SerializedName annotation is what Gson uses
     * when parsing, while getValue exposes the same string to code.
     */
    public static enum EntryPointType {
        @SerializedName("video")
        VIDEO("video"),
        @SerializedName("phone")
        PHONE("phone"),
        @SerializedName("sip")
        SIP("sip"),
        @SerializedName("more")
        MORE("more");
        
        private final String value;

        private EntryPointType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }
    }
}
