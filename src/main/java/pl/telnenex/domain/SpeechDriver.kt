/*
 * Callback-based contract for a speech engine: initialize, speak per language, stop, close.
 */
package pl.telnenex.domain

interface SpeechDriver {
    fun initialize(onReady: (Boolean) -> Unit)
    fun speak(text: String, languageTag: String, onError: () -> Unit)
    fun stop()
    fun close()
}
