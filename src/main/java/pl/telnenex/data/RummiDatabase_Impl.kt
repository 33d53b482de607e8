/*
 * Defines and checks the SQLite schema for a score-keeping store of players, matches, rounds,
 * per-round scores, a session row, a score draft with per-player inputs, and per-match player
 * activity. createOpenDelegate supplies the object Room calls while opening the file:
 * createAllTables builds a fresh file, onPreMigrate runs before migrations, onOpen runs on each
 * open, and onValidateSchema compares the tables on disk with the expected columns, keys and
 * indices. The same eight table names recur in the CREATE and DROP statements, the validation
 * blocks, the invalidation tracker and clearAllTables, so a schema change must be made in every
 * one of them. DAO access goes through a single lazily built GameDao_Impl owned by this database
 * instance.
 */
package pl.telnenex.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Concrete RummiDatabase that Room instantiates; it carries the schema SQL, the validation tables
 * and the wiring of the invalidation tracker and the DAO.
 */
@Suppress("ClassName", "RedundantUnitReturnType", "UNUSED_EXPRESSION", "PropertyName", "FunctionName", "LocalVariableName", "RedundantSuspendModifier", "UNCHECKED_CAST", "RedundantNullableReturnType", "CanBeVal", "RemoveRedundantBackticks", "MemberVisibilityCanBePrivate")
public class RummiDatabase_Impl : RummiDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to dao() still build only one
   * GameDao_Impl, and every later call returns that same instance tied to this database.
   */
  private val gameDao: Lazy<GameDao> = lazy {
    GameDao_Impl(this)
  }

  /**
   * A new delegate object is built on each call; its callbacks receive the open connection and run
   * the schema work for the version and identity hash given below.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 2; the first hash string is the same value that createAllTables writes into
    // room_master_table, so the two must be changed together or a fresh file will not match the
    // expected identity.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "d1b21612b8fe01d6000353db870ce4aa", "95406111e06e199bbbcd6acccbb01c04") {
      // Every statement uses IF NOT EXISTS, so running it against a file that already has some of
      // these tables creates only the missing ones.
      public override fun createAllTables(connection: SQLiteConnection) {
        // name has DEFAULT '' here, and the validation entry for players.name carries the matching
        // "''" default; changing one without the other would make validation of a freshly created
        // file disagree with its own SQL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `players` (`id` TEXT NOT NULL, `number` INTEGER NOT NULL, `color` INTEGER NOT NULL, `angle` REAL NOT NULL, `archived` INTEGER NOT NULL, `name` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `matches` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `endedAt` INTEGER, PRIMARY KEY(`id`))")
        // ON DELETE RESTRICT means a match cannot be deleted while any round still references it;
        // the check is only enforced because onOpen turns foreign keys on for the connection.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rounds` (`id` TEXT NOT NULL, `matchId` TEXT NOT NULL, `number` INTEGER NOT NULL, `winnerId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`matchId`) REFERENCES `matches`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Unique over (matchId, number): for example, a match that already has rounds 1 and 2
        // rejects a second row with number 2 with a constraint error, while another match can
        // still have its own round 2.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_rounds_matchId_number` ON `rounds` (`matchId`, `number`)")
        // Composite key (roundId, playerId) allows one score row per player per round; both
        // columns reference parent tables with RESTRICT, so neither a round nor a player can be
        // deleted while a score points at it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scores` (`roundId` TEXT NOT NULL, `playerId` TEXT NOT NULL, `number` INTEGER NOT NULL, `color` INTEGER NOT NULL, `angle` REAL NOT NULL, `rack` INTEGER NOT NULL, `points` INTEGER NOT NULL, `name` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`roundId`, `playerId`), FOREIGN KEY(`roundId`) REFERENCES `rounds`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`playerId`) REFERENCES `players`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // The primary key index leads with roundId, so this separate index serves lookups by
        // playerId alone, including the RESTRICT check SQLite performs when a players row is
        // deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scores_playerId` ON `scores` (`playerId`)")
        // session has no foreign keys, so its matchId and playerId are not checked against matches
        // or players and never block deleting them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session` (`id` INTEGER NOT NULL, `matchId` TEXT NOT NULL, `playerId` TEXT NOT NULL, `remainingMs` INTEGER NOT NULL, `phase` TEXT NOT NULL, `warned` TEXT NOT NULL, `screen` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `score_draft` (`singleton` INTEGER NOT NULL, `token` TEXT NOT NULL, `matchId` TEXT NOT NULL, `editingRoundId` TEXT, `selectedPlayerId` TEXT NOT NULL, `winnerId` TEXT, PRIMARY KEY(`singleton`))")
        // The key is playerId alone, so each player has at most one draft_inputs row at a time
        // regardless of match; rack may be NULL here while scores.rack may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `draft_inputs` (`playerId` TEXT NOT NULL, `position` INTEGER NOT NULL, `number` INTEGER NOT NULL, `color` INTEGER NOT NULL, `angle` REAL NOT NULL, `rack` INTEGER, `confirmed` INTEGER NOT NULL, `name` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`playerId`))")
        // Unlike the other name columns, this one has no DEFAULT, and the table has no foreign
        // keys; rows are unique per (matchId, playerId).
        connection.execSQL("CREATE TABLE IF NOT EXISTS `player_activity` (`matchId` TEXT NOT NULL, `playerId` TEXT NOT NULL, `number` INTEGER NOT NULL, `color` INTEGER NOT NULL, `angle` REAL NOT NULL, `name` TEXT NOT NULL, `elapsedMs` INTEGER NOT NULL, `moves` INTEGER NOT NULL, PRIMARY KEY(`matchId`, `playerId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps room_master_table at a single row holding the
        // current identity hash, which Room reads on later opens to compare with the hash given to
        // the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd1b21612b8fe01d6000353db870ce4aa')")
      }

      // Removes the eight entity tables; their indices go with them. room_master_table is not in
      // this list.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `players`")
        connection.execSQL("DROP TABLE IF EXISTS `matches`")
        connection.execSQL("DROP TABLE IF EXISTS `rounds`")
        connection.execSQL("DROP TABLE IF EXISTS `scores`")
        connection.execSQL("DROP TABLE IF EXISTS `session`")
        connection.execSQL("DROP TABLE IF EXISTS `score_draft`")
        connection.execSQL("DROP TABLE IF EXISTS `draft_inputs`")
        connection.execSQL("DROP TABLE IF EXISTS `player_activity`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection so that writes to the tables registered in
        // createInvalidationTracker reach observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before migration steps so that full-text sync triggers do not interfere with table
        // changes made by a migration.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables one by one in a fixed order and returns at the first mismatch, so a
      // report names only the first differing table. For example, if endedAt in matches were NOT
      // NULL on disk, the expected column's notNull false would not equal the found one, and the
      // result would name matches without checking rounds or later tables.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPlayers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are column name, declared type, not-null flag, position in the primary key (0
        // when not part of it), default value, and origin; id is the sole key column, so its
        // position is 1.
        _columnsPlayers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayers.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayers.put("color", TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayers.put("angle", TableInfo.Column("angle", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayers.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default "''" mirrors DEFAULT '' in the CREATE statement for players.
        _columnsPlayers.put("name", TableInfo.Column("name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlayers: TableInfo = TableInfo("players", _columnsPlayers, _foreignKeysPlayers, _indicesPlayers)
        val _existingPlayers: TableInfo = read(connection, "players")
        // read() takes the table's actual columns, foreign keys and indices from the open
        // connection; TableInfo equality compares them with the expected set built above.
        if (!_infoPlayers.equals(_existingPlayers)) {
          return RoomOpenDelegate.ValidationResult(false,
              "players(pl.telnenex.data.PlayerEntity).\n Expected:\n${_infoPlayers}\n Found:\n${_existingPlayers}")
        }
        val _columnsMatches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMatches.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMatches.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false flag marks endedAt as nullable, matching the column without NOT NULL in the
        // CREATE statement.
        _columnsMatches.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMatches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMatches: TableInfo = TableInfo("matches", _columnsMatches, _foreignKeysMatches, _indicesMatches)
        val _existingMatches: TableInfo = read(connection, "matches")
        if (!_infoMatches.equals(_existingMatches)) {
          return RoomOpenDelegate.ValidationResult(false,
              "matches(pl.telnenex.data.MatchEntity).\n Expected:\n${_infoMatches}\n Found:\n${_existingMatches}")
        }
        val _columnsRounds: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRounds.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRounds.put("matchId", TableInfo.Column("matchId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRounds.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRounds.put("winnerId", TableInfo.Column("winnerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRounds.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRounds: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns, mirroring the rounds-to-matches clause in the
        // CREATE statement.
        _foreignKeysRounds.add(TableInfo.ForeignKey("matches", "RESTRICT", "NO ACTION",
          listOf("matchId"), listOf("id")))
        val _indicesRounds: MutableSet<TableInfo.Index> = mutableSetOf()
        // The true flag marks the index unique, and both columns are listed in ascending order,
        // matching index_rounds_matchId_number as created.
        _indicesRounds.add(TableInfo.Index("index_rounds_matchId_number", true, listOf("matchId",
            "number"), listOf("ASC", "ASC")))
        val _infoRounds: TableInfo = TableInfo("rounds", _columnsRounds, _foreignKeysRounds, _indicesRounds)
        val _existingRounds: TableInfo = read(connection, "rounds")
        if (!_infoRounds.equals(_existingRounds)) {
          return RoomOpenDelegate.ValidationResult(false,
              "rounds(pl.telnenex.data.RoundEntity).\n Expected:\n${_infoRounds}\n Found:\n${_existingRounds}")
        }
        val _columnsScores: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // roundId has primary-key position 1 and playerId position 2, reproducing the column order
        // of PRIMARY KEY(roundId, playerId).
        _columnsScores.put("roundId", TableInfo.Column("roundId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScores.put("playerId", TableInfo.Column("playerId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScores.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScores.put("color", TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScores.put("angle", TableInfo.Column("angle", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScores.put("rack", TableInfo.Column("rack", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScores.put("points", TableInfo.Column("points", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScores.put("name", TableInfo.Column("name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScores: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // scores carries two foreign keys, to rounds and to players, each declared as RESTRICT on
        // delete and NO ACTION on update.
        _foreignKeysScores.add(TableInfo.ForeignKey("rounds", "RESTRICT", "NO ACTION",
          listOf("roundId"), listOf("id")))
        _foreignKeysScores.add(TableInfo.ForeignKey("players", "RESTRICT", "NO ACTION",
          listOf("playerId"), listOf("id")))
        val _indicesScores: MutableSet<TableInfo.Index> = mutableSetOf()
        // The false flag marks this index as non-unique, since one player has a score row in many
        // rounds.
        _indicesScores.add(TableInfo.Index("index_scores_playerId", false, listOf("playerId"),
            listOf("ASC")))
        val _infoScores: TableInfo = TableInfo("scores", _columnsScores, _foreignKeysScores, _indicesScores)
        val _existingScores: TableInfo = read(connection, "scores")
        if (!_infoScores.equals(_existingScores)) {
          return RoomOpenDelegate.ValidationResult(false,
              "scores(pl.telnenex.data.ScoreEntity).\n Expected:\n${_infoScores}\n Found:\n${_existingScores}")
        }
        // session is expected with no foreign keys and no indices, matching its CREATE statement.
        val _columnsSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSession.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("matchId", TableInfo.Column("matchId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("playerId", TableInfo.Column("playerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("remainingMs", TableInfo.Column("remainingMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("warned", TableInfo.Column("warned", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSession.put("screen", TableInfo.Column("screen", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSession: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSession: TableInfo = TableInfo("session", _columnsSession, _foreignKeysSession, _indicesSession)
        val _existingSession: TableInfo = read(connection, "session")
        if (!_infoSession.equals(_existingSession)) {
          return RoomOpenDelegate.ValidationResult(false,
              "session(pl.telnenex.data.SessionEntity).\n Expected:\n${_infoSession}\n Found:\n${_existingSession}")
        }
        val _columnsScoreDraft: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // singleton is the table's only primary key column, so score_draft rows are distinguished
        // by that integer alone.
        _columnsScoreDraft.put("singleton", TableInfo.Column("singleton", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScoreDraft.put("token", TableInfo.Column("token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScoreDraft.put("matchId", TableInfo.Column("matchId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScoreDraft.put("editingRoundId", TableInfo.Column("editingRoundId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScoreDraft.put("selectedPlayerId", TableInfo.Column("selectedPlayerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScoreDraft.put("winnerId", TableInfo.Column("winnerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScoreDraft: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScoreDraft: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScoreDraft: TableInfo = TableInfo("score_draft", _columnsScoreDraft, _foreignKeysScoreDraft,
            _indicesScoreDraft)
        val _existingScoreDraft: TableInfo = read(connection, "score_draft")
        if (!_infoScoreDraft.equals(_existingScoreDraft)) {
          return RoomOpenDelegate.ValidationResult(false,
              "score_draft(pl.telnenex.data.DraftEntity).\n Expected:\n${_infoScoreDraft}\n Found:\n${_existingScoreDraft}")
        }
        val _columnsDraftInputs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDraftInputs.put("playerId", TableInfo.Column("playerId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraftInputs.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraftInputs.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraftInputs.put("color", TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraftInputs.put("angle", TableInfo.Column("angle", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // rack is expected as nullable here, matching the draft_inputs CREATE statement.
        _columnsDraftInputs.put("rack", TableInfo.Column("rack", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraftInputs.put("confirmed", TableInfo.Column("confirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDraftInputs.put("name", TableInfo.Column("name", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDraftInputs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDraftInputs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDraftInputs: TableInfo = TableInfo("draft_inputs", _columnsDraftInputs, _foreignKeysDraftInputs,
            _indicesDraftInputs)
        val _existingDraftInputs: TableInfo = read(connection, "draft_inputs")
        if (!_infoDraftInputs.equals(_existingDraftInputs)) {
          return RoomOpenDelegate.ValidationResult(false,
              "draft_inputs(pl.telnenex.data.DraftInputEntity).\n Expected:\n${_infoDraftInputs}\n Found:\n${_existingDraftInputs}")
        }
        val _columnsPlayerActivity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlayerActivity.put("matchId", TableInfo.Column("matchId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerActivity.put("playerId", TableInfo.Column("playerId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerActivity.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerActivity.put("color", TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerActivity.put("angle", TableInfo.Column("angle", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No default is expected for player_activity.name, matching its CREATE statement that
        // omits DEFAULT.
        _columnsPlayerActivity.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerActivity.put("elapsedMs", TableInfo.Column("elapsedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayerActivity.put("moves", TableInfo.Column("moves", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayerActivity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayerActivity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlayerActivity: TableInfo = TableInfo("player_activity", _columnsPlayerActivity,
            _foreignKeysPlayerActivity, _indicesPlayerActivity)
        val _existingPlayerActivity: TableInfo = read(connection, "player_activity")
        if (!_infoPlayerActivity.equals(_existingPlayerActivity)) {
          return RoomOpenDelegate.ValidationResult(false,
              "player_activity(pl.telnenex.data.PlayerActivityEntity).\n Expected:\n${_infoPlayerActivity}\n Found:\n${_existingPlayerActivity}")
        }
        // Reached only when all eight tables matched their expected definitions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty, so no tables are treated as full-text shadow tables and no views are
   * tracked; the eight names listed are the tables whose writes notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "players", "matches", "rounds",
        "scores", "session", "score_draft", "draft_inputs", "player_activity")
  }

  public override fun clearAllTables() {
    // The true flag reports that the schema has foreign keys; scores is listed before players and
    // rounds, and rounds before matches, so rows that reference a parent come before that parent.
    super.performClear(true, "scores", "players", "rounds", "matches", "session", "score_draft", "draft_inputs", "player_activity")
  }

  /**
   * Maps each DAO class to the converter classes its implementation reports as required, so Room
   * can check that they were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // GameDao is the only DAO registered, and its converter list comes from GameDao_Impl.
    _typeConvertersMap.put(GameDao::class, GameDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No automatic migration specs are declared, so the returned set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The list stays empty, so no automatic migrations are contributed from here.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single GameDao_Impl held by the lazy field, creating it on the first call.
   */
  public override fun dao(): GameDao = gameDao.value
}
