/*
 * Describes one media item, with an optional start and end window that decides when it is active.
 */
package com.fennetix.mediatv

data class MediaEntry(
    val id: String,
    val url: String,
    val isImage: Boolean,
    val mimeType: String?,
    val sizeBytes: Long?,
    val startsAt: Long?,
    val endsAt: Long?,
    val cacheable: Boolean
) {
    /**
     * Start is inclusive and end is exclusive, and a null bound leaves that side open.
     */
    fun isActive(time: Long): Boolean =
        (startsAt == null || startsAt <= time) &&
            (endsAt == null || time < endsAt)
}
