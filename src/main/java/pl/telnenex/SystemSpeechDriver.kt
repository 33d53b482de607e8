/*
 * Speaks one utterance at a time through the platform text-to-speech engine, using an installed
 * offline voice for the requested language. Once the engine's init callback runs, initialize sets
 * audio attributes and a progress listener on the main thread, then reports readiness. Each speak
 * call records its utterance id with its error callback in failure. A done or error event for that
 * id clears the record and fires onFinished or the error callback. Events for any other id are
 * ignored.
 */
package pl.telnenex

import android.content.Context
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import pl.telnenex.domain.SpeechDriver
import java.util.Locale

class SystemSpeechDriver(
        private val context: Context,
        private val onFinished: () -> Unit = {}
) : SpeechDriver {
    private var tts: TextToSpeech? = null
    private val handler = Handler(Looper.getMainLooper())
    private var sequence = 0L
    private var closed = false
    // Holds the id of the awaited utterance paired with its error callback. It is null when
    // nothing is awaited, so events after stop, or from an earlier utterance, do nothing.
    private var failure: Pair<String, () -> Unit>? = null
    override fun initialize(onReady: (Boolean) -> Unit) {
        try {
            tts =
                    TextToSpeech(context) { status ->
                        handler.post {
                            // The engine may finish initializing after close; in that case nothing
                            // is configured and onReady is never called.
                            if (closed) return@post
                            tts?.setAudioAttributes(
                                    AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                            .build()
                            )
                            tts?.setOnUtteranceProgressListener(
                                    object : UtteranceProgressListener() {
                                        override fun onStart(id: String?) {}
                                        override fun onDone(id: String?) {
                                            // Only the utterance still recorded in failure
                                            // triggers onFinished. After stop or a newer speak,
                                            // the id no longer matches.
                                            handler.post { if (!closed && failure?.first == id) { failure = null; onFinished() } }
                                        }
                                        @Deprecated("Required by platform")
                                        override fun onError(id: String?) {
                                            report(id)
                                        }
                                        override fun onError(id: String?, code: Int) {
                                            report(id)
                                        }
                                    }
                            )
                            onReady(status == TextToSpeech.SUCCESS)
                        }
                    }
        } catch (_: Throwable) {
            // If construction throws, not-ready is reported at once on the calling thread, not
            // through the handler.
            onReady(false)
        }
    }
    // Delivers an engine error for id to its recorded callback on the main thread. The record is
    // cleared before the call, so each utterance's error callback fires at most once.
    private fun report(id: String?) {
        handler.post {
            if (!closed && failure?.first == id) {
                val callback = failure?.second
                failure = null
                callback?.invoke()
            }
        }
    }
    override fun speak(text: String, languageTag: String, onError: () -> Unit) {
        val engine =
                tts
                        ?: run {
                            // With no engine, the error callback runs immediately and nothing is
                            // recorded.
                            onError()
                            return
                        }
        // Ids grow with each call, such as "turn-1" then "turn-2", so a late event from turn-1
        // cannot match turn-2.
        val id = "turn-${++sequence}"
        failure = id to onError
        try {
            val locale = Locale.forLanguageTag(languageTag)
            val voices = engine.voices.orEmpty()
            val voice = chooseOfflineVoice(voices, locale, engine.defaultVoice?.name)
            // A missing offline voice, a rejected voice, or a rejected speak request all go
            // through report. The callback is therefore posted rather than run inline.
            if (voice == null ||
                            engine.setVoice(voice) == TextToSpeech.ERROR ||
                            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) ==
                                    TextToSpeech.ERROR
            )
                    report(id)
        } catch (_: Throwable) {
            report(id)
        }
    }
    override fun stop() {
        // Clearing the record first means the engine's stop events trigger neither onFinished nor
        // an error callback.
        failure = null
        try {
            tts?.stop()
        } catch (_: Throwable) {}
    }
    override fun close() {
        closed = true
        stop()
        try {
            tts?.shutdown()
        } catch (_: Throwable) {}
        tts = null
        // Drops callbacks still queued on the main looper, including pending reports.
        handler.removeCallbacksAndMessages(null)
    }
}

/** Picks an installed voice for the locale's language that needs no network connection. */
fun chooseOfflineVoice(voices: Set<Voice>, locale: Locale, preferredName: String?): Voice? =
    voices
        .filter { it.locale.language == locale.language &&
            !it.isNetworkConnectionRequired && "notInstalled" !in (it.features ?: emptySet()) }
        .sortedWith(
            compareByDescending<Voice> { it.locale == locale }
                .thenByDescending { it.name == preferredName }
                .thenByDescending { it.quality }
                .thenBy { it.latency }
                .thenBy { it.name }
        )
        .firstOrNull()
