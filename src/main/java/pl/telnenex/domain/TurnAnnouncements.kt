/*
 * Picks a turn announcement per language tag, preferring least-used phrases and avoiding recent
 * repeats, then filling {name} and {winner}. Usage counts and a recent queue are kept per tag,
 * keyed by phrase hashCode; export and restore serialize them as recent hashes, a bar, then
 * hash:count pairs.
 */
package pl.telnenex.domain

import kotlin.math.min
import kotlin.random.Random

class TurnAnnouncements(private val random: Random = Random.Default) {
    private class Usage(
        val counts: MutableMap<Int, Int> = linkedMapOf(),
        val recent: ArrayDeque<Int> = ArrayDeque(),
    )

    private val languages = linkedMapOf<String, Usage>()

    fun next(
        languageTag: String,
        name: String,
        general: List<String>,
        winnerName: String? = null,
        winnerIsCurrent: Boolean = false,
        otherWinner: List<String> = emptyList(),
        ownWin: List<String> = emptyList(),
    ): String {
        require(general.isNotEmpty())
        val usage = languages.getOrPut(languageTag) { Usage() }
        /**
         * Drops state for phrases no longer offered, so stale hashes cannot skew selection.
         */
        val available = (general + otherWinner + ownWin).map { it.hashCode() }.toSet()
        usage.counts.keys.retainAll(available)
        usage.recent.retainAll(available)
        val winnerPool = if (winnerIsCurrent) ownWin else if (winnerName != null) otherWinner else emptyList()
        // Pula zwykła i kontekstowa losowane proporcjonalnie do liczby wpisów.
        val ordinaryWeight = general.size
        val total = ordinaryWeight + if (winnerPool.isEmpty()) 0 else winnerPool.size
        var pool = general
        /**
         * Pools are weighted by entry count: 4 general and 2 winner phrases give total 6, so
         * nextInt results 4 or 5 pick the winner pool.
         */
        if (winnerPool.isNotEmpty() && random.nextInt(total) >= ordinaryWeight) pool = winnerPool
        pool = pool.distinct()
        val best = pool.minOf { usage.counts[it.hashCode()] ?: 0 }
        val candidates = pool.filter { (usage.counts[it.hashCode()] ?: 0) == best }
        /**
         * Blocks up to half the pool, at most 30: 10 phrases block the last 5 used, one phrase
         * blocks none.
         */
        val blocked = min(30, pool.size / 2)
        val visible = pool.map { it.hashCode() }.toSet()
        val remembered = usage.recent.filter { it in visible }.takeLast(blocked).toSet()
        val fresh = candidates.filter { it.hashCode() !in remembered }
        val chosen = (fresh.ifEmpty { candidates }).random(random)
        val chosenKey = chosen.hashCode()
        usage.counts[chosenKey] = best + 1
        val ceiling = pool.minOf { usage.counts[it.hashCode()] ?: 0 }
        /**
         * Shifts counts down once every pool phrase is used: 1,1,0 choosing the third gives 1,1,1,
         * then 0,0,0; getValue is safe since ceiling above zero means each key exists.
         */
        if (ceiling > 0) for (phrase in pool) usage.counts[phrase.hashCode()] = usage.counts.getValue(phrase.hashCode()) - ceiling
        /**
         * Moves the choice to the queue end, keeping only the latest 60.
         */
        usage.recent.remove(chosenKey); usage.recent.addLast(chosenKey)
        while (usage.recent.size > 60) usage.recent.removeFirst()
        return chosen.replace(Regex("\\{(?:name|winner)\\}")) { if (it.value == "{name}") name else winnerName.orEmpty() }
    }

    fun export(languageTag: String): String {
        val usage = languages[languageTag] ?: return ""
        return usage.recent.joinToString(",") + "|" + usage.counts.entries.joinToString(",") { "${it.key}:${it.value}" }
    }

    fun restore(languageTag: String, state: String) {
        val parts = state.split('|', limit = 2)
        val usage = Usage()
        parts[0].split(',').mapNotNull { it.toIntOrNull() }.forEach { usage.recent.addLast(it) }
        parts.getOrElse(1) { "" }.split(',').forEach {
            val split = it.split(':')
            val key = split.getOrNull(0)?.toIntOrNull(); val count = split.getOrNull(1)?.toIntOrNull()
            // Malformed pairs and negative counts are skipped; the tag's whole state is replaced.
            if (key != null && count != null && count >= 0) usage.counts[key] = count
        }
        languages[languageTag] = usage
    }
}
