/*
 * Shows a dialog that gathers spoken numbers into an editable text list, parses that list into a
 * sum and passes the total to onApply. When recognitionAvailable holds, a remembered VoiceInput
 * runs repeated listening cycles: each change of listening or attempt starts one cycle, and the
 * result and error handlers bump attempt to open the next. Otherwise a single request goes to the
 * system speech activity. The flags listening, inFlight and closing drive three timers: a session
 * cap, a wait after stopping, and a watchdog for lost callbacks. Any failure is kept as a string
 * resource id and shown with a button that opens a settings screen.
 */
package pl.telnenex.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import pl.telnenex.R
import pl.telnenex.VoiceEvents
import pl.telnenex.VoiceInput
import pl.telnenex.VoiceRecognizer
import pl.telnenex.voiceErrorMessage
import pl.telnenex.domain.appLanguage
import pl.telnenex.domain.parseVoiceNumbers
import pl.telnenex.domain.pickVoiceAlternative

/** Dialog that collects spoken scores and applies their sum. */
@Composable
fun VoiceScoreDialog(
    target: String,
    onDismiss: () -> Unit,
    onApply: (Int) -> Unit,
    recognitionAvailable: (Context) -> Boolean = ::isRecognitionAvailable,
    inputFactory: (Context, VoiceEvents) -> VoiceInput = { context, events ->
        VoiceRecognizer(context, events.text, events.error, events.partial, events.segment, events.pick)
    },
) {
    val words = strings()
    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val lifecycle = owner.lifecycle
    // raw, failure and launched are saveable, so the list, the shown error and the one-time
    // auto-start survive recreation, while the other flags reset to idle. Keying every value on
    // target clears all of them when the dialog is reopened for another target.
    var raw by rememberSaveable(target) { mutableStateOf("") }
    var failure by rememberSaveable(target) { mutableStateOf<Int?>(null) }
    var listening by remember(target) { mutableStateOf(false) }
    var inFlight by remember(target) { mutableStateOf(false) }
    var closing by remember(target) { mutableStateOf(false) }
    // Incrementing attempt is how a new listening cycle is requested, since it keys both the start
    // effect and the watchdog.
    var attempt by remember(target) { mutableIntStateOf(0) }
    var continuousErrors by remember(target) { mutableIntStateOf(0) }
    var launched by rememberSaveable(target) { mutableStateOf(false) }
    var partial by remember(target) { mutableStateOf("") }
    // progress goes up on every partial and segment callback; as a watchdog key, each increment
    // restarts the 45 s timer.
    var progress by remember(target) { mutableIntStateOf(0) }
    val keywords = stringArrayResource(R.array.voice_numbers).toList()
    // The pick lambda reads this holder instead of keywords, so a VoiceInput created once still
    // sees the current keyword list.
    val currentKeywords = rememberUpdatedState(keywords)

    // Joins with ", " and caps the result at LIST_CHARS; for example raw "3, 5" plus "7" gives "3,
    // 5, 7". An empty piece is dropped, and blank raw is replaced instead of joined.
    fun append(spoken: String) {
        if (spoken.isNotEmpty()) raw = (if (raw.isBlank()) spoken else "$raw, $spoken").take(LIST_CHARS)
    }
    // Ends a cycle: clears the in-flight and closing flags and the error streak, and reports no
    // match when the text is empty. Bumping attempt reruns the start effect, which opens the next
    // cycle only if listening is still true.
    fun add(spoken: String) {
        inFlight = false; closing = false; continuousErrors = 0; partial = ""
        failure = if (spoken.isEmpty()) R.string.voice_no_match else null
        append(spoken)
        attempt += 1
    }
    // Adds a segment without ending the cycle: inFlight and attempt stay the same, and only
    // progress moves to hold off the watchdog.
    fun addContinuous(spoken: String) {
        continuousErrors = 0; partial = ""; failure = null; progress += 1
        append(spoken)
    }
    fun addPartial(spoken: String) { partial = spoken.take(200); progress += 1 }
    // Speech timeout and no match count as benign. While listening, the first two benign errors in
    // a row just restart (continuousErrors 1 and 2 bump attempt); the third ends listening. When
    // listening stops on a benign error and raw already has text, no message is shown, so a pause
    // after real input reads as done.
    fun stopOnError(code: Int) {
        inFlight = false; closing = false; partial = ""
        val benign = code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
            code == SpeechRecognizer.ERROR_NO_MATCH
        if (listening && benign) {
            continuousErrors += 1
            if (continuousErrors < 3) attempt += 1 else {
                listening = false
                failure = if (benign && raw.isNotBlank()) null else voiceErrorMessage(code)
            }
            return
        }
        listening = false
        failure = if (benign && raw.isNotBlank()) null else voiceErrorMessage(code)
    }
    val events = VoiceEvents(::add, ::stopOnError, ::addPartial, ::addContinuous) {
        pickVoiceAlternative(it, currentKeywords.value)
    }
    // Created once per target and context; a new key builds a new input, and the DisposableEffect
    // keyed on input closes the previous one.
    val input = remember(target, context) { inputFactory(context, events) }
    // Recomputed from raw on every composition, so typed edits and spoken results go through the
    // same parse.
    val sum = parseVoiceNumbers(raw, keywords)
    // With a cycle in flight this asks the input to stop and sets closing, which disables the
    // button and starts the close timeout until add or stopOnError clears it. Without one, it only
    // clears listening.
    fun stopListening() {
        listening = false
        closing = inFlight
        if (inFlight) input.stop()
    }
    // Close the recognizer when the app stops and when the dialog leaves composition.
    DisposableEffect(input, lifecycle) {
        // Clearing listening here also cancels the session timer and stops any new cycle from
        // being opened while the app is in the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                listening = false; inFlight = false; closing = false
                input.close()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            input.close()
        }
    }
    // Because the effect restarts whenever listening changes, turning listening off cancels the
    // pending delay, and the 120 s cap counts from the moment it turned on.
    LaunchedEffect(listening) {
        if (listening) { delay(RECOGNITION_TIMEOUT); stopListening() }
    }
    LaunchedEffect(closing) {
        if (!closing) return@LaunchedEffect
        // add or stopOnError clearing closing within 6 s cancels this wait; otherwise the input is
        // force-closed and the unavailable message is shown.
        delay(CLOSE_TIMEOUT)
        input.close(); inFlight = false; closing = false
        failure = R.string.voice_unavailable
    }
    // Bounded in-flight watchdog so a silently dropped recognition callback
    // never leaves the button dead.
    LaunchedEffect(inFlight, attempt, progress) {
        if (!inFlight) return@LaunchedEffect
        // attempt and progress restart this delay, so it fires only after 45 s with a cycle in
        // flight and no new cycle or callback.
        delay(WATCHDOG_TIMEOUT)
        input.close(); listening = false; inFlight = false
        failure = R.string.voice_unavailable
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            failure = null; listening = true
        } else {
            listening = false; failure = R.string.voice_permission
        }
    }
    // Result of the system speech activity used when in-app recognition is unavailable. The first,
    // trimmed alternative goes through add; an empty one shows no match, and since listening is
    // false, the attempt bump opens no cycle.
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        listening = false
        // Only RESULT_OK carries data; RESULT_CANCELED (user backed out) is not a failure.
        if (result.resultCode == Activity.RESULT_OK) {
            add(result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()?.trim().orEmpty())
        } else if (result.resultCode != Activity.RESULT_CANCELED) {
            failure = R.string.voice_unavailable
        }
    }
    // Clears the old error and error streak, then takes the in-app path (with a permission request
    // if needed) or launches the system speech activity, mapping a missing activity or a refused
    // launch to a message.
    fun start() {
        failure = null; continuousErrors = 0
        if (recognitionAvailable(context)) {
            val allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (allowed) listening = true else permission.launch(Manifest.permission.RECORD_AUDIO)
        } else try {
            speech.launch(speechIntent(configuration, words, keywords))
        } catch (_: ActivityNotFoundException) {
            failure = R.string.voice_unavailable
        } catch (_: SecurityException) {
            failure = R.string.voice_permission
        }
    }
    // Short delay before opening each continuous listening cycle.
    LaunchedEffect(listening, attempt) {
        // Each bump of attempt while listening opens a new cycle after START_DELAY; if listening
        // turns off during the delay, the effect is cancelled before inFlight is set.
        if (listening) {
            delay(START_DELAY)
            inFlight = true
            input.start(speechIntent(configuration, words, keywords))
        }
    }
    // Starts listening automatically once per target; launched is saved, so recreation does not
    // start it again.
    LaunchedEffect(target) { if (!launched) { launched = true; start() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(words(R.string.voice_title)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(words(R.string.voice_help))
                if (recognitionAvailable(context)) {
                    Text(words(R.string.voice_batch_help))
                }
                OutlinedButton(
                    onClick = { if (listening) stopListening() else start() },
                    enabled = !closing,
                    modifier = Modifier.fillMaxWidth().testTag("voice-listen"),
                ) {
                    Text(
                        when {
                            closing -> words(R.string.voice_updating)
                            listening -> words(R.string.voice_stop)
                            else -> words(R.string.voice_start)
                        },
                    )
                }
                if (listening) Text(words(R.string.voice_listening))
                if (listening && partial.isNotBlank()) {
                    Text("… $partial", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
                }
                failure?.let { message ->
                    Text(words(message), color = MaterialTheme.colorScheme.error)
                    TextButton(
                        onClick = {
                            val settings = if (message == R.string.voice_permission) {
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                )
                            } else {
                                Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
                            }
                            try {
                                context.startActivity(settings)
                            } catch (_: ActivityNotFoundException) {
                                // Fall back to the main settings screen.
                                context.startActivity(Intent(Settings.ACTION_SETTINGS))
                            }
                        },
                    ) { Text(words(R.string.voice_settings)) }
                }
                // Locked while listening or closing, so typing cannot race spoken results that
                // also write raw.
                val editable = !listening && !closing
                OutlinedTextField(
                    value = raw,
                    onValueChange = { raw = it.take(LIST_CHARS) },
                    enabled = editable,
                    label = { Text(words(R.string.voice_input)) },
                    modifier = Modifier.fillMaxWidth().testTag("voice-input"),
                    maxLines = 5,
                    minLines = 2,
                )
                // More than MAX_VOICE_NUMBERS parsed numbers shows the invalid message.
                if (sum.numbers.size > MAX_VOICE_NUMBERS) {
                    Text(words(R.string.voice_invalid), color = MaterialTheme.colorScheme.error)
                }
                if (sum.numbers.isNotEmpty()) {
                    // For numbers 3, 5 and 7 this reads "3 + 5 + 7 = 15".
                    Text(sum.numbers.joinToString(" + ") + " = " + sum.total, modifier = Modifier.testTag("voice-sum"))
                }
                if (sum.ignored.isNotEmpty()) {
                    // Each ignored token is listed once, even if it was spoken several times.
                    words(R.string.voice_ignored, sum.ignored.distinct().joinToString(", ")).let { message ->
                        Text(
                            message,
                            modifier = Modifier.testTag("voice-ignored"),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Text(words(R.string.scan_replace), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onApply(sum.total) },
                enabled = sum.valid && !listening && !closing,
                modifier = Modifier.testTag("voice-apply"),
            ) {
                // Zero numbers gives the plain label, one gives the total, and more give the total
                // and the count.
                val count = sum.numbers.size
                Text(
                    when {
                        count == 0 -> words(R.string.voice_apply)
                        count == 1 -> words(R.string.voice_apply_one, sum.total)
                        else -> words(R.string.voice_apply_many, sum.total, count)
                    },
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, modifier = Modifier.testTag("voice-cancel")) { Text(words(R.string.cancel)) } },
    )
}

private const val MAX_VOICE_NUMBERS = 106
/**
 * LIST_CHARS caps raw for both spoken and typed input; the timeouts below are in milliseconds.
 */
private const val LIST_CHARS = 4_000
private const val RECOGNITION_TIMEOUT = 120_000L
private const val START_DELAY = 250L
// How long to wait for the final result after stopping before giving up.
private const val CLOSE_TIMEOUT = 6_000L
private const val WATCHDOG_TIMEOUT = 45_000L

/**
 * Default for recognitionAvailable: either on-device or standard recognition is enough to use the
 * in-app recognizer.
 */
private fun isRecognitionAvailable(context: Context): Boolean =
    SpeechRecognizer.isOnDeviceRecognitionAvailable(context) ||
        SpeechRecognizer.isRecognitionAvailable(context)

private fun speechIntent(configuration: Configuration, words: UiStrings, keywords: List<String>): Intent {
    // The app's own locale list wins; if it is empty, the first configuration locale is used.
    val appLocales = AppCompatDelegate.getApplicationLocales()
    val locale = if (!appLocales.isEmpty) appLocales[0]!!
    else configuration.locales[0]!!
    // Use the language's speech tag only where it differs from its app tag.
    val lang = appLanguage(locale)
    // If appLanguage returns null, or its speech tag equals its app tag, the locale's own language
    // tag is sent instead.
    val speechLang = lang?.takeIf { it.speech != it.tag }?.speech ?: locale.toLanguageTag()
    return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLang)
        .putExtra(RecognizerIntent.EXTRA_PROMPT, words(R.string.voice_title))
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Longer silence windows between spoken numbers.
        .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2_500L)
        .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2_000L)
        .apply {
            // Biasing strings exist only from API 33 on. Each keyword entry may hold variants
            // split by '|', and each variant is added as its own string, so an entry "a|b"
            // contributes "a" and "b".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                putExtra(
                    RecognizerIntent.EXTRA_BIASING_STRINGS,
                    ArrayList<String>().apply {
                        keywords.forEach { variants -> addAll(variants.split('|')) }
                    },
                )
            }
        }
}
