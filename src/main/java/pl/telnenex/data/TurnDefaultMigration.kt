/*
 * Migration that fills in the turn seconds preference on first read when it is missing, picking
 * the value by whether the database file already exists.
 */
package pl.telnenex.data

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.core.Preferences
import pl.telnenex.domain.Settings

internal class TurnDefaultMigration(private val context: Context) : DataMigration<Preferences> {
    /**
     * Runs only while the key is absent, so a value already stored is never overwritten.
     */
    override suspend fun shouldMigrate(currentData: Preferences) = currentData[seconds] == null

    // Installs that already have a database keep 60 seconds; new ones get the settings default.
    override suspend fun migrate(currentData: Preferences): Preferences {
        val values = currentData.toMutablePreferences()
        values[seconds] = if (context.getDatabasePath("telnenex.db").exists()) 60 else Settings().turnSeconds
        return values.toPreferences()
    }

    override suspend fun cleanUp() = Unit
}
