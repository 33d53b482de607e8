/*
 * Shows a modal dialog where the currently selected player's rack value is entered as a whole
 * number, and passes the parsed value to onSave. Nothing is drawn when there is no draft or no
 * input matches the selected player. Keystrokes are filtered to digits in the text field, and
 * submit() checks the range. The confirm button and the keyboard's Done action both go through
 * submit().
 */
package pl.telnenex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import pl.telnenex.GameUiState
import pl.telnenex.R

@Composable
fun RackDialog(state: GameUiState, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    val t = strings()
    // Returning early from a composable emits no UI, so without a draft the dialog simply does not
    // appear.
    val draft = state.draft ?: return
    val input = draft.inputs.firstOrNull { it.player.id == draft.selectedPlayerId } ?: return
    // Seeded once from the stored rack: 120 becomes "120" and null becomes an empty field.
    // remember keeps later edits from being reset on recomposition.
    var rack by remember { mutableStateOf(input.rack?.toString().orEmpty()) }
    var error by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    fun submit() {
        // An empty field parses to null, so submitting it sets the error flag instead of saving.
        val value = rack.toIntOrNull()
        if (value == null || value !in 0..999999) {
            error = true
        } else {
            // Only a valid value hides the keyboard and reaches onSave; an invalid one leaves the
            // dialog open with the error shown.
            keyboard?.hide()
            onSave(value)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { submit() }) {
                Text(t(R.string.direct_save_rack))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t(R.string.cancel)) } },
        title = { Text(t(R.string.rack_title, input.player.number)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(t(R.string.rack_help))
                OutlinedTextField(
                    value = rack,
                    onValueChange = {
                        // Accept at most six digits; anything else is ignored.
                        if (it.length <= 6 && it.all(Char::isDigit)) {
                            rack = it
                            // Any accepted edit clears the error, so the range message disappears
                            // as soon as the text changes.
                            error = false
                        }
                    },
                    label = { Text(t(R.string.rack_label)) },
                    supportingText = { if (error) Text(t(R.string.field_range)) },
                    isError = error,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .testTag("rack-input"),
                )
                // Keyed on Unit, this runs once when the field first enters composition rather
                // than on every recomposition. runCatching absorbs a failure from requestFocus so
                // the keyboard is still asked to show.
                LaunchedEffect(Unit) {
                    runCatching { focusRequester.requestFocus() }
                    keyboard?.show()
                }
            }
        },
    )
}
