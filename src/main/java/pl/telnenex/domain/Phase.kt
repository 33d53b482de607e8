/*
 * Enumerates the distinct states a game session can be in.
 */
package pl.telnenex.domain

enum class Phase { READY, RUNNING, PAUSED, TIME_EXPIRED, PLAYER_EDIT, SCORE_ENTRY, ROUND_SUMMARY, STATISTICS }
