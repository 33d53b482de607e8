/*
 * Immutable preferences with defaults of 45-second turns, sound, vibration, screen kept on, both
 * beeps enabled, pulse alarm and speech off; changes are made by copying.
 */
package pl.telnenex.domain

data class Settings(
    val turnSeconds: Int = 45,
    val sound: Boolean = true,
    val vibration: Boolean = true,
    val alarm: AlarmStyle = AlarmStyle.PULSE,
    val keepScreenOn: Boolean = true,
    val winnerStarts: Boolean = true,
    val beepAtFive: Boolean = true,
    val beepAtZero: Boolean = true,
    val customSoundPath: String = "",
    val customSoundName: String = "",
    val systemSoundUri: String = "",
    val showPlayerNumbers: Boolean = true,
    val speechMode: SpeechMode = SpeechMode.OFF,
)
