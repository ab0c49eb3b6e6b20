/*
 * Downloads the playlist from a playback origin and turns it into MediaEntry values and a Playlist
 * that pairs the server's time with the local time the answer arrived. Non-200 answers and
 * malformed or incomplete JSON both surface as IOException, and the connection is disconnected on
 * every path.
 */
package com.fennetix.mediatv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object PlaybackFeed {
    fun request(url: String): HttpURLConnection = URL(url).openConnection() as HttpURLConnection

    /** `<origin>/playlist` is `{"serverTime": <ms>, "items": [...]}`, items named as MediaEntry's properties. */
    @Throws(IOException::class)
    fun playlist(origin: String): Playlist {
        val connection = request("$origin/playlist")
        try {
            if (connection.responseCode != 200) throw IOException("playlist answered ${connection.responseCode}")
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            // Taken after the body is read, so Playlist.currentTime can add the time elapsed since
            // this moment to serverTime.
            val receivedAt = System.currentTimeMillis()
            val items = json.getJSONArray("items")
            val entries = (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                // isNull is true for absent keys as well as JSON null, so missing numbers become
                // null, while optBoolean gives false for missing flags.
                fun long(name: String) = if (item.isNull(name)) null else item.getLong(name)
                MediaEntry(
                    item.getString("id"), item.getString("url"), item.optBoolean("isImage"),
                    if (item.isNull("mimeType")) null else item.getString("mimeType"),
                    long("sizeBytes"), long("startsAt"), long("endsAt"), item.optBoolean("cacheable")
                )
            }
            return Playlist(entries, json.getLong("serverTime"), receivedAt)
        } catch (e: JSONException) {
            throw IOException(e)
        } finally {
            connection.disconnect()
        }
    }
}
