/*
 * Keeps the access and refresh tokens in a private preferences file, and every read or write goes
 * straight to it, so this class holds no copy of its own.
 */
package app.galletro.mobile.core.net

import android.content.Context
import android.content.SharedPreferences

/** Access/refresh-token persistence over plain SharedPreferences. */
internal class TokenStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("galletro_tokens", Context.MODE_PRIVATE)

    var access: String?
        get() = prefs.getString("access", null)
        set(value) = prefs.edit().putString("access", value).apply()

    var refresh: String?
        get() = prefs.getString("refresh", null)
        set(value) = prefs.edit().putString("refresh", value).apply()

    /**
     * Removes every key in the file, both tokens included.
     */
    fun clear() = prefs.edit().clear().apply()
}
