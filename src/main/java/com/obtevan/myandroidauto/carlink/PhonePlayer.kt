/*
 * Drives a local ExoPlayer from the shared music state in CarSession whenever the phone, not the
 * car, is the output, and sends position reports back. start posts a tick that calls sync every
 * 300 ms. sync decides whether playback is allowed, then apply compares the music JSON with what
 * was last applied (stream, epoch, wanted play state) and issues only that change. The player, its
 * MediaSession and the active flag are created together in create and torn down together in
 * release, with onActiveChanged fired on each transition. command lets session controls act and
 * re-sync without waiting for a tick.
 */
package com.obtevan.myandroidauto.carlink

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import org.json.JSONObject
import kotlin.math.pow

/**
 * Plays the shared queue on the phone (ExoPlayer) while it is the listening device and reports the
 * progress back to the master. Exposes a MediaSession so the playback can be controlled.
 */
@OptIn(UnstableApi::class)
class PhonePlayer(
    private val context: Context,
    internal val session: CarSession,
    private val onActiveChanged: () -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    var mediaSession: MediaSession? = null
        private set
    var active = false
        private set

    /**
     * -1 while nothing is loaded. It is compared with the incoming epoch to tell a seek from no
     * change.
     */
    private var appliedEpoch = -1
    private var lastReportAt = 0L
    /**
     * 0 means playback is not allowed. Otherwise it holds the elapsedRealtime of the connection,
     * or the phoneStartAt value of the last start request handled.
     */
    private var allowedSince = 0L
    /**
     * The last phoneStartAt acted on. Only a strictly larger value counts as a new start request.
     */
    private var handledStart = 0L
    private var currentStream: String? = null
    /**
     * The last play state applied. It feeds setPhonePlaying and the playing flag sent in every
     * report.
     */
    private var lastWant = false
    /**
     * Makes STATE_ENDED report once per track. It is reset whenever a new track loads or a seek is
     * applied.
     */
    private var endedReported = false

    fun start() {
        main.post(tick)
    }

    /**
     * The tick is removed before release so that a pending tick cannot create the player again.
     */
    fun stop() {
        main.removeCallbacks(tick)
        release()
    }

    /** Runs a playback command then re-evaluates, so state updates (and the notification) track it immediately. */
    internal fun command(block: () -> Unit) {
        block()
        sync()
    }

    private val tick = object : Runnable {
        override fun run() {
            sync()
            main.postDelayed(this, TICK_MS)
        }
    }

    private fun sync() {
        // Publish whether our player is actually sounding, so the car mutes its own audio while the phone plays.
        session.setPhonePlaying(active && lastWant)

        // When the car is attached and the output is the car, the car plays; stay out of its way.
        if (session.isCarConnected() && session.output == "car") {
            // Capturing handledStart here means that after output returns to the phone, only a
            // start newer than this value plays.
            if (active) { report(false); release() }
            allowedSince = 0L
            handledStart = session.phoneStartAt // don't immediately play a start made before/while connecting
            return
        }
        // Connection (re)established with the phone as output: a fresh music session, so never replay an old start.
        if (session.isCarConnected() && session.output == "phone" && allowedSince == 0L) {
            allowedSince = SystemClock.elapsedRealtime()
            handledStart = session.phoneStartAt
        }
        // The master was asked to (re)start music.
        val started = session.phoneStartAt
        // For example, with handledStart 500 and phoneStartAt rising to 800, both fields become
        // 800 and playback is allowed even with no car connected.
        if (started > handledStart) {
            handledStart = started
            allowedSince = started
        }
        if (allowedSince == 0L) {
            // No connection has happened yet this session and nothing was asked: stay silent.
            if (active) release()
            return
        }
        apply(session.musicJson())

        // Report progress on a steady cadence while playing; the master extrapolates between reports.
        val exo = player ?: return
        // Reports need READY and more than REPORT_MS (1000) since the last report. With 300 ms
        // ticks that is about every 1.2 s, since the 1,200 ms tick is the first past 1,000.
        if (lastWant && exo.playbackState == Player.STATE_READY &&
            SystemClock.elapsedRealtime() - lastReportAt > REPORT_MS
        ) report(false)
    }

    private fun apply(music: JSONObject) {
        val item = music.optJSONObject("item")
        val playing = music.optBoolean("playing")
        // A missing item tears the player down entirely rather than pausing it.
        if (item == null) { release(); return }
        // Nothing loaded yet and nothing to play: don't prepare a track. This stops a fresh music session
        // from auto-playing the first item until the user explicitly asks to play.
        if (player == null && !playing) return
        val exo = player ?: create()

        // gain(100) = 1, gain(50) = 10^-1 = 0.1, and gain(1) = 10^-1.98 ≈ 0.0105. Muted or a
        // volume of 0 or less gives silence.
        exo.volume = if (music.optBoolean("muted")) 0f else gain(music.optInt("volume", 100))
        val epoch = music.optInt("epoch")
        val stream = LOCAL_BASE + item.optString("stream")
        val pos = music.optLong("positionMs")

        // Only one branch runs per sync. The stream test comes first, so a new track that also
        // carries a new epoch is loaded, not seeked.
        when {
            // New track: load with the start position atomically, honouring the desired play state.
            stream != currentStream -> {
                val meta = MediaMetadata.Builder()
                    .setTitle(item.optString("title"))
                    .setArtist(item.optString("artist"))
                    .setAlbumTitle(item.optString("album"))
                    .build()
                exo.setMediaItem(
                    MediaItem.Builder().setUri(stream).setMediaMetadata(meta).build(),
                    pos,
                )
                exo.prepare()
                // Recording the incoming epoch stops the next sync from treating the same state as
                // a seek.
                currentStream = stream; appliedEpoch = epoch; endedReported = false
                exo.playWhenReady = playing; lastWant = playing
            }
            // A seek elsewhere (the car, a skip). Apply without bumping the epoch so we don't echo.
            epoch != appliedEpoch -> {
                exo.seekTo(pos); appliedEpoch = epoch; endedReported = false
                exo.playWhenReady = playing; lastWant = playing
            }
            // Just a play/pause toggle.
            playing != lastWant -> { exo.playWhenReady = playing; lastWant = playing }
        }
    }

    @UnstableApi
    private fun create(): ExoPlayer {
        val ds = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(30_000).setReadTimeoutMs(45_000).setAllowCrossProtocolRedirects(true)
        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, ds))

        // Passing true makes ExoPlayer handle audio focus, which causes the focus-loss pauses
        // caught in the listener below.
        val exo = ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true) // pause when the phone's own earbuds unplug
            .setWakeMode(C.WAKE_MODE_NETWORK)  // keep streaming from the server through doze
            .build()

        exo.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Resumes and pauses the app requested itself return early. Only focus loss or
                // noisy audio counts as an external stop.
                if (playWhenReady || (reason != Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS &&
                            reason != Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)
                ) return
                // Paused by audio-focus loss or by audio becoming noisy: an external stop, so clear lastWant,
                // report it and pause the shared queue.
                lastWant = false
                report(false)
                session.pause()
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // The buffering flag mirrors the state on every change, and release clears it as
                // well.
                session.setPhoneBuffering(playbackState == Player.STATE_BUFFERING)
                when (playbackState) {
                    // Track finished: report it once so the master can move on.
                    Player.STATE_ENDED -> if (!endedReported) {
                        endedReported = true
                        report(true)
                        // Re-sync right away instead of waiting for the next tick.
                        main.post { sync() }
                    }
                }
            }
        })
        player = exo
        // Commands from the session go through the shared queue.
        val controls = object : ForwardingPlayer(exo) {
            override fun pause() {
                command { session.pause() }
            }
            override fun play() {
                command { session.markPhoneStart(); session.resume() }
            }
            override fun seekTo(positionMs: Long) {
                command { session.seek(positionMs.toInt()) }
            }
            override fun seekToNext() {
                command { session.next() }
            }
            override fun seekToPrevious() {
                command { session.previous() }
            }
        }
        mediaSession = MediaSession.Builder(context, controls).setId("phone-player").build()
        // active turns true only here, so the first apply that builds the player is what flips it.
        active = true
        onActiveChanged()
        return exo
    }

    private fun report(ended: Boolean) {
        val exo = player ?: return
        // Every report resets the 1 s cadence, including ended and externally caused ones.
        lastReportAt = SystemClock.elapsedRealtime()
        // Pass the real duration when the player knows it.
        session.report(exo.currentPosition, lastWant, ended, appliedEpoch, duration = if (exo.duration > 0) exo.duration else 0L)
    }

    private fun release() {
        session.setPhoneBuffering(false)
        val exo = player ?: return
        // The field is cleared first, so report and the progress check in sync find no player from
        // here on.
        player = null
        mediaSession?.release(); mediaSession = null
        exo.release()
        // Clearing currentStream makes the next apply load the track fresh at the reported
        // position.
        currentStream = null; appliedEpoch = -1; lastWant = false
        // onActiveChanged fires only on a real change from active to inactive.
        if (active) { active = false; onActiveChanged() }
    }

    /** Our gain stage stacked on the phone's own level, spread over a 40 dB range. */
    private fun gain(pct: Int): Float = if (pct <= 0) 0f else 10.0.pow(-2.0 * (1 - pct / 100.0)).toFloat()

    private companion object {
        // Streams come from the local server.
        val LOCAL_BASE = "http://127.0.0.1:${CarLinkService.PORT}"
        const val REPORT_MS = 1000L
        const val TICK_MS = 300L
    }
}
