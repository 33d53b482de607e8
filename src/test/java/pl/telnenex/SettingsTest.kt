/*
 * Drives the settings panel on the real main screen and checks both the view model and what the
 * settings store keeps. Media playback and text-to-speech run through Robolectric shadows. A
 * media-info provider decides which sources can play, and a create listener collects each player.
 * The engine's init listener is fired by hand to report success or failure. Settings writes land
 * off the main thread, so reads of the store wait until the expected value appears.
 */
package pl.telnenex

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import pl.telnenex.domain.AlarmStyle
import pl.telnenex.domain.SpeechMode

/** The settings panel: stored settings, the turn sound and spoken turns. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication() as TelneNexApplication

    @Test
    fun settingsAreCheckedStoredAndAdoptedByAReadyTurn() {
        val screen = Screen()
        screen.tap(screen.s(R.string.settings))
        // A value of 0 seconds is refused while typing. The save below then leaves the panel open
        // and the stored 45 seconds unchanged.
        screen.type(screen.s(R.string.turn_limit), "0")
        assertTrue(screen.shows(screen.s(R.string.invalid_seconds)))
        screen.tap(screen.s(R.string.save))
        assertTrue(screen.vm.ui.value.settingsOpen)
        assertEquals(45, screen.vm.ui.value.settings.turnSeconds)

        screen.type(screen.s(R.string.turn_limit), "90")
        // Each tap flips a default: sound goes off, the alarm becomes blink, and speech says the
        // player's name.
        screen.tap(screen.s(R.string.sound))
        screen.tap(screen.s(R.string.blink))
        screen.tap(screen.s(R.string.speech_name))
        screen.tap(screen.s(R.string.save))
        assertFalse(screen.vm.ui.value.settingsOpen)
        // A READY turn takes the new limit at once, so 90 s shows as 01:30.
        assertTrue(screen.shows("01:30"))
        screen.waitFor { runBlocking { app.settings.settings.first() }.turnSeconds == 90 }
        val stored = runBlocking { app.settings.settings.first() }
        assertFalse(stored.sound)
        assertEquals(AlarmStyle.BLINK, stored.alarm)
        assertEquals(SpeechMode.NAME, stored.speechMode)
        screen.close()
    }

    @Test
    fun importedSoundIsCopiedAndABrokenOneFallsBackToTheBeep() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // This is set only after the screen starts, so the provider sees null during start-up and
        // treats every source as playable.
        var started: Screen? = null
        // Only the built-in beep is playable here; the imported file is not.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val imported = started?.vm?.ui?.value?.settings?.customSoundPath.orEmpty()
            // Returning null for the imported copy makes it unplayable. Any other source gets one
            // second of media with no preparation delay.
            if (imported.isNotEmpty() && source == DataSource.toDataSource(imported)) null else ShadowMediaPlayer.MediaInfo(1_000, 0)
        }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val screen = Screen().also { started = it }
        val picked = Uri.parse("content://media/external/audio/media/3")
        // The picked URI yields three bytes, which must reappear in the copy.
        shadowOf(screen.activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        screen.tap(screen.s(R.string.settings))
        screen.tap(screen.s(R.string.choose_sound))
        val shadow = shadowOf(screen.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        screen.waitFor { screen.vm.ui.value.settings.customSoundPath.isNotEmpty() }
        val copy = File(screen.vm.ui.value.settings.customSoundPath)
        assertTrue(copy.startsWith(screen.activity.filesDir))
        assertArrayEquals(byteArrayOf(1, 2, 3), copy.readBytes())
        // The copy cannot play, so the app reports it, and the preview below falls back to the
        // built-in beep.
        screen.waitFor { screen.shows(screen.s(R.string.sound_unavailable)) }
        screen.tap(screen.s(R.string.preview_sound))
        screen.waitFor { players.last().isReallyPlaying }

        screen.tap(screen.s(R.string.system_sound))
        val picker = shadow.nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        val tone = Uri.parse("content://media/internal/audio/media/7")
        shadow.receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        screen.waitFor { screen.vm.ui.value.settings.systemSoundUri == tone.toString() }
        // Picking a system tone clears the imported sound path.
        assertEquals("", screen.vm.ui.value.settings.customSoundPath)
        screen.close()
    }

    @Test
    fun turnsAreSpokenByNameOrWithVariedPhrases() {
        // Gives the text-to-speech shadow a US English voice to choose from.
        ShadowTextToSpeech.addVoice(Voice("en-x", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val screen = Screen()
        fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        screen.tap(screen.s(R.string.settings))
        screen.tap(screen.s(R.string.speech_name))
        screen.tap(screen.s(R.string.save))
        // The latest engine is told it started, before a turn is spoken.
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        screen.tap(screen.s(R.string.clock_description))
        // Name mode speaks the active player's name, which is player 1 on a fresh start.
        assertEquals(screen.s(R.string.speech_player, 1), engine().lastSpokenText)

        screen.tap(screen.s(R.string.settings))
        screen.tap(screen.s(R.string.speech_varied))
        screen.tap(screen.s(R.string.save))
        screen.tap(screen.s(R.string.settings))
        screen.tap(screen.s(R.string.speech_preview))
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        screen.idle()
        val phrases = screen.activity.resources.getStringArray(R.array.speech_general)
            .map { it.replace("{name}", screen.s(R.string.speech_player, 1)) }
        assertTrue(engine().lastSpokenText, engine().lastSpokenText in phrases)
        // The language of the voice used, en, is recorded in speech usage off the main thread.
        screen.waitFor { "en" in runBlocking { app.speechUsage.load() } }

        // An engine that fails to start is reported once.
        screen.tap(screen.s(R.string.speech_preview))
        engine().onInitListener.onInit(TextToSpeech.ERROR)
        screen.waitFor { screen.shows(screen.s(R.string.speech_unavailable)) }
        screen.close()
    }
}
