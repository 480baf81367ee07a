package app.galletro.mobile.ui.common

/** Shared display date helper for list rows. Accepts an ISO timestamp
 *  ("2026-07-06T12:34:56Z") or a bare date ("2026-07-06") and returns "2026-07-06"; an em-dash for
 *  a null/blank stamp; a 16-char prefix fallback for anything else. */
internal fun shortDate(stamp: String?): String {
    if (stamp.isNullOrBlank()) return "—"
    val day = stamp.take(10)
    // The dash at index 4 marks a yyyy-MM-dd prefix. For example, "20260706T1234" fails that check
    // and returns its first 16 characters.
    return if (day.length == 10 && day.getOrNull(4) == '-') day else stamp.take(16)
}

/** Axis label: "2026-07-06" → "07-06" (month-day); shorter input is returned unchanged. */
internal fun shortDay(day: String): String = if (day.length >= 10) day.substring(5, 10) else day
