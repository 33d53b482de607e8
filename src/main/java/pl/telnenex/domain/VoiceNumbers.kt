package pl.telnenex.domain

/** Numbers parsed from speech plus the spoken tokens that were not recognized. */
data class VoiceNumbers(
    val numbers: List<Int>,
    val ignored: List<String>,
) {
    val total get() = numbers.sum()
    val valid get() = numbers.size in 1..106
}

private val separators = setOf(
    "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "",
    "", "", "",
)
private val apostrophes = Regex("")

private fun normalize(text: String): String =
    text.lowercase().replace(apostrophes, "")

/**
 * Parses recognized speech into numbers using the given spoken number names,
 * indexed by value (the name at index 14 maps to 30). Digit tokens are accepted too.
 */
fun parseVoiceNumbers(text: String, names: List<String>): VoiceNumbers {
    // Word -> number; every word of a name maps to that name's value.
    val words = buildMap<String, Int> {
        names.forEachIndexed { index, name ->
            name.split('|').forEach { word ->
                put(normalize(word), if (index == 14) 30 else index)
            }
        }
    }
    val found = mutableListOf<Int>()
    val ignored = mutableListOf<String>()
    var remainder = normalize(text.take(4000))

    // First replace multi-word names, longest first.
    words.keys
        .filter { it.contains(' ') }
        .sortedByDescending { it.length }
        .forEach { phrase ->
            val pattern = phrase.split(' ').joinToString("\\s+") { Regex.escape(it) }
            remainder = remainder.replace(Regex("(?<![\\p{L}\\p{N}])" + pattern + "(?![\\p{L}\\p{N}])"), words.getValue(phrase).toString())
        }

    Regex("[\\p{L}\\p{N}]+")
        .findAll(remainder)
        .forEach { match ->
            val token = match.value
            val digits = token.map { Character.digit(it, 10) }
            val numeric = when {
                digits.all { it >= 0 } -> digits.joinToString("").toIntOrNull()
                else -> words[token]
            }
            when {
                numeric != null && numeric in 1..13 -> found += numeric
                numeric == 30 -> found += numeric
                numeric != null || token !in separators -> ignored += token
            }
        }
    return VoiceNumbers(found, ignored)
}

/** Chooses the alternative with the best score (parsed numbers minus ignored
 * tokens); on a tie the earlier alternative wins. Blank alternatives are skipped. */
fun pickVoiceAlternative(alternatives: List<String>, names: List<String>): String {
    var best = ""
    var bestScore = Int.MIN_VALUE
    alternatives.map { it.trim() }.filter { it.isNotEmpty() }.forEach { alternative ->
        val parsed = parseVoiceNumbers(alternative, names)
        val score = parsed.numbers.size - parsed.ignored.size
        if (score > bestScore) {
            bestScore = score
            best = alternative
        }
    }
    return best
}
