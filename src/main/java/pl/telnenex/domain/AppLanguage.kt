package pl.telnenex.domain

import java.util.Locale

/**
 * A language the app ships resources for. [speech] is the tag handed to speech engines, and
 * [spoken] prepares a phrase for them.
 */
class AppLanguage(val tag: String, val speech: String?) {
    fun spoken(text: String): String = text
}

private val languages = listOf(AppLanguage("en", "en"))

/** The shipped language for a tag such as "en" or "en-GB", or null. */
fun appLanguage(tag: String): AppLanguage? = appLanguage(Locale.forLanguageTag(tag))

fun appLanguage(locale: Locale): AppLanguage? = languages.firstOrNull { it.tag == locale.language }
