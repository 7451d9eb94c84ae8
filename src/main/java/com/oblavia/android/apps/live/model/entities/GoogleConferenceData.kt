/*
 * Holds a conference's id, entry points and solution, with helpers that drop MORE-type entry
 * points and count the remaining ones that have credentials. equals and hashCode are overridden so
 * the entry-point array counts by content, not by reference.
 */
package com.oblavia.android.apps.live.model.entities

data class GoogleConferenceData(
    val conferenceId: String?,
    val entryPoints: Array<GoogleConferenceEntryPoint>?,
    val conferenceSolution: GoogleConferenceSolution?
) {
    /**
     * A null array gives an empty list rather than null.
     */
    fun getNonMoreEntryPoints(): List<GoogleConferenceEntryPoint> {
        return entryPoints?.filter { e -> e.entryPointType != GoogleConferenceEntryPoint.EntryPointType.MORE }.orEmpty()
    }

    /**
     * Zero when the array is null or every point is MORE or lacks credentials.
     */
    fun countSupportedEntryPoints(): Int {
        return getNonMoreEntryPoints().filter { point -> point.hasCredentials() }.size
    }

    fun getSolutionName(): String {
        return conferenceSolution?.iconUri.orEmpty()
    }

    fun getSolutionKey(): String {
        return conferenceSolution?.displayName.orEmpty()
    }

    // Arrays are compared and hashed by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GoogleConferenceData

        if (conferenceId != other.conferenceId) return false
        // Two null arrays count as equal; one null and one non-null do not.
        if (entryPoints != null) {
            if (other.entryPoints == null) return false
            if (!entryPoints.contentEquals(other.entryPoints)) return false
        } else if (other.entryPoints != null) return false
        if (conferenceSolution != other.conferenceSolution) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same three fields as equals, each null part adding 0, so objects that are equal
        // also hash alike.
        var result = conferenceId?.hashCode() ?: 0
        result = 31 * result + (entryPoints?.contentHashCode() ?: 0)
        result = 31 * result + (conferenceSolution?.hashCode() ?: 0)
        return result
    }

}
