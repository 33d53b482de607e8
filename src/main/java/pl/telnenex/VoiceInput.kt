package pl.telnenex

import android.content.Intent

/** Speech-recognition input. */
interface VoiceInput {
    /** Starts recognition with the given recognizer intent. */
    fun start(intent: Intent?)

    /** Stops recognition. */
    fun stop()

    /** Releases the input. */
    fun close()
}
