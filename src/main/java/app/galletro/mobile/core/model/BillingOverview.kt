/*
 * Billing snapshot: nullable plan and subscription, with balance and spent each held as a String
 * and a Long.
 */
package app.galletro.mobile.core.model

data class BillingOverview(
    val plan: PlanRow?,
    val subscription: SubscriptionRow?,
    val balance: String,
    val balanceMicros: Long,
    val currency: String,
    val spent: String,
    val spentMicros: Long,
)
