/*
 * Stores one string state per language in a Preferences DataStore under a prefixed key, and
 * returns all such states keyed by language with the prefix removed.
 */
package pl.telnenex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

private val Context.speechUsageDataStore: DataStore<Preferences> by preferencesDataStore("telnenex_speech_usage")

class SpeechUsageStore(context: Context) {
    private val store = context.speechUsageDataStore
    // Reading keeps only keys with this prefix, so any other entries in the same store are
    // ignored.
    private val prefix = "usage_"

    suspend fun load(): Map<String, String> = store.data.catch {
        // A read IOException yields an empty map instead of failing, while other errors still
        // propagate.
        if (it is IOException) emit(emptyPreferences()) else throw it
    }.first().asMap().mapNotNull { (key, value) ->
        if (value is String && key.name.startsWith(prefix)) key.name.removePrefix(prefix) to value else null
    }.toMap()

    suspend fun save(language: String, state: String) {
        store.edit { it[stringPreferencesKey(prefix + language)] = state }
    }
}
