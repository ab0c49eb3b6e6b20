/*
 * Runs MainActivity under Robolectric with an intent whose data points at a local port, then
 * drives the main looper until the expected view appears or 20 seconds pass. One test serves a
 * temporary folder through a Python stub and expects the clip to play from the cache; the other
 * leaves the port closed and expects the offline text.
 */
package com.fennetix.mediatv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Starts the app against stubs/playback_server.py: `mvn -B test -Dtest=MainActivityTest`. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Opening and closing a server socket yields a free port, and nothing listens there unless a
     * test starts the stub.
     */
    private val port = ServerSocket(0).use { it.localPort }

    private fun screen(shown: (View) -> Boolean): View {
        // One million free blocks keeps free space above the cache's reserve, so the cache has
        // room to store files.
        ShadowStatFs.registerStats("/", 2_000_000, 1_000_000, 1_000_000)
        val intent = Intent(Intent.ACTION_MAIN, Uri.parse("http://127.0.0.1:$port"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Idling runs the tasks the coroutine posted back to the main thread after its IO
            // work.
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            // On timeout the current view is still returned, so the assertion reports what was on
            // screen.
            if (shown(view) || System.currentTimeMillis() > deadline) return view
            Thread.sleep(20)
        }
    }

    @Test
    fun playsTheCurrentEntryFromItsCachedFile() {
        val folder = Files.createTempDirectory("playback").toFile()
        File(folder, "clip.mp4").writeText("clip")
        File(folder, "poster.png").writeText("poster")
        File(folder, "playlist.json").writeText(
            """{"items": [{"id": "clip", "url": "clip.mp4", "isImage": false, "cacheable": true},
                {"id": "poster", "url": "poster.png", "isImage": true, "mimeType": null, "cacheable": true}]}"""
        )
        val server = ProcessBuilder("python3", "stubs/playback_server.py", folder.path, "$port").inheritIO().start()
        try {
            // Polls until the stub accepts connections, since the activity fetches as soon as it
            // starts.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50)
            val video = screen { it is VideoView } as VideoView
            // A file: scheme means the clip plays from its cached copy rather than from the
            // server.
            assertTrue(shadowOf(video).videoURIString.startsWith("file:"))
            val poster = MediaEntry("poster", "", true, null, null, null, null, true)
            // online = false yields a URI only for a cached file, so this shows the poster was
            // cached even though only the clip is shown.
            assertNotNull(MediaCache.forApp(video.context.filesDir).playbackUri(poster, online = false))
        } finally {
            server.destroy()
        }
    }

    @Test
    fun showsOfflineWhenNoPlaylistLoads() {
        val text = screen { (it as TextView).text != it.context.getString(R.string.connecting) } as TextView
        assertEquals(text.context.getString(R.string.offline), text.text)
    }
}
