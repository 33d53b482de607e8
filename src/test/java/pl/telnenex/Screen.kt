package pl.telnenex

import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import pl.telnenex.data.settingsDataStore
import pl.telnenex.domain.Phase
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives the app from its own start, MainActivity, through the Compose semantics tree of every
 * window (dialogs included), as a person would by reading texts and tapping them.
 */
class Screen(fresh: Boolean = true) {
    private val roots = mutableListOf<ViewRootForTest>()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val vm: GameViewModel get() = ViewModelProvider(activity)[GameViewModel::class.java]

    init {
        // The database file and the process-wide settings DataStore outlast each test's application.
        if (fresh) RuntimeEnvironment.getApplication().run {
            deleteDatabase("telnenex.db")
            runBlocking { settingsDataStore.edit { it.clear() } }
        }
        // The view-model factory keeps the first application it was given: an earlier test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Loading ends with the table, or with the read_failed message.
        waitFor { vm.ui.value.loaded || shows(s(R.string.read_failed)) }
        idle(100)
    }

    /** Runs the main looper a frame at a time until [done], letting storage threads finish. */
    fun waitFor(millis: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out on ${texts()}")
            Thread.sleep(5)
        }
    }

    fun s(id: Int, vararg args: Any): String = activity.getString(id, *args)

    fun idle(millis: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.flatMap {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        walk(it.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            config.getOrNull(SemanticsProperties.EditableText)?.text.let(::listOfNotNull)

    fun texts(): List<String> = nodes().flatMap { it.labels() }

    fun shows(text: String): Boolean = texts().any { it == text }

    private fun find(text: String): SemanticsNode =
        nodes().lastOrNull { node -> node.labels().any { it == text } } ?: error("no \"$text\" in ${texts()}")

    /** Taps the control that holds [text]: the node itself or its nearest clickable parent. */
    fun tap(text: String) {
        var node: SemanticsNode? = find(text)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node?.config?.get(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        var node: SemanticsNode? = find(label)
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        checkNotNull(node?.config?.get(SemanticsActions.SetText)?.action) { "\"$label\" is no field" }(AnnotatedString(value))
        idle()
    }

    /** Scores a round through the view model's calls, as the scoring screen makes them: seat 2 wins 12. */
    fun playRound() {
        vm.openScoring(); vm.enterRack(5); vm.tapCircle(); vm.selectWinner(); vm.tapCircle()
        vm.enterRack(7); vm.tapCircle(); vm.enterRack(0); vm.saveRound()
        waitFor { vm.ui.value.phase == Phase.ROUND_SUMMARY }
    }

    /** Ends the activity and lets its last writes finish, so no storage work outlives the test. */
    fun close() {
        controller.pause().stop().destroy()
        var written = false
        CoroutineScope(Dispatchers.Main).launch { activity.application.let { it as TelneNexApplication }.awaitStorageIdle(); written = true }
        waitFor { written }
    }
}
