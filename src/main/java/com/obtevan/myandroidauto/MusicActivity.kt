/*
 * Lists the phone's music from MediaStore once read permission is granted, querying on a
 * background thread and filling the list on the main thread. A tap plays the list from that song
 * on the current session and closes the screen. With no session, the tap instead remembers the
 * song and starts the link service; onLinked replays the choice once the tick delivers a session.
 */
package com.obtevan.myandroidauto

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ListView
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarLinkService
import com.obtevan.myandroidauto.carlink.CarSession
import org.json.JSONObject

/**
 * The phone's own songs (MediaStore). Choosing one queues the whole list on the car link's session
 * from that song; with the link not running it is started first and the song played once the
 * session arrives.
 */
class MusicActivity : LinkedActivity() {
    /**
     * Opening this screen only attaches to a running link; choosing a song is what starts it.
     */
    override val startsLink = false

    private lateinit var list: ListView
    private lateinit var empty: TextView
    private var tracks: List<CarSession.Track> = emptyList()
    /** The song chosen while the link was starting; -1 for none. */
    private var pending = -1

    /**
     * API 33 and later use the audio-only media permission.
     */
    private val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music)
        list = findViewById(R.id.list)
        empty = findViewById(R.id.empty)
        list.emptyView = empty
        list.setOnItemClickListener { _, _, i, _ -> choose(i) }
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) load()
        else requestPermissions(arrayOf(permission), 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) load()
        else empty.setText(R.string.no_music_permission)
    }

    private fun load() {
        // A failed query leaves found null, which shows as an empty list.
        Io.run { songs() }.onMain(this) { found, _ ->
            tracks = found.orEmpty()
            // Set after loading so the empty view claims there is no music only once the query has
            // finished.
            empty.setText(R.string.no_music)
            list.adapter = RowAdapter(tracks.map { Row(it.title, it.artist, null, R.drawable.ic_play, JSONObject()) })
        }
    }

    private fun songs(): List<CarSession.Track> {
        val m = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cols = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM)
        // Takes only entries flagged as music, sorted by title without regard to case.
        return contentResolver.query(m, cols, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
            "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE")?.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                // The cursor is read to the end inside use, so every row is copied before it
                // closes. Missing fields and MediaStore's unknown-artist marker get the app's own
                // placeholder text.
                CarSession.Track(it.getString(1) ?: getString(R.string.unknown_title),
                    it.getString(2)?.takeIf { a -> a != MediaStore.UNKNOWN_STRING } ?: getString(R.string.unknown_artist),
                    it.getString(3) ?: getString(R.string.unknown_album),
                    ContentUris.withAppendedId(m, it.getLong(0)))
            }.toList()
        }.orEmpty()
    }

    private fun choose(i: Int) {
        val s = session
        if (s == null) {
            pending = i
            runCatching { startService(Intent(this, CarLinkService::class.java)) }
            return
        }
        // Cleared before playing, so a later session change does not replay the song.
        pending = -1
        s.play(tracks, i)
        finish()
    }

    /**
     * Runs on each new session and does nothing unless a song was chosen while the link was
     * starting.
     */
    override fun onLinked() { if (pending >= 0) choose(pending) }
}
