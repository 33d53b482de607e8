/*
 * Stores and loads the game's data in SQLite tables for players, matches, rounds, scores, one
 * session row, one score draft with its inputs, and per-player activity. Each write method runs
 * its statement through performSuspending on a writable connection inside a transaction, using an
 * adapter built once in init. Each read method prepares a SELECT, finds columns by name, steps
 * through the rows and rebuilds entities field by field. The database handle and the adapters are
 * the only shared state, and the read and delete methods close every statement they prepare before
 * returning. Booleans are stored as 1 or 0, Float fields as doubles, and nullable fields as SQL
 * NULL.
 */
package pl.telnenex.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements GameDao over one RoomDatabase. It caches no rows, so each call reads or writes the
 * database afresh and sees whatever earlier calls have committed.
 */
@Suppress("UNCHECKED_CAST")
class GameDao_Impl(
  __db: RoomDatabase,
) : GameDao {
  /**
   * Every performSuspending call takes this handle, so all connections and transactions come from
   * this one database.
   */
  private val __db: RoomDatabase

  /**
   * Inserts rounds with OR REPLACE, so a round whose key already exists overwrites the stored row
   * instead of failing.
   */
  private val __insertAdapterOfRoundEntity: EntityInsertAdapter<RoundEntity>

  /**
   * Uses the same replace-on-conflict insert for scores, and insertScores feeds it a whole list at
   * once.
   */
  private val __insertAdapterOfScoreEntity: EntityInsertAdapter<ScoreEntity>

  /**
   * Inserts draft inputs with replace-on-conflict, so writing a row with the same key twice keeps
   * only the later values.
   */
  private val __insertAdapterOfDraftInputEntity: EntityInsertAdapter<DraftInputEntity>

  /**
   * Updates a stored round found by its id; a round that is not yet stored is not created by this
   * adapter.
   */
  private val __updateAdapterOfRoundEntity: EntityDeleteOrUpdateAdapter<RoundEntity>

  /**
   * Pairs an insert with an update for players keyed by id, so one call can either add a player or
   * edit one.
   */
  private val __upsertAdapterOfPlayerEntity: EntityUpsertAdapter<PlayerEntity>

  /**
   * Pairs an insert with an update for matches keyed by id.
   */
  private val __upsertAdapterOfMatchEntity: EntityUpsertAdapter<MatchEntity>

  /**
   * Pairs an insert with an update for the session row keyed by its numeric id.
   */
  private val __upsertAdapterOfSessionEntity: EntityUpsertAdapter<SessionEntity>

  /**
   * Pairs an insert with an update for the draft row keyed by its singleton column.
   */
  private val __upsertAdapterOfDraftEntity: EntityUpsertAdapter<DraftEntity>

  /**
   * Pairs an insert with an update for activity rows keyed by matchId together with playerId.
   */
  private val __upsertAdapterOfPlayerActivityEntity: EntityUpsertAdapter<PlayerActivityEntity>
  /**
   * Builds every adapter once, so each write method reuses the same SQL text and binding code.
   * Placeholders are numbered from 1 in the order they appear in the SQL, so each bind order must
   * follow its column list exactly.
   */
  init {
    this.__db = __db
    // Binds id, matchId, number, winnerId and createdAt to placeholders 1 to 5. The Int number is
    // widened to Long because SQLite stores integers as 64-bit values.
    this.__insertAdapterOfRoundEntity = object : EntityInsertAdapter<RoundEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rounds` (`id`,`matchId`,`number`,`winnerId`,`createdAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RoundEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.matchId)
        statement.bindLong(3, entity.number.toLong())
        // winnerId is bound with bindText and has no null branch, so this column never receives
        // NULL from a RoundEntity. DraftEntity.winnerId, by contrast, may be null.
        statement.bindText(4, entity.winnerId)
        statement.bindLong(5, entity.createdAt)
      }
    }
    // Binds the eight score columns in list order; points and rack go in as integers and name as
    // text.
    this.__insertAdapterOfScoreEntity = object : EntityInsertAdapter<ScoreEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `scores` (`roundId`,`playerId`,`number`,`color`,`angle`,`rack`,`points`,`name`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ScoreEntity) {
        statement.bindText(1, entity.roundId)
        statement.bindText(2, entity.playerId)
        statement.bindLong(3, entity.number.toLong())
        statement.bindLong(4, entity.color)
        // The Float angle is widened to Double for storage. Reading it back with
        // getDouble().toFloat() returns the same Float, because a float-to-double-to-float round
        // trip is exact.
        statement.bindDouble(5, entity.angle.toDouble())
        statement.bindLong(6, entity.rack.toLong())
        statement.bindLong(7, entity.points.toLong())
        statement.bindText(8, entity.name)
      }
    }
    // Uses the same column set as scores, but with position in place of roundId, a nullable rack
    // and a confirmed flag.
    this.__insertAdapterOfDraftInputEntity = object : EntityInsertAdapter<DraftInputEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `draft_inputs` (`playerId`,`position`,`number`,`color`,`angle`,`rack`,`confirmed`,`name`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DraftInputEntity) {
        statement.bindText(1, entity.playerId)
        statement.bindLong(2, entity.position.toLong())
        statement.bindLong(3, entity.number.toLong())
        statement.bindLong(4, entity.color)
        statement.bindDouble(5, entity.angle.toDouble())
        // A null rack is stored as SQL NULL in column 6, and draftInputs turns that NULL back into
        // null. Any other rack is stored as an integer.
        val _tmpRack: Long? = entity.rack?.toLong()
        if (_tmpRack == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpRack)
        }
        // confirmed is stored as 1 for true and 0 for false; draftInputs reads any nonzero value
        // back as true.
        val _tmp: Int = if (entity.confirmed) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.name)
      }
    }
    // OR ABORT makes a constraint failure stop the statement and raise an error. The update
    // replaces every column of the row whose id matches.
    this.__updateAdapterOfRoundEntity = object : EntityDeleteOrUpdateAdapter<RoundEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `rounds` SET `id` = ?,`matchId` = ?,`number` = ?,`winnerId` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RoundEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.matchId)
        statement.bindLong(3, entity.number.toLong())
        statement.bindText(4, entity.winnerId)
        statement.bindLong(5, entity.createdAt)
        // Placeholder 6 feeds the WHERE clause with the same id as placeholder 1, so the row keeps
        // its key. Giving a round a new id would make the lookup use the new id, which matches no
        // stored row.
        statement.bindText(6, entity.id)
      }
    }
    // The insert fails on a duplicate id, and the update matches by id. The upsert adapter runs
    // the insert first and falls back to the update when the insert hits a uniqueness conflict.
    this.__upsertAdapterOfPlayerEntity = EntityUpsertAdapter<PlayerEntity>(
        object : EntityInsertAdapter<PlayerEntity>() {
          protected override fun createQuery(): String = "INSERT INTO `players` (`id`,`number`,`color`,`angle`,`archived`,`name`) VALUES (?,?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: PlayerEntity) {
            statement.bindText(1, entity.id)
            statement.bindLong(2, entity.number.toLong())
            statement.bindLong(3, entity.color)
            statement.bindDouble(4, entity.angle.toDouble())
            // archived is stored as 1 or 0, which is the form archivePlayers and
            // clearArchivedPlayers compare against.
            val _tmp: Int = if (entity.archived) 1 else 0
            statement.bindLong(5, _tmp.toLong())
            statement.bindText(6, entity.name)
          }
        },
        object : EntityDeleteOrUpdateAdapter<PlayerEntity>() {
          protected override fun createQuery(): String = "UPDATE `players` SET `id` = ?,`number` = ?,`color` = ?,`angle` = ?,`archived` = ?,`name` = ? WHERE `id` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: PlayerEntity) {
            statement.bindText(1, entity.id)
            statement.bindLong(2, entity.number.toLong())
            statement.bindLong(3, entity.color)
            statement.bindDouble(4, entity.angle.toDouble())
            val _tmp: Int = if (entity.archived) 1 else 0
            statement.bindLong(5, _tmp.toLong())
            statement.bindText(6, entity.name)
            // Placeholder 7 repeats the id for the WHERE clause, so an upsert edits the existing
            // player in place without changing its key.
            statement.bindText(7, entity.id)
          }
        })
    // Applies the same insert-then-update scheme to matches, with a nullable end time.
    this.__upsertAdapterOfMatchEntity = EntityUpsertAdapter<MatchEntity>(
        object : EntityInsertAdapter<MatchEntity>() {
          protected override fun createQuery(): String = "INSERT INTO `matches` (`id`,`createdAt`,`endedAt`) VALUES (?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
            statement.bindText(1, entity.id)
            statement.bindLong(2, entity.createdAt)
            // An endedAt of null is stored as NULL in column 3, and matches returns it as null
            // again rather than as 0.
            val _tmpEndedAt: Long? = entity.endedAt
            if (_tmpEndedAt == null) {
              statement.bindNull(3)
            } else {
              statement.bindLong(3, _tmpEndedAt)
            }
          }
        },
        object : EntityDeleteOrUpdateAdapter<MatchEntity>() {
          protected override fun createQuery(): String = "UPDATE `matches` SET `id` = ?,`createdAt` = ?,`endedAt` = ? WHERE `id` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: MatchEntity) {
            statement.bindText(1, entity.id)
            statement.bindLong(2, entity.createdAt)
            val _tmpEndedAt: Long? = entity.endedAt
            if (_tmpEndedAt == null) {
              statement.bindNull(3)
            } else {
              statement.bindLong(3, _tmpEndedAt)
            }
            // Placeholder 4 is the key used by the WHERE clause.
            statement.bindText(4, entity.id)
          }
        })
    // Applies insert-then-update to the session table. session reads back only the row with id 1,
    // so a SessionEntity with any other id is stored but never returned.
    this.__upsertAdapterOfSessionEntity = EntityUpsertAdapter<SessionEntity>(
        object : EntityInsertAdapter<SessionEntity>() {
          protected override fun createQuery(): String = "INSERT INTO `session` (`id`,`matchId`,`playerId`,`remainingMs`,`phase`,`warned`,`screen`) VALUES (?,?,?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
            statement.bindLong(1, entity.id.toLong())
            statement.bindText(2, entity.matchId)
            statement.bindText(3, entity.playerId)
            statement.bindLong(4, entity.remainingMs)
            statement.bindText(5, entity.phase)
            // warned is a String in this entity, so whatever text the caller passes is stored and
            // returned unchanged.
            statement.bindText(6, entity.warned)
            statement.bindText(7, entity.screen)
          }
        },
        object : EntityDeleteOrUpdateAdapter<SessionEntity>() {
          protected override fun createQuery(): String = "UPDATE `session` SET `id` = ?,`matchId` = ?,`playerId` = ?,`remainingMs` = ?,`phase` = ?,`warned` = ?,`screen` = ? WHERE `id` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
            statement.bindLong(1, entity.id.toLong())
            statement.bindText(2, entity.matchId)
            statement.bindText(3, entity.playerId)
            statement.bindLong(4, entity.remainingMs)
            statement.bindText(5, entity.phase)
            statement.bindText(6, entity.warned)
            statement.bindText(7, entity.screen)
            // Placeholder 8 repeats the numeric id for the WHERE clause.
            statement.bindLong(8, entity.id.toLong())
          }
        })
    // Applies insert-then-update to score_draft keyed by singleton. draft reads only singleton =
    // 1, so storing that value keeps a single draft row that each putDraft overwrites.
    this.__upsertAdapterOfDraftEntity = EntityUpsertAdapter<DraftEntity>(
        object : EntityInsertAdapter<DraftEntity>() {
          protected override fun createQuery(): String = "INSERT INTO `score_draft` (`singleton`,`token`,`matchId`,`editingRoundId`,`selectedPlayerId`,`winnerId`) VALUES (?,?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: DraftEntity) {
            statement.bindLong(1, entity.singleton.toLong())
            statement.bindText(2, entity.token)
            statement.bindText(3, entity.matchId)
            // editingRoundId and winnerId are optional, so each is stored as NULL or as text.
            // selectedPlayerId and token are always bound as text.
            val _tmpEditingRoundId: String? = entity.editingRoundId
            if (_tmpEditingRoundId == null) {
              statement.bindNull(4)
            } else {
              statement.bindText(4, _tmpEditingRoundId)
            }
            statement.bindText(5, entity.selectedPlayerId)
            val _tmpWinnerId: String? = entity.winnerId
            if (_tmpWinnerId == null) {
              statement.bindNull(6)
            } else {
              statement.bindText(6, _tmpWinnerId)
            }
          }
        },
        object : EntityDeleteOrUpdateAdapter<DraftEntity>() {
          protected override fun createQuery(): String = "UPDATE `score_draft` SET `singleton` = ?,`token` = ?,`matchId` = ?,`editingRoundId` = ?,`selectedPlayerId` = ?,`winnerId` = ? WHERE `singleton` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: DraftEntity) {
            statement.bindLong(1, entity.singleton.toLong())
            statement.bindText(2, entity.token)
            statement.bindText(3, entity.matchId)
            val _tmpEditingRoundId: String? = entity.editingRoundId
            if (_tmpEditingRoundId == null) {
              statement.bindNull(4)
            } else {
              statement.bindText(4, _tmpEditingRoundId)
            }
            statement.bindText(5, entity.selectedPlayerId)
            val _tmpWinnerId: String? = entity.winnerId
            if (_tmpWinnerId == null) {
              statement.bindNull(6)
            } else {
              statement.bindText(6, _tmpWinnerId)
            }
            // Placeholder 7 matches the row by singleton.
            statement.bindLong(7, entity.singleton.toLong())
          }
        })
    // Applies insert-then-update to player_activity, keyed by the pair matchId and playerId.
    this.__upsertAdapterOfPlayerActivityEntity = EntityUpsertAdapter<PlayerActivityEntity>(
        object : EntityInsertAdapter<PlayerActivityEntity>() {
          protected override fun createQuery(): String = "INSERT INTO `player_activity` (`matchId`,`playerId`,`number`,`color`,`angle`,`name`,`elapsedMs`,`moves`) VALUES (?,?,?,?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: PlayerActivityEntity) {
            statement.bindText(1, entity.matchId)
            statement.bindText(2, entity.playerId)
            statement.bindLong(3, entity.number.toLong())
            statement.bindLong(4, entity.color)
            statement.bindDouble(5, entity.angle.toDouble())
            statement.bindText(6, entity.name)
            statement.bindLong(7, entity.elapsedMs)
            statement.bindLong(8, entity.moves.toLong())
          }
        },
        object : EntityDeleteOrUpdateAdapter<PlayerActivityEntity>() {
          // The WHERE clause uses both matchId and playerId, bound at placeholders 9 and 10. An
          // upsert therefore revises that player's row for that match and leaves the same player's
          // rows for other matches untouched.
          protected override fun createQuery(): String = "UPDATE `player_activity` SET `matchId` = ?,`playerId` = ?,`number` = ?,`color` = ?,`angle` = ?,`name` = ?,`elapsedMs` = ?,`moves` = ? WHERE `matchId` = ? AND `playerId` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: PlayerActivityEntity) {
            statement.bindText(1, entity.matchId)
            statement.bindText(2, entity.playerId)
            statement.bindLong(3, entity.number.toLong())
            statement.bindLong(4, entity.color)
            statement.bindDouble(5, entity.angle.toDouble())
            statement.bindText(6, entity.name)
            statement.bindLong(7, entity.elapsedMs)
            statement.bindLong(8, entity.moves.toLong())
            statement.bindText(9, entity.matchId)
            statement.bindText(10, entity.playerId)
          }
        })
  }

  /**
   * The flags false and true request a writable connection and a transaction. A round whose id
   * already exists is replaced rather than rejected.
   */
  public override suspend fun insertRound(round: RoundEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRoundEntity.insert(_connection, round)
  }

  /**
   * The whole list is written in one transaction, so an exception partway through rolls back the
   * rows this call already inserted. An empty list writes nothing.
   */
  public override suspend fun insertScores(scores: List<ScoreEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScoreEntity.insert(_connection, scores)
  }

  /**
   * Writes all inputs in one transaction. Rows already stored whose keys are absent from the list
   * are kept; clearDraftInputs removes them.
   */
  public override suspend fun putDraftInputs(inputs: List<DraftInputEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDraftInputEntity.insert(_connection, inputs)
  }

  /**
   * Matches the round by id. If no row has that id, zero rows change and the update itself raises
   * no error.
   */
  public override suspend fun updateRound(round: RoundEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfRoundEntity.handle(_connection, round)
  }

  /**
   * Each player is inserted or, on a key conflict, updated. The whole list shares one transaction,
   * so a failure leaves none of it written.
   */
  public override suspend fun putPlayers(players: List<PlayerEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPlayerEntity.upsert(_connection, players)
  }

  /**
   * Adds the match if its id is new; otherwise it rewrites createdAt and endedAt of the stored
   * match.
   */
  public override suspend fun putMatch(match: MatchEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfMatchEntity.upsert(_connection, match)
  }

  /**
   * Adds or rewrites the session row with the entity's id.
   */
  public override suspend fun putSession(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSessionEntity.upsert(_connection, session)
  }

  /**
   * Adds or rewrites the draft row with the entity's singleton value.
   */
  public override suspend fun putDraft(draft: DraftEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDraftEntity.upsert(_connection, draft)
  }

  /**
   * Each activity row is added or rewritten according to its matchId and playerId pair, all within
   * one transaction.
   */
  public override suspend fun putActivity(activity: List<PlayerActivityEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPlayerActivityEntity.upsert(_connection, activity)
  }

  /**
   * The flags true and false request a read-only connection with no transaction. Returns every
   * player, archived ones included, sorted by number ascending; an empty table gives an empty
   * list.
   */
  public override suspend fun players(): List<PlayerEntity> {
    val _sql: String = "SELECT * FROM players ORDER BY number"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so SELECT * works whatever order the table's columns are in.
        // A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfAngle: Int = getColumnIndexOrThrow(_stmt, "angle")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<PlayerEntity> = mutableListOf()
        // step returns true while another row is available, and each row becomes one PlayerEntity.
        // The finally block closes the statement even when a read throws.
        while (_stmt.step()) {
          val _item: PlayerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpNumber: Int
          // number is read as a Long and narrowed with toInt, which keeps only the low 32 bits of
          // values outside the Int range.
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpColor: Long
          _tmpColor = _stmt.getLong(_columnIndexOfColor)
          val _tmpAngle: Float
          _tmpAngle = _stmt.getDouble(_columnIndexOfAngle).toFloat()
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          // Any nonzero value in archived becomes true, matching the 1 or 0 the adapters write.
          _tmpArchived = _tmp != 0
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = PlayerEntity(_tmpId,_tmpNumber,_tmpColor,_tmpAngle,_tmpArchived,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns matches newest first. For example, matches created at 200 and at 100 come back in the
   * order 200, then 100.
   */
  public override suspend fun matches(): List<MatchEntity> {
    val _sql: String = "SELECT * FROM matches ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
        val _result: MutableList<MatchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MatchEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpEndedAt: Long?
          if (_stmt.isNull(_columnIndexOfEndedAt)) {
            _tmpEndedAt = null
          } else {
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
          }
          _item = MatchEntity(_tmpId,_tmpCreatedAt,_tmpEndedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rounds of all matches in one list, sorted only by number, so rounds from different
   * matches interleave. Two matches that each have rounds 1 and 2 come back as 1, 1, 2, 2, and
   * grouping by matchId is left to the caller.
   */
  public override suspend fun rounds(): List<RoundEntity> {
    val _sql: String = "SELECT * FROM rounds ORDER BY number"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfWinnerId: Int = getColumnIndexOrThrow(_stmt, "winnerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<RoundEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RoundEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMatchId: String
          _tmpMatchId = _stmt.getText(_columnIndexOfMatchId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpWinnerId: String
          _tmpWinnerId = _stmt.getText(_columnIndexOfWinnerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = RoundEntity(_tmpId,_tmpMatchId,_tmpNumber,_tmpWinnerId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the id to the only placeholder and returns the matching round, or null when no round has
   * that id.
   */
  public override suspend fun round(id: String): RoundEntity? {
    val _sql: String = "SELECT * FROM rounds WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfWinnerId: Int = getColumnIndexOrThrow(_stmt, "winnerId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: RoundEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMatchId: String
          _tmpMatchId = _stmt.getText(_columnIndexOfMatchId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpWinnerId: String
          _tmpWinnerId = _stmt.getText(_columnIndexOfWinnerId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = RoundEntity(_tmpId,_tmpMatchId,_tmpNumber,_tmpWinnerId,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives the number the next round of a match would get. If the match has rounds numbered 1, 2
   * and 3, MAX is 3 and the result is 4. If it has none, MAX is NULL, COALESCE turns it into 0 and
   * the result is 1.
   */
  public override suspend fun nextRound(matchId: String): Int {
    val _sql: String = "SELECT COALESCE(MAX(number), 0) + 1 FROM rounds WHERE matchId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, matchId)
        val _result: Int
        // An aggregate without GROUP BY always yields one row, so the fallback of 0 applies only
        // if step finds no row at all.
        if (_stmt.step()) {
          // The computed expression has no column name, so it is read by its position, 0.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every score of every round. The query has no ORDER BY, so the row order is whatever
   * SQLite produces and callers should not rely on it.
   */
  public override suspend fun scores(): List<ScoreEntity> {
    val _sql: String = "SELECT * FROM scores"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRoundId: Int = getColumnIndexOrThrow(_stmt, "roundId")
        val _columnIndexOfPlayerId: Int = getColumnIndexOrThrow(_stmt, "playerId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfAngle: Int = getColumnIndexOrThrow(_stmt, "angle")
        val _columnIndexOfRack: Int = getColumnIndexOrThrow(_stmt, "rack")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<ScoreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScoreEntity
          val _tmpRoundId: String
          _tmpRoundId = _stmt.getText(_columnIndexOfRoundId)
          val _tmpPlayerId: String
          _tmpPlayerId = _stmt.getText(_columnIndexOfPlayerId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpColor: Long
          _tmpColor = _stmt.getLong(_columnIndexOfColor)
          val _tmpAngle: Float
          _tmpAngle = _stmt.getDouble(_columnIndexOfAngle).toFloat()
          val _tmpRack: Int
          // Unlike in DraftInputEntity, rack here is read without a null check, because
          // ScoreEntity holds it as a non-null Int.
          _tmpRack = _stmt.getLong(_columnIndexOfRack).toInt()
          val _tmpPoints: Long
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item =
              ScoreEntity(_tmpRoundId,_tmpPlayerId,_tmpNumber,_tmpColor,_tmpAngle,_tmpRack,_tmpPoints,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the row with id 1 and returns null until putSession has stored a session with that
   * id.
   */
  public override suspend fun session(): SessionEntity? {
    val _sql: String = "SELECT * FROM session WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfPlayerId: Int = getColumnIndexOrThrow(_stmt, "playerId")
        val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remainingMs")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfWarned: Int = getColumnIndexOrThrow(_stmt, "warned")
        val _columnIndexOfScreen: Int = getColumnIndexOrThrow(_stmt, "screen")
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMatchId: String
          _tmpMatchId = _stmt.getText(_columnIndexOfMatchId)
          val _tmpPlayerId: String
          _tmpPlayerId = _stmt.getText(_columnIndexOfPlayerId)
          val _tmpRemainingMs: Long
          _tmpRemainingMs = _stmt.getLong(_columnIndexOfRemainingMs)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpWarned: String
          _tmpWarned = _stmt.getText(_columnIndexOfWarned)
          val _tmpScreen: String
          _tmpScreen = _stmt.getText(_columnIndexOfScreen)
          _result =
              SessionEntity(_tmpId,_tmpMatchId,_tmpPlayerId,_tmpRemainingMs,_tmpPhase,_tmpWarned,_tmpScreen)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the row with singleton = 1. It returns null before the first putDraft and again
   * after clearDraft.
   */
  public override suspend fun draft(): DraftEntity? {
    val _sql: String = "SELECT * FROM score_draft WHERE singleton = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSingleton: Int = getColumnIndexOrThrow(_stmt, "singleton")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfEditingRoundId: Int = getColumnIndexOrThrow(_stmt, "editingRoundId")
        val _columnIndexOfSelectedPlayerId: Int = getColumnIndexOrThrow(_stmt, "selectedPlayerId")
        val _columnIndexOfWinnerId: Int = getColumnIndexOrThrow(_stmt, "winnerId")
        val _result: DraftEntity?
        if (_stmt.step()) {
          val _tmpSingleton: Int
          _tmpSingleton = _stmt.getLong(_columnIndexOfSingleton).toInt()
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpMatchId: String
          _tmpMatchId = _stmt.getText(_columnIndexOfMatchId)
          val _tmpEditingRoundId: String?
          if (_stmt.isNull(_columnIndexOfEditingRoundId)) {
            _tmpEditingRoundId = null
          } else {
            _tmpEditingRoundId = _stmt.getText(_columnIndexOfEditingRoundId)
          }
          val _tmpSelectedPlayerId: String
          _tmpSelectedPlayerId = _stmt.getText(_columnIndexOfSelectedPlayerId)
          val _tmpWinnerId: String?
          if (_stmt.isNull(_columnIndexOfWinnerId)) {
            _tmpWinnerId = null
          } else {
            _tmpWinnerId = _stmt.getText(_columnIndexOfWinnerId)
          }
          _result =
              DraftEntity(_tmpSingleton,_tmpToken,_tmpMatchId,_tmpEditingRoundId,_tmpSelectedPlayerId,_tmpWinnerId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the draft inputs sorted by position ascending, so the list follows the positions the
   * caller stored.
   */
  public override suspend fun draftInputs(): List<DraftInputEntity> {
    val _sql: String = "SELECT * FROM draft_inputs ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPlayerId: Int = getColumnIndexOrThrow(_stmt, "playerId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfAngle: Int = getColumnIndexOrThrow(_stmt, "angle")
        val _columnIndexOfRack: Int = getColumnIndexOrThrow(_stmt, "rack")
        val _columnIndexOfConfirmed: Int = getColumnIndexOrThrow(_stmt, "confirmed")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<DraftInputEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DraftInputEntity
          val _tmpPlayerId: String
          _tmpPlayerId = _stmt.getText(_columnIndexOfPlayerId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpColor: Long
          _tmpColor = _stmt.getLong(_columnIndexOfColor)
          val _tmpAngle: Float
          _tmpAngle = _stmt.getDouble(_columnIndexOfAngle).toFloat()
          val _tmpRack: Int?
          if (_stmt.isNull(_columnIndexOfRack)) {
            _tmpRack = null
          } else {
            _tmpRack = _stmt.getLong(_columnIndexOfRack).toInt()
          }
          val _tmpConfirmed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfConfirmed).toInt()
          // Any nonzero value in confirmed counts as true.
          _tmpConfirmed = _tmp != 0
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item =
              DraftInputEntity(_tmpPlayerId,_tmpPosition,_tmpNumber,_tmpColor,_tmpAngle,_tmpRack,_tmpConfirmed,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every activity row of every match with no ORDER BY, so the row order is not fixed.
   */
  public override suspend fun activity(): List<PlayerActivityEntity> {
    val _sql: String = "SELECT * FROM player_activity"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMatchId: Int = getColumnIndexOrThrow(_stmt, "matchId")
        val _columnIndexOfPlayerId: Int = getColumnIndexOrThrow(_stmt, "playerId")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfAngle: Int = getColumnIndexOrThrow(_stmt, "angle")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsedMs")
        val _columnIndexOfMoves: Int = getColumnIndexOrThrow(_stmt, "moves")
        val _result: MutableList<PlayerActivityEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlayerActivityEntity
          val _tmpMatchId: String
          _tmpMatchId = _stmt.getText(_columnIndexOfMatchId)
          val _tmpPlayerId: String
          _tmpPlayerId = _stmt.getText(_columnIndexOfPlayerId)
          val _tmpNumber: Int
          _tmpNumber = _stmt.getLong(_columnIndexOfNumber).toInt()
          val _tmpColor: Long
          _tmpColor = _stmt.getLong(_columnIndexOfColor)
          val _tmpAngle: Float
          _tmpAngle = _stmt.getDouble(_columnIndexOfAngle).toFloat()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          val _tmpMoves: Long
          _tmpMoves = _stmt.getLong(_columnIndexOfMoves)
          _item =
              PlayerActivityEntity(_tmpMatchId,_tmpPlayerId,_tmpNumber,_tmpColor,_tmpAngle,_tmpName,_tmpElapsedMs,_tmpMoves)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks every player archived with one statement. Calling clearArchivedPlayers afterwards
   * therefore removes every player this call marked.
   */
  public override suspend fun archivePlayers(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE players SET archived = 1"
    // step runs the update once, and use closes the statement even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes the scores of one round for all players and leaves other rounds untouched; a roundId
   * with no scores changes nothing.
   */
  public override suspend fun deleteRoundScores(roundId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM scores WHERE roundId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Binds the round id to the only placeholder.
      _stmt.bindText(_argIndex, roundId)
      _stmt.step()
    }
  }

  /**
   * Empties draft_inputs completely, so draftInputs returns an empty list afterwards.
   */
  public override suspend fun clearDraftInputs(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM draft_inputs"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties score_draft, so draft returns null until the next putDraft.
   */
  public override suspend fun clearDraft(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM score_draft"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Each clear method runs in its own transaction, so calling several in a row is not atomic as a
   * group. A failure between two clears leaves the earlier one applied.
   */
  public override suspend fun clearScores(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM scores"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes the rounds of every match, not just one.
   */
  public override suspend fun clearRounds(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM rounds"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes every match. Rounds, scores and activity are only removed by their own clear methods.
   */
  public override suspend fun clearMatches(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM matches"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes the activity rows of all matches.
   */
  public override suspend fun clearActivity(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM player_activity"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes only players whose archived column is 1, so players stored with archived false remain.
   */
  public override suspend fun clearArchivedPlayers(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM players WHERE archived = 1"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column is bound and read with plain
   * text, integer, real or null calls, so no converter class is needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
