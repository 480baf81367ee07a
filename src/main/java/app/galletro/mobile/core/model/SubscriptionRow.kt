/*
 * Holds a subscription's status, its nullable period end, and the cancel-at-period-end flag.
 */
package app.galletro.mobile.core.model

data class SubscriptionRow(
    val status: String,
    val currentPeriodEnd: String?,
    val cancelAtPeriodEnd: Boolean,
)
