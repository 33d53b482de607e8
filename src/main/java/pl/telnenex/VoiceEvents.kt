/*
 * Groups speech-recognition callbacks; segment defaults to text, and pick takes the first trimmed
 * candidate.
 */
package pl.telnenex

class VoiceEvents(
    val text: (String) -> Unit,
    val error: (Int) -> Unit,
    val partial: (String) -> Unit = {},
    val segment: (String) -> Unit = text,
    val pick: (List<String>) -> String = { it.firstOrNull()?.trim().orEmpty() },
)
