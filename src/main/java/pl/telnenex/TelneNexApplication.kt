/*
 * Holds app-wide singletons and a serial queue for storage work. Operations passed to
 * enqueueStorage run on the main dispatcher one at a time, each suspending to completion before
 * the next starts. awaitStorageIdle returns once everything enqueued before it has finished. The
 * database, repository, stores and billing object are each created lazily on first access.
 */
package pl.telnenex

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import pl.telnenex.data.GameRepository
import pl.telnenex.data.RummiDatabase
import pl.telnenex.data.SettingsStore
import pl.telnenex.data.SpeechUsageStore
import pl.telnenex.monetization.RemoveAdsBilling

class TelneNexApplication : Application() {
    /**
     * Unlimited capacity means trySend in enqueueStorage does not fail for lack of room.
     */
    private val storage = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private val storageScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Storage operations run one after another, in the order they were enqueued.
    init { storageScope.launch { for (operation in storage) operation() } }

    fun enqueueStorage(operation: suspend () -> Unit) { storage.trySend(operation) }

    suspend fun awaitStorageIdle() {
        val complete = CompletableDeferred<Unit>()
        // This marker is queued behind all earlier operations, so it completes only after they
        // have run.
        storage.send { complete.complete(Unit) }
        complete.await()
    }

    val database: RummiDatabase by lazy {
        Room.databaseBuilder(this, RummiDatabase::class.java, "telnenex.db")
            .addMigrations(RummiDatabase.MIGRATION_1_2)
            .build()
    }
    val repository: GameRepository by lazy { GameRepository(database) }
    val settings: SettingsStore by lazy { SettingsStore(this) }
    val speechUsage: SpeechUsageStore by lazy { SpeechUsageStore(this) }
    val billing: RemoveAdsBilling by lazy { RemoveAdsBilling(this) }
}
