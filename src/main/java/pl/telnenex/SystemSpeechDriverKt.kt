@file:JvmName("SystemSpeechDriverKt")

package pl.telnenex

import android.speech.tts.Voice
import java.util.Locale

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
