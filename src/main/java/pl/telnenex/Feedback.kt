/*
 * Plays a short feedback sound a chosen number of times and gives a brief vibration, using one
 * MediaPlayer prepared asynchronously. configure builds the player from a system URI, else a file
 * path, else the bundled raw beep. beep stores a pending count and seeks to zero, and the
 * seek-complete listener starts playback. Each completion lowers the count and schedules another
 * seek after 140 ms on the main-thread handler. Listeners ignore events from a replaced player,
 * and after release most calls return early.
 */
package pl.telnenex

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

class Feedback(private val context: Context, private val onUnavailable: () -> Unit = {}) {
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val vibrator = context.getSystemService(Vibrator::class.java)
    private var source: String? = null
    private var path = ""
    private var systemUri = ""
    private var ready = false
    private var released = false
    private var playing = false
    private var pending = 0
    // Restarts by seeking to zero; the seek-complete listener then starts playback.
    private val repeat = Runnable {
        if (!ready || pending <= 0) return@Runnable
        runCatching { player?.seekTo(0) }
    }

    fun configure(path: String, systemUri: String = "") {
        val selectedSource = systemUri.ifEmpty { path }
        // Keeps the current player when the same source is requested again.
        if (released || (source == selectedSource && player != null)) return
        stop()
        player?.release()
        ready = false
        playing = false
        source = selectedSource
        this.path = path
        this.systemUri = systemUri
        val media = MediaPlayer().also { player = it }
        media.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build())
        media.setVolume(.65f, .65f)
        // Covers beep being called before preparation finished: playback starts here without a
        // seek.
        media.setOnPreparedListener { mediaPlayer ->
            if (player !== mediaPlayer) return@setOnPreparedListener
            ready = true
            if (pending > 0) play(mediaPlayer)
        }
        media.setOnSeekCompleteListener { mediaPlayer ->
            if (player === mediaPlayer && ready && pending > 0) play(mediaPlayer)
        }
        media.setOnCompletionListener { mediaPlayer ->
            if (player !== mediaPlayer) return@setOnCompletionListener
            playing = false
            // With beep(3), completions take pending to 2 and then 1, each posting repeat; the
            // third reaches 0 and posts nothing, so the sound plays three times.
            if (pending > 0) {
                pending -= 1
                if (pending > 0) handler.postDelayed(repeat, 140)
            }
        }
        media.setOnErrorListener { _, _, _ ->
            fallback(media, selectedSource)
            true
        }
        try {
            when {
                systemUri.isNotEmpty() -> media.setDataSource(context, Uri.parse(systemUri))
                path.isNotEmpty() -> media.setDataSource(path)
                else -> context.resources.openRawResourceFd(R.raw.beep).use { descriptor ->
                    media.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                }
            }
            media.prepareAsync()
        } catch (e: Exception) {
            fallback(media, selectedSource)
        }
    }

    // Drops a broken player; a custom sound falls back to the built-in beep and reports it
    private fun fallback(media: MediaPlayer, selectedSource: String) {
        // Ignores errors from a replaced player or after release, so a stale error cannot clear
        // the current player.
        if (player !== media || released) return
        ready = false
        playing = false
        pending = 0
        player = null
        // Releases the player on a later handler turn rather than inside its own listener call.
        handler.post(media::release)
        if (selectedSource.isNotEmpty()) {
            path = ""
            systemUri = ""
            // Rebuilds with the bundled beep only if nothing configured a new player meanwhile,
            // then notifies the caller.
            handler.post { if (!released) { if (player == null) configure(""); onUnavailable() } }
        }
    }

    private fun play(mediaPlayer: MediaPlayer) {
        // A failed start clears pending, ending the remaining repeats.
        runCatching {
            mediaPlayer.start()
            playing = true
        }.onFailure { pending = 0 }
    }

    fun beep(count: Int = 1) {
        stop()
        if (released || count <= 0) return
        // Rebuilds after a fallback cleared the player; while it prepares, pending is kept for the
        // prepared listener.
        if (player == null) configure(path, systemUri)
        pending = count
        if (!ready) return
        runCatching { player?.seekTo(0) }.onFailure { pending = 0 }
    }

    fun vibrate() {
        // Plays an 80 ms pulse, at amplitude 255 where the vibrator supports amplitude control,
        // otherwise at the default amplitude.
        vibrator?.vibrate(VibrationEffect.createOneShot(80, if (vibrator.hasAmplitudeControl()) 255 else VibrationEffect.DEFAULT_AMPLITUDE))
    }

    fun stop() {
        pending = 0
        handler.removeCallbacks(repeat)
        if (playing) {
            runCatching { player?.pause() }
            playing = false
        }
        vibrator?.cancel()
    }

    fun release() {
        stop()
        // After this flag is set, configure, beep and posted fallbacks return early.
        released = true
        ready = false
        player?.release()
        player = null
    }
}
