/*
 * Wraps Android's SpeechRecognizer behind VoiceInput and turns its listener callbacks into the
 * constructor's function parameters. Final and segment results go through pick to choose one
 * alternative, partial results use the first alternative, and errors pass the raw code to error.
 * The recognizer is created on the first start and reused for later starts until close destroys
 * it. voiceErrorMessage then maps those raw codes to string resources.
 */
package pl.telnenex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

/** [VoiceInput] over Android's [SpeechRecognizer]; callbacks arrive on the main thread. */
class VoiceRecognizer(
    private val context: Context,
    private val text: (String) -> Unit,
    private val error: (Int) -> Unit,
    private val partial: (String) -> Unit,
    private val segment: (String) -> Unit,
    private val pick: (List<String>) -> String,
) : VoiceInput {
    /**
     * Null before the first start and again after close, so a start after close builds a new
     * recognizer and attaches the listener to it.
     */
    private var recognizer: SpeechRecognizer? = null

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
        override fun onError(code: Int) = error(code)
        // A null bundle or a missing result key gives pick an empty list, so pick has to cope with
        // no alternatives.
        override fun onResults(results: Bundle?) = text(pick(results.alternatives()))
        override fun onPartialResults(results: Bundle?) {
            // A partial result with no alternatives is dropped instead of sending an empty string.
            results.alternatives().firstOrNull()?.let(partial)
        }
        override fun onSegmentResults(results: Bundle) = segment(pick(results.alternatives()))
    }

    private fun Bundle?.alternatives(): List<String> =
        this?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()

    override fun start(intent: Intent?) {
        val current = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        // The intent is passed on as it is, including null.
        current.startListening(intent)
    }

    override fun stop() {
        recognizer?.stopListening()
    }

    override fun close() {
        // Clearing the field after destroy means stop does nothing until the next start.
        recognizer?.destroy()
        recognizer = null
    }
}

/** The message for a [SpeechRecognizer] error code. */
fun voiceErrorMessage(code: Int): Int = when (code) {
    // Codes are grouped by what the user can do about them, and any code not listed falls to
    // voice_unavailable.
    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> R.string.voice_network
    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> R.string.voice_no_match
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> R.string.voice_permission
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> R.string.voice_wait
    else -> R.string.voice_unavailable
}
