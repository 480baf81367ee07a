/*
 * Immutable plan value holding two names, price and credit as text, integer key and rate limits,
 * and a contactSales flag.
 */
package app.galletro.mobile.core.model

data class PlanRow(
    val code: String,
    val nameAr: String,
    val nameEn: String,
    val monthlyPrice: String,
    val includedCredit: String,
    val maxApiKeys: Int,
    val rateLimitRpm: Int,
    val contactSales: Boolean,
)
