/*
 * Keeps the app's settings in a Preferences DataStore and converts them to and from the Settings
 * model. Reading goes through the settings flow, which fills a default for every missing or
 * unreadable key. Writing goes through save, which stores every field in one edit. Both directions
 * use the same key objects, so a key string must match on both sides.
 */
package pl.telnenex.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import pl.telnenex.domain.AlarmStyle
import pl.telnenex.domain.Settings
import pl.telnenex.domain.SpeechMode

/**
 * This key sits at file level with internal visibility, so it is reachable from elsewhere in the
 * module. The other keys are private to the class.
 */
internal val seconds = intPreferencesKey("seconds")

/** Magazyn ustawień; przy pierwszym użyciu uruchamia [TurnDefaultMigration]. */
internal val Context.settingsDataStore by preferencesDataStore(
    name = "telnenex_settings",
    produceMigrations = { listOf(TurnDefaultMigration(it)) },
)

/** Odczyt i zapis ustawień; klucze są stałe niezależnie od nazw pól modelu. */
class SettingsStore(context: Context) {

    private val store = context.settingsDataStore
    // The key strings are what is stored on disk. Changing one makes earlier saved values
    // unreachable, and the setting then reads back as its default.
    private val sound = booleanPreferencesKey("sound")
    private val vibration = booleanPreferencesKey("vibration")
    private val alarm = stringPreferencesKey("alarm")
    private val keepOn = booleanPreferencesKey("keep_on")
    private val winnerStarts = booleanPreferencesKey("winner_starts")
    private val beepFive = booleanPreferencesKey("beep_five")
    private val beepZero = booleanPreferencesKey("beep_zero")
    private val soundPath = stringPreferencesKey("sound_path")
    private val soundName = stringPreferencesKey("sound_name")
    private val systemSound = stringPreferencesKey("system_sound_uri")
    private val showNumbers = booleanPreferencesKey("show_player_numbers")
    private val speechMode = stringPreferencesKey("speech_mode")

    // An IOException while reading is replaced by empty preferences, so every field takes its
    // default instead of the flow failing; any other exception is rethrown. The turn length is
    // clamped on read: a stored 0 becomes 1, and 7200 becomes 5999. An unknown speech mode name
    // falls back to OFF, the same way the alarm style does.
    val settings: Flow<Settings> = store.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { prefs ->
            Settings(
                turnSeconds = (prefs[seconds] ?: Settings().turnSeconds).coerceIn(1, 5999),
                sound = prefs[sound] ?: true,
                vibration = prefs[vibration] ?: true,
                // Nieznana lub uszkodzona nazwa = domyślny styl alarmu zamiast wyjątku.
                alarm = runCatching { AlarmStyle.valueOf(prefs[alarm] ?: "PULSE") }
                    .getOrDefault(AlarmStyle.PULSE),
                keepScreenOn = prefs[keepOn] ?: true,
                winnerStarts = prefs[winnerStarts] ?: true,
                beepAtFive = prefs[beepFive] ?: true,
                beepAtZero = prefs[beepZero] ?: true,
                customSoundPath = prefs[soundPath] ?: "",
                customSoundName = prefs[soundName] ?: "",
                systemSoundUri = prefs[systemSound] ?: "",
                showPlayerNumbers = prefs[showNumbers] ?: true,
                speechMode = runCatching { SpeechMode.valueOf(prefs[speechMode] ?: "OFF") }
                    .getOrDefault(SpeechMode.OFF)
            )
        }

    // All fields are written inside one edit transaction, so the flow sees either the old or the
    // new settings as a whole. Enums are saved by name, which is the form valueOf parses on read.
    // The turn length is written unclamped and only clamped when read back.
    suspend fun save(value: Settings) {
        store.edit {
            it[seconds] = value.turnSeconds
            it[sound] = value.sound
            it[vibration] = value.vibration
            it[alarm] = value.alarm.name
            it[keepOn] = value.keepScreenOn
            it[winnerStarts] = value.winnerStarts
            it[beepFive] = value.beepAtFive
            it[beepZero] = value.beepAtZero
            it[soundPath] = value.customSoundPath
            it[soundName] = value.customSoundName
            it[systemSound] = value.systemSoundUri
            it[showNumbers] = value.showPlayerNumbers
            it[speechMode] = value.speechMode.name
        }
    }
}
