/*
 * Holds one day's totals: requests as Int, tokens and costMicros as Long.
 */
package app.galletro.mobile.core.model

data class UsageDay(
    val day: String,
    val requests: Int,
    val tokens: Long,
    val costMicros: Long,
)
