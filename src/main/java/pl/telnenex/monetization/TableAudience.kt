/*
 * Enumerates three audience values: UNKNOWN, ADULTS and MIXED.
 */
package pl.telnenex.monetization

enum class TableAudience { UNKNOWN, ADULTS, MIXED }
