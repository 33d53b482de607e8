/*
 * Starts MainActivity under Robolectric through the Screen helper and checks what the first screen
 * holds by reading texts from the Compose semantics tree. The first test also draws the activity's
 * decor view into a bitmap and writes it out as a PNG; native graphics mode gives that bitmap real
 * pixels. The second test stores a game whose players are all archived and restarts without wiping
 * storage. It then checks that the failed read blocks the calls that would change the stored game.
 */
package pl.telnenex

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import pl.telnenex.domain.Phase

/** The README's start command: MainActivity up to its main screen, saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun firstRunShowsFourPlayersAndAReadyTurn() {
        val screen = Screen()
        val ui = screen.vm.ui.value
        assertEquals(4, ui.players.size)
        assertEquals(1, ui.matches.size)
        assertEquals(Phase.READY, ui.phase)
        // 45,000 ms is the turn clock, which formatTime renders as 00:45.
        assertEquals(45_000L, ui.remainingMs)
        assertTrue(screen.texts().toString(), screen.shows("00:45"))
        (1..4).forEach { assertTrue(screen.shows("Player $it")) }

        val view = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        screen.close()
    }

    @Test
    fun storedGameWithoutPlayersIsReportedAndNotOverwritten() {
        // A first start with wiped storage writes the default game, and close waits until that
        // write is done.
        Screen().close()
        val dao = (RuntimeEnvironment.getApplication() as TelneNexApplication).database.dao()
        runBlocking { dao.archivePlayers() }
        val screen = Screen(fresh = false)
        assertFalse(screen.vm.ui.value.loaded)
        assertTrue(screen.shows(screen.s(R.string.read_failed)))
        // Nothing may write over the stored game while it could not be read.
        screen.vm.tapCircle()
        screen.vm.showSettings()
        assertFalse(screen.vm.ui.value.settingsOpen)
        screen.close()
        assertEquals(4, runBlocking { dao.players() }.count { it.archived })
    }
}
