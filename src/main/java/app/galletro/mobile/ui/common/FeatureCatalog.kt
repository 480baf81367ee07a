package app.galletro.mobile.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.galletro.mobile.core.model.FeatureState
import app.galletro.mobile.core.model.parseFeatures
import app.galletro.mobile.core.net.GalletroClient

/**
 * Source of truth for feature availability in the app. Loaded from the backend, then screens
 * read the state from here, so the catalog only ever reflects what the server says.
 */
class FeatureCatalog(private val client: GalletroClient) {
    var entries by mutableStateOf<Map<String, FeatureState>>(emptyMap())
        private set

    /** True once a load attempt has succeeded. */
    var loaded by mutableStateOf(false)
        private set

    /** Arabic message when the LAST load attempt failed ("تعذّر جلب حالات الميزات — تحقّق من
     *  الاتصال"). Cleared by a later successful load. */
    var error by mutableStateOf<String?>(null)
        private set

    /** Idempotent — returns immediately if already loaded. */
    suspend fun ensureLoaded() {
        if (loaded) return
        try {
            val list = parseFeatures(client.publicFeatures())
            // associateBy keeps the last entry when the server sends the same key twice.
            entries = list.associateBy { it.key }
            // Entries are set before loaded flips, so a reader that sees loaded true also sees the
            // new map.
            loaded = true
            error = null
        } catch (_: Throwable) {
            // Keep the previous entries and leave loaded false so the next call retries;
            // surface the failure so a screen can show it.
            error = "تعذّر جلب حالات الميزات — تحقّق من الاتصال"
        }
    }

    /** Force a re-read. */
    suspend fun refresh() {
        // Clearing loaded forces a fetch. If that fetch fails, loaded stays false and the old
        // entries remain readable, with error set.
        loaded = false
        ensureLoaded()
    }

    /** How a feature should be treated. null = unknown key (treated as AVAILABLE, fail-open). */
    fun of(key: String): FeatureState? = entries[key]

    /** Convenience: is this feature fully unavailable right now? */
    fun comingSoon(key: String): Boolean = entries[key]?.comingSoon ?: false
}
