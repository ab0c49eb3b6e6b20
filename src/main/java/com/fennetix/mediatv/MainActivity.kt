/*
 * Shows the current playlist entry full screen. onCreate fetches the playlist off the main thread,
 * warms the cache with its entries, then displays the first entry active at the playlist's clock
 * as an image or a started video. If the fetch fails or no entry is active, a text screen shows
 * instead, and onDestroy cancels pending work and ends playback.
 */
package com.fennetix.mediatv

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var cache: MediaCache

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cache = MediaCache.forApp(filesDir)
        // The launching intent's data (am start -d http://host:port) points the app at another origin.
        val origin = intent.dataString ?: BuildConfig.PLAYBACK_ORIGIN
        show(R.string.connecting)
        scope.launch {
            val playlist = try {
                withContext(Dispatchers.IO) { PlaybackFeed.playlist(origin) }
            } catch (e: IOException) {
                return@launch show(R.string.offline)
            }
            // Warming runs before an entry is picked, so playbackUri below can already return a
            // freshly cached file; the clock goes in as a function rather than a fixed time.
            cache.warm(playlist.items, playlist::currentTime)
            val now = playlist.currentTime()
            val entry = playlist.items.firstOrNull { it.isActive(now) } ?: return@launch show(R.string.waiting)
            val uri = cache.playbackUri(entry, online = true)
            setContentView(if (entry.isImage) ImageView(this@MainActivity).apply { setImageURI(uri) } else VideoView(this@MainActivity).apply {
                // A cached file that cannot be played is bad and goes.
                setOnErrorListener { _, _, _ -> cache.stopPlayback(discard = true); false }
                setVideoURI(uri)
                start()
            })
        }
    }

    private fun show(text: Int) = setContentView(TextView(this).apply { setText(text) })

    override fun onDestroy() {
        scope.cancel()
        cache.stopPlayback()
        super.onDestroy()
    }
}
