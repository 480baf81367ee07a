/*
 * Immutable ledger entry that keeps the amount both as text and as a Long amountMicros; createdAt
 * may be null.
 */
package app.galletro.mobile.core.model

data class LedgerRow(
    val id: String,
    val kind: String,
    val amount: String,
    val amountMicros: Long,
    val balanceAfter: String,
    val note: String,
    val createdAt: String?,
)
