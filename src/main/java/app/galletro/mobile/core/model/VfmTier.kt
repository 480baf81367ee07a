/*
 * Defines three tiers, each with a wire value, label and hint, and reads or writes the selection
 * in one private preferences file.
 */
package app.galletro.mobile.core.model

import android.content.Context

/**
 * The user's chosen VFM tier, persisted in shared preferences by its wire value.
 */
enum class VfmTier(val wire: String, val label: String, val hint: String) {
    NORMAL("normal", "VFM Normal", "سريع وخفيف — للأسئلة اليومية"),
    PRO("pro", "VFM Pro", "متوازن — للتحليل والكود"),
    ULTRA("ultra", "VFM Ultra", "الأقوى — للمسائل الصعبة، وقد يأخذ وقتًا أطول");

    companion object {
        private const val PREFS = "galletro_tier"
        private const val KEY = "tier"

        fun load(context: Context): VfmTier {
            val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, PRO.wire)
            // A stored string that matches no tier falls back to PRO, the same tier used when
            // nothing was saved.
            return entries.firstOrNull { it.wire == saved } ?: PRO
        }

        fun save(context: Context, tier: VfmTier) {
            // apply() updates memory at once and writes to disk later, so an immediate load sees
            // the new tier.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, tier.wire).apply()
        }
    }
}
