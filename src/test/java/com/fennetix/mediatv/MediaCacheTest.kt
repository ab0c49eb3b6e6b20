/*
 * Tests MediaCache against an in-process HTTP server whose reply for each entry id is scripted in
 * answers, while each request's headers are kept in requests. Before each test, playback is
 * stopped, the cache folder is emptied and free space is reset. The tests check files named after
 * each id with .media, .part and .etag endings.
 */
package com.fennetix.mediatv

import android.net.Uri
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class MediaCacheTest {
    private val cache = MediaCache.forApp(RuntimeEnvironment.getApplication().filesDir)
    // forApp keeps the first folder of the run, whichever test class came first.
    private val folder = MediaCache::class.java.getDeclaredField("directory").apply { isAccessible = true }.get(cache) as File
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val requests = mutableMapOf<String, Headers>()
    private val answers = mutableMapOf<String, (HttpExchange) -> Unit>()

    @Before
    fun start() {
        // Stopping first ends any playing file left by an earlier test, since a playing file
        // survives pruning.
        cache.stopPlayback()
        folder.listFiles()!!.forEach { it.delete() }
        freeBlocks(1_000_000)
        // The root context catches every path; the id is the path without its slash, and an id
        // with no scripted answer makes getValue throw.
        server.createContext("/") { exchange ->
            val id = exchange.requestURI.path.drop(1)
            requests[id] = exchange.requestHeaders
            exchange.use { answers.getValue(id)(it) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    // 4096-byte blocks; the cache keeps 524288 of them (2 GiB) free.
    private fun freeBlocks(count: Int) = ShadowStatFs.registerStats(folder.parentFile, 2_000_000, count, count)

    private fun entry(id: String, size: Long? = null, startsAt: Long? = null, endsAt: Long? = null, cacheable: Boolean = true) =
        MediaEntry(id, "http://127.0.0.1:${server.address.port}/$id", false, null, size, startsAt, endsAt, cacheable)

    /**
     * length goes to sendResponseHeaders, where 0 means a chunked body of any length, used below
     * so six bytes follow a header announcing three.
     */
    private fun answer(status: Int, body: String, vararg headers: Pair<String, String>, length: Int = body.length): (HttpExchange) -> Unit = {
        headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
        it.sendResponseHeaders(status, length.toLong())
        it.responseBody.write(body.toByteArray())
    }

    private fun cached(entry: MediaEntry) = cache.playbackUri(entry, online = false)?.path?.let(::File)?.readText()
    private fun plant(name: String, text: String) = File(folder, name).writeText(text)
    /**
     * With the clock fixed at 1,000, startsAt 2,000 is not yet active and endsAt 1,000 has already
     * ended.
     */
    private fun warm(vararg entries: MediaEntry) = runBlocking { cache.warm(entries.toList()) { 1_000L } }
    private fun files() = folder.list()!!.sorted()

    @Test
    fun warmCachesActiveEntriesAndPrunesTheRest() {
        listOf("a", "b", "later", "expired", "streamed").forEach { answers[it] = answer(200, "$it!") }
        listOf("intro.v2", "old", "playing").forEach { plant("$it.media", it) }
        // Making playing.media the played file keeps it, although the playlist does not list it.
        cache.playbackUri(entry("playing"), online = false)

        // Only a and b are fetched: intro.v2 is already cached, later and expired fall outside the
        // window and streamed is not cacheable, while old is pruned.
        warm(entry("a"), entry("b", size = 2), entry("intro.v2"), entry("later", startsAt = 2_000), entry("expired", endsAt = 1_000), entry("streamed", cacheable = false))

        assertEquals(listOf("a!", "b!", "intro.v2"), listOf(entry("a"), entry("b", size = 2), entry("intro.v2")).map(::cached))
        assertEquals(setOf("a", "b"), requests.keys)
        assertEquals(listOf("a.media", "b.media", "intro.v2.media", "playing.media"), files())
        // Sizes of a!, b!, intro.v2 and playing: 2 + 2 + 8 + 7 = 19 bytes.
        assertEquals(2L + 2 + 8 + 7, cache.usedBytes())
    }

    @Test
    fun resumeContinuesOnlyUnderTheSameStrongEtag() {
        // Each id starts as a 3-byte partial download stored with the strong ETag "v1"; weak then
        // gets a weak one.
        listOf("resumed", "moved", "gone", "weak").forEach { plant("$it.part", "abc"); plant("$it.etag", "\"v1\"") }
        plant("weak.etag", "W/\"v1\"")
        answers["resumed"] = answer(206, "def", "ETag" to "\"v1\"", "Content-Range" to "bytes 3-5/6")
        // moved restarts at byte 0 and gone answers 416, so both partials are dropped rather than
        // resumed.
        answers["moved"] = answer(206, "def", "ETag" to "\"v1\"", "Content-Range" to "bytes 0-2/3")
        answers["gone"] = answer(416, "")
        answers["weak"] = answer(200, "abcdef", "ETag" to "W/\"v1\"")

        warm(entry("resumed"), entry("moved"), entry("gone"), entry("weak"))

        // Three bytes are held, so the request asks for bytes=3- and only under the stored ETag.
        assertEquals(listOf("bytes=3-", "\"v1\""), listOf("Range", "If-Range").map(requests.getValue("resumed")::getFirst))
        assertEquals("abcdef", cached(entry("resumed")))
        assertEquals(listOf("resumed.media", "weak.media"), files())
        assertNull(requests.getValue("weak").getFirst("Range"))
    }

    @Test
    fun roomStaysUnderTheLimitAndAboveTheReserve() {
        // One block above the reserve leaves 4,096 bytes: large does not fit, announced sends 3
        // bytes instead of 4, and longer sends 6 after announcing 3, so only fits stays.
        freeBlocks(524_288 + 1)
        answers["fits"] = answer(200, "abc")
        answers["large"] = answer(200, "x".repeat(5_000))
        answers["announced"] = answer(200, "abc")
        answers["longer"] = answer(200, "abcdef", "ETag" to "\"v1\"", "Content-Length" to "3", length = 0)
        warm(entry("fits"), entry("large"), entry("announced", size = 4), entry("longer"))
        assertEquals(listOf("fits.media"), files())

        // With too little free space the oldest files go, but not the playing one.
        plant("spare.media", "x")
        cache.playbackUri(entry("fits"), online = false)
        // One block below the reserve forces deletions, and spare goes even though it is listed.
        freeBlocks(524_288 - 1)
        warm(entry("fits"), entry("spare"))
        assertEquals(listOf("fits.media"), files())
    }

    @Test
    fun playbackPrefersTheCachedFile() {
        plant("p.media", "abc")
        val remote = entry("q")
        // Without a cached file, online playback uses the remote URL and offline playback has
        // nothing.
        assertTrue(cache.playable(remote, online = true))
        assertEquals(Uri.parse(remote.url), cache.playbackUri(remote, online = true))
        assertFalse(cache.playable(remote, online = false))
        assertNull(cache.playbackUri(remote, online = false))
        assertTrue(cache.playable(entry("p"), online = false))
        assertFalse(cache.playable(entry("p", cacheable = false), online = false))
        assertEquals(Uri.fromFile(File(folder, "p.media")), cache.playbackUri(entry("p"), online = true))

        cache.stopPlayback()
        assertNotNull(cached(entry("p")))
        // p is the playing file, so discarding deletes it.
        cache.stopPlayback(discard = true)
        assertNull(cached(entry("p")))
    }

    @Test
    fun entryWindowAndPlaylistClock() {
        val window = MediaEntry("w", "u", false, null, null, 100L, 200L, true)
        assertEquals(listOf(false, true, true, false), listOf(99L, 100L, 199L, 200L).map(window::isActive))
        assertTrue(window.copy(startsAt = null, endsAt = null).isActive(Long.MIN_VALUE))
        // currentTime is serverTime plus time since receipt, 1,000 + 300 ms here, with 100 ms
        // allowed for the test's own run.
        assertTrue(Playlist(emptyList(), 1_000L, System.currentTimeMillis() - 300L).currentTime() in 1_300L..1_400L)
    }
}
