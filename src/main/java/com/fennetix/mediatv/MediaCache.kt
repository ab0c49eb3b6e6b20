/*
 * Keeps a size-limited copy of media entries in an "offline-media" folder under the given
 * directory, and picks either that copy or the network URL for playback. warm holds a mutex while
 * it removes files of inactive entries and then downloads each active cacheable entry in turn. A
 * partial file is resumed with a Range request only when a strong ETag was saved for it. The
 * playing field is shared by the synchronized playback methods and prune, so prune never deletes
 * the file being played.
 */
package com.fennetix.mediatv

import android.net.Uri
import android.os.StatFs
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MediaCache private constructor(filesDirectory: File) {
    private val directory = File(filesDirectory, "offline-media").apply { mkdirs() }
    private val downloads = Mutex()
    /**
     * The file returned by the last playbackUri call, or null; prune skips it and stopPlayback
     * clears it.
     */
    private var playing: File? = null

    fun availableBytes(): Long = StatFs(directory.parentFile!!.path).availableBytes
    fun usedBytes(): Long = files().sumOf { it.length() }

    @Synchronized
    fun playable(entry: MediaEntry, online: Boolean): Boolean = online || cachedFile(entry) != null

    @Synchronized
    fun playbackUri(entry: MediaEntry, online: Boolean): Uri? {
        // Updating the modification time marks the file as recently used, so prune's oldest-first
        // pass removes it after untouched files.
        val entryFile = cachedFile(entry)?.also { it.setLastModified(System.currentTimeMillis()) }
        playing = entryFile
        // A valid cached copy is used even when online; with no copy and no network the entry has
        // no URI.
        return if (entryFile != null) Uri.fromFile(entryFile) else if (online) Uri.parse(entry.url) else null
    }

    @Synchronized
    fun stopPlayback(discard: Boolean = false) {
        if (discard) playing?.delete()
        playing = null
    }

    private fun cachedFile(entry: MediaEntry): File? {
        if (!entry.cacheable) return null
        val file = File(directory, "${entry.id}.media")
        // Only a non-empty file counts, and it must match the declared size when one is given, so
        // a truncated .media file is ignored.
        return file.takeIf { it.isFile && it.length() > 0 && (entry.sizeBytes == null || it.length() == entry.sizeBytes) }
    }

    private fun files(): Array<File> = directory.listFiles() ?: emptyArray()

    @Synchronized
    private fun prune(allowed: Set<String>) {
        // Names are compared up to the last dot, so the .media, .part and .etag files of an entry
        // outside the allowed set are deleted together.
        files().filter { it != playing }.filter { it.name.substringBeforeLast('.') !in allowed }.forEach { it.delete() }
        // Oldest files go first until both the free-space reserve and the size limit hold again.
        for (file in files().sortedBy(File::lastModified)) {
            // Example: with 2.5 GiB used, the limit test fails, so the oldest file is deleted and
            // both tests run again.
            if (availableBytes() >= freeReserve && usedBytes() <= limit) break
            if (file != playing) file.delete()
        }
    }

    suspend fun warm(entries: List<MediaEntry>, now: () -> Long) = withContext(Dispatchers.IO) {
        downloads.withLock {
            val active = entries.filter { it.cacheable && it.isActive(now()) }
            prune(active.map(MediaEntry::id).toSet())
            active.forEach { entry ->
                ensureActive()
                // A failed download does not stop the remaining ones.
                try { download(entry, now) } catch (ignored: IOException) { }
            }
        }
    }

    @Throws(IOException::class)
    private suspend fun download(entry: MediaEntry, now: () -> Long) {
        val destination = File(directory, "${entry.id}.media")
        // Nothing is fetched for an entry that is already cached or declares more than the limit,
        // or when free space is at or below the reserve or the cache is full.
        if (!entry.isActive(now()) || cachedFile(entry) != null || (entry.sizeBytes ?: 0L) > limit || availableBytes() <= freeReserve || usedBytes() >= limit) return
        val partial = File(directory, "${entry.id}.part")
        val validator = File(directory, "${entry.id}.etag")
        if (!directory.isDirectory && !directory.mkdirs()) return
        val savedEtag = validator.takeIf { it.isFile && it.length() in 1L..1024L }?.readText()?.takeIf(::isStrongEtag)
        // The existing .part length is the resume offset only when a strong ETag was saved;
        // otherwise stale files are removed and the download starts at zero.
        var offset = if (savedEtag != null) partial.length() else 0L
        if (offset == 0L) { partial.delete(); validator.delete() }
        val connection = PlaybackFeed.request(entry.url)
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=$offset-")
            connection.setRequestProperty("If-Range", savedEtag)
        }
        // Whether the partial file and its validator survive an unfinished download.
        var keep = offset > 0
        try {
            val status = connection.responseCode
            val etag = connection.getHeaderField("ETag")
            var remaining = connection.getHeaderFieldLong("Content-Length", -1)
            val accepted = when (status) {
                // Example: offset 1000 and Content-Length 500 require an unchanged ETag and
                // exactly "bytes 1000-1499/1500".
                206 -> offset != 0L && etag == savedEtag && connection.getHeaderField("Content-Range") == "bytes $offset-${offset + remaining - 1}/${offset + remaining}"
                // A full response discards any partial data and restarts at offset zero.
                200 -> { partial.delete(); validator.delete(); keep = false; offset = 0L; true }
                404, 410, 416 -> false
                else -> return
            }
            if (!accepted) { keep = false; return }
            val budget = minOf(limit - usedBytes(), availableBytes() - freeReserve)
            val finalSize = offset + remaining
            val knownFit = remaining > 0 && remaining <= budget && finalSize <= limit && (entry.sizeBytes == null || finalSize == entry.sizeBytes)
            // An unknown length (-1) or a body that does not fit stops here, and an earlier
            // partial file stays if keep is still true.
            if (!knownFit) return
            // The validator is written before any body byte, so a later call can resume this
            // partial file.
            if (isStrongEtag(etag)) { validator.writeText(etag!!); keep = true }
            connection.inputStream.use { source ->
                FileOutputStream(partial, offset > 0).use { target ->
                    val block = ByteArray(128 * 1024); var uncheckedBytes = 0
                    while (true) {
                        coroutineContext.ensureActive(); if (!entry.isActive(now())) { keep = false; return }
                        val count = source.read(block)
                        if (count < 0) {
                            // A stream that ends early leaves keep unchanged, so a partial file
                            // with a saved ETag can be resumed later.
                            if (remaining != 0L) return
                            if (partial.renameTo(destination)) validator.delete(); break
                        }
                        // A body longer than announced clears keep, so the partial file and
                        // validator are removed.
                        if (count > remaining) { keep = false; return }
                        // Free space is checked again after every 4 MiB written.
                        if (uncheckedBytes <= 0) {
                            if (availableBytes() - freeReserve < remaining) return
                            uncheckedBytes = 4 * 1024 * 1024
                        }
                        target.write(block, 0, count)
                        remaining -= count
                        uncheckedBytes -= count
                    }
                }
            }
        } finally {
            connection.disconnect()
            // Whenever keep is false, the partial file and validator are removed, including after
            // a rejected response or an exception.
            if (!keep) { partial.delete(); validator.delete() }
        }
    }

    // A weak validator does not identify one exact representation and must
    // never authorize an HTTP range continuation.
    private fun isStrongEtag(etag: String?) =
        etag != null && etag.length in 2..1024 && etag.startsWith('"') && etag.endsWith('"') && etag.all { it >= ' ' }

    companion object {
        const val limit = 2_147_483_648L

        // Free space kept on the volume at all times.
        private const val freeReserve = 2_147_483_648L
        private var instance: MediaCache? = null
        /**
         * The first call creates the instance, and the filesDirectory passed to later calls is
         * ignored.
         */
        @Synchronized fun forApp(filesDirectory: File): MediaCache = instance ?: MediaCache(filesDirectory).also { instance = it }
    }
}
