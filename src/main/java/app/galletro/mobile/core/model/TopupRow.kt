/*
 * Holds one top-up's amount, method, reference, status, decision note and optional creation time.
 */
package app.galletro.mobile.core.model

data class TopupRow(
    val id: String,
    val amount: String,
    val method: String,
    val reference: String,
    val status: String,
    val decisionNote: String,
    val createdAt: String?,
)
