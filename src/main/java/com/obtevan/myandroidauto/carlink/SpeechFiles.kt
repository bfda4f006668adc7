/*
 * Turns text snippets into WAV files in a private cache folder using the platform TextToSpeech
 * engine, and tracks which files are finished. prepare starts synthesis once per sanitised id. The
 * engine's onDone marks the id ready and trims the set. path returns a URL path only for ready
 * ids, and file maps a requested name back into the folder. ready is a synchronized,
 * insertion-ordered set, so the oldest entry is evicted first.
 */
package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale

/** Renders snippets to small cached WAV files. The phone plays them for the car's TTS. */
class SpeechFiles(context: Context) {
    /**
     * The folder is wiped at construction, so files from an earlier instance are never served.
     */
    private val dir = File(context.cacheDir, "speech").also { it.deleteRecursively().also { _ -> it.mkdirs() } }
    private val ready = Collections.synchronizedSet(LinkedHashSet<String>())
    private val asked = HashSet<String>()
    @Volatile private var engineReady = false
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        engineReady = status == TextToSpeech.SUCCESS
        if (engineReady) try { tts.language = Locale.UK } catch (_: Exception) {}
    }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { id?.let { ready.add(it); trim() } }
            // A failed snippet is no longer asked for, so a later prepare tries it again.
            @Deprecated("Deprecated in Java") override fun onError(id: String?) {
                id?.let { synchronized(this@SpeechFiles) { asked.remove(it) } }
            }
        })
    }

    /**
     * "msg:42/a" becomes "msg_42_a". Distinct ids can map to one key and share a file.
     */
    private fun key(id: String) = id.replace(Regex("[^A-Za-z0-9_-]"), "_")

    @Synchronized
    fun prepare(id: String, text: String) {
        val key = key(id)
        // engineReady is checked before asked.add, so a request dropped before the engine is ready
        // is not marked and can be retried.
        if (!engineReady || text.isBlank() || !asked.add(key)) return
        val queued = try { tts.synthesizeToFile(text, Bundle(), File(dir, "$key.wav"), key) } catch (_: Exception) { TextToSpeech.ERROR }
        if (queued != TextToSpeech.SUCCESS) asked.remove(key)
    }

    fun path(id: String): String? {
        val key = key(id)
        return if (ready.contains(key)) "/speech/$key.wav" else null
    }

    /** Serves only files created here. No path from a request is ever used directly. */
    fun file(name: String): File? {
        val file = File(dir, name)
        // parentFile == dir rejects names with separators; "../x.wav" has parent "speech/..", not
        // dir.
        return file.takeIf { it.parentFile == dir && it.exists() && name.endsWith(".wav") }
    }

    private fun trim() = synchronized(ready) {
        while (ready.size > 12) {
            val oldest = ready.first()
            ready.remove(oldest)
            // Removing the key from asked lets an evicted id be synthesised again. At most 12
            // files are kept.
            synchronized(this) { asked.remove(oldest) }
            File(dir, "$oldest.wav").delete()
        }
    }

    fun shutdown() { try { tts.shutdown() } catch (_: Exception) {} }
}
