/*
 * Aggregates request and cost totals between since and until, with daily and per-model breakdowns.
 */
package app.galletro.mobile.core.model

data class UsageSummary(
    val since: String,
    val until: String,
    val totalRequests: Int,
    val totalCost: String,
    val totalCostMicros: Long,
    val daily: List<UsageDay>,
    val byModel: List<UsageModel>,
)
