package pl.telnenex.domain

data class VoiceNumbers(val numbers: List<Int>, val ignored: List<String>) {
    val total get() = numbers.sum()
    val valid get() = numbers.size in 1..106
}
