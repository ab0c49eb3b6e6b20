/*
 * Pairs media entries with a server clock reading and the local time it was received.
 */
package com.fennetix.mediatv

data class Playlist(
    val items: List<MediaEntry>,
    val serverTime: Long,
    val receivedAt: Long,
    val snapshot: String? = null
) {
    /**
     * Adds the local time elapsed since receivedAt to serverTime, e.g. 1000 + (1500 - 1400) =
     * 1100.
     */
    fun currentTime(): Long =
        serverTime + System.currentTimeMillis() - receivedAt
}
