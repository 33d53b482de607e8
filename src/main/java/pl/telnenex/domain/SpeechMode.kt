/*
 * Enumerates the three speech modes: OFF, NAME and VARIED.
 */
package pl.telnenex.domain

enum class SpeechMode { OFF, NAME, VARIED }
