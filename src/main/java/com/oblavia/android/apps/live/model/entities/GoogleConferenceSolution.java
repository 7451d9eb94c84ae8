/*
 * Holds the name and icon uri of a conference solution. Gson's SerializedName reads the key "name"
 * into displayName, and equals, hashCode and toString work on both fields.
 */
package com.oblavia.android.apps.live.model.entities;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

/**
 * Data class that represents the Google Conference Solution.
 */
public final class GoogleConferenceSolution {
    @SerializedName("name")
    private String displayName;
    private String iconUri;

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getIconUri() {
        return this.iconUri;
    }

    /**
     * Both fields are compared with null-aware equality, so two instances with only null fields
     * are equal.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof GoogleConferenceSolution) {
                GoogleConferenceSolution googleConferenceSolution = (GoogleConferenceSolution) obj;
                if (!Intrinsics.areEqual(this.displayName, googleConferenceSolution.displayName) || !Intrinsics.areEqual(this.iconUri, googleConferenceSolution.iconUri)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        String displayName = this.displayName;
        int iconHash = 0;
        // The result is displayName's hash times 31 plus iconUri's hash, with null counting as 0,
        // matching the two fields that equals compares.
        int result = (displayName != null ? displayName.hashCode() : 0) * 31;
        String iconUri = this.iconUri;
        if (iconUri != null) {
            iconHash = iconUri.hashCode();
        }
        return result + iconHash;
    }

    public String toString() {
        return "GoogleConferenceSolution(displayName=" + this.displayName + ", iconUri=" + this.iconUri + ")";
    }
}
