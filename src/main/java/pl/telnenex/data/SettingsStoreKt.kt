@file:JvmName("SettingsStoreKt")

package pl.telnenex.data

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * Turn length key, visible module-wide; SettingsStore clamps values outside 1..5999 when reading
 * them.
 */
internal val seconds = intPreferencesKey("seconds")

/** Magazyn ustawień; przy pierwszym użyciu uruchamia [TurnDefaultMigration]. */
internal val Context.settingsDataStore by preferencesDataStore(
    name = "telnenex_settings",
    produceMigrations = { listOf(TurnDefaultMigration(it)) },
)
