/*
 * Room database over the game's eight entity tables at schema version 2. It exposes one DAO and a
 * migration from version 1.
 */
package pl.telnenex.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        SessionEntity::class,
        PlayerEntity::class,
        RoundEntity::class,
        ScoreEntity::class,
        MatchEntity::class,
        PlayerActivityEntity::class,
        DraftEntity::class,
        DraftInputEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class RummiDatabase : RoomDatabase() {
    abstract fun dao(): GameDao

    companion object {
        /**
         * Adds a non-null name column with an empty default to three existing tables, so old rows
         * stay valid, and creates player_activity. The new table's columns and composite key must
         * match PlayerActivityEntity, or Room's schema check fails when the database opens.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                listOf("players", "scores", "draft_inputs").forEach {
                    db.execSQL("ALTER TABLE $it ADD COLUMN name TEXT NOT NULL DEFAULT ''")
                }
                db.execSQL("CREATE TABLE IF NOT EXISTS player_activity (matchId TEXT NOT NULL, playerId TEXT NOT NULL, number INTEGER NOT NULL, color INTEGER NOT NULL, angle REAL NOT NULL, name TEXT NOT NULL, elapsedMs INTEGER NOT NULL, moves INTEGER NOT NULL, PRIMARY KEY(matchId, playerId))")
            }
        }
    }
}
