/*
 * Holds one model's request count, with cost as a String and as costMicros.
 */
package app.galletro.mobile.core.model

data class UsageModel(
    val model: String,
    val requests: Int,
    val cost: String,
    val costMicros: Long,
)
