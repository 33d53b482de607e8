/*
 * Hosts the game screen: it builds a MonetizationController whose consent and round-ad checks read
 * the activity lifecycle and the GameViewModel's current UI state, then renders MainContent from
 * that state. Saved round breaks are forwarded to the controller while the activity is resumed.
 * The composition backgrounds the game on stop, applies the keep-screen-on setting to the window,
 * and calls prepare again when load state, phase or settings visibility change. The controller is
 * created in onCreate, told of each resume and closed in onDestroy.
 */
package pl.telnenex

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import pl.telnenex.domain.Phase
import pl.telnenex.monetization.MonetizationController
import pl.telnenex.ui.LocalMonetization
import pl.telnenex.ui.MainContent

class MainActivity : AppCompatActivity() {

    private val game: GameViewModel by viewModels()
    /**
     * Assigned in onCreate; every use goes through a safe call, which does nothing while it is
     * null.
     */
    private var monetization: MonetizationController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val billing = (application as TelneNexApplication).billing
        // Both lambdas are evaluated each time the controller calls them, so they read the
        // lifecycle and UI state of that moment. Consent needs RESUMED, loaded and one of four
        // phases; a round ad needs ROUND_SUMMARY with settings closed.
        monetization = MonetizationController(
            activity = this,
            billing = billing,
            canPresentConsent = {
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    game.ui.value.loaded &&
                    game.ui.value.phase in setOf(
                        Phase.READY,
                        Phase.PAUSED,
                        Phase.ROUND_SUMMARY,
                        Phase.STATISTICS,
                    )
            },
            canShowRoundAd = {
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    game.ui.value.phase == Phase.ROUND_SUMMARY &&
                    !game.ui.value.settingsOpen
            },
        )
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection below RESUMED and restarts it on resume, so
            // onFreshRoundSaved is only called while resumed.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                game.savedRoundBreaks.collect { monetization?.onFreshRoundSaved(it) }
            }
        }

        enableEdgeToEdge(
            // transparent status bar, dark navigation bar
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(0xFF303033.toInt()),
        )
        setContent {
            val ui by game.ui.collectAsStateWithLifecycle()
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            DisposableEffect(lifecycle) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_STOP) game.background()
                }
                lifecycle.addObserver(observer)
                onDispose { lifecycle.removeObserver(observer) }
            }
            // Keyed on the setting, so a toggle disposes the old effect, which clears the flag,
            // and applies the new value; leaving composition also clears it.
            DisposableEffect(ui.settings.keepScreenOn) {
                if (ui.settings.keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
            // Runs again whenever one of these three values changes, since each one feeds the gate
            // lambdas above.
            LaunchedEffect(ui.loaded, ui.phase, ui.settingsOpen) {
                monetization?.prepare()
            }
            CompositionLocalProvider(
                LocalMonetization provides monetization,
            ) {
                MainContent(this@MainActivity, ui)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to RESUMED is reported, the lifecycle state both gate lambdas require.
        monetization?.resumed()
    }

    override fun onDestroy() {
        monetization?.close()
        super.onDestroy()
    }
}
