package app.galletro.mobile.phone

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Lets Galletro read the visible screen text on demand. Password fields are
 * never read, and accessibility events are ignored.
 */
class GalletroAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Published only once the system has connected the service, so getInstance() returns null
        // until then and callers must handle that.
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) { /* on-demand only */ }
    override fun onInterrupt() {}
    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // Only clears the shared reference if it still points at this instance, so a newer
        // connected service is not dropped.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** The current window's visible text, collected until roughly [limit] chars; null if none. */
    fun readScreenText(limit: Int = 4000): String? {
        // rootInActiveWindow can throw or be null when no window is available; either case yields
        // null.
        val root = runCatching { rootInActiveWindow }.getOrNull() ?: return null
        val sb = StringBuilder()
        collect(root, sb, limit)
        return sb.toString().trim().ifBlank { null }
    }

    internal fun collect(node: AccessibilityNodeInfo?, sb: StringBuilder, limit: Int) {
        // The limit is checked before each node, so the last appended piece can push the text past
        // the limit.
        if (node == null || sb.length >= limit) return
        if (!node.isPassword) { // never read password fields
            // The content description is only used when the node has no text.
            val piece = node.text?.toString()?.trim()
                ?: node.contentDescription?.toString()?.trim()
            // Skips a piece equal to one already read, so repeated labels appear once; this check
            // scans the whole buffer each time.
            if (!piece.isNullOrBlank() && !"\n$sb".contains("\n$piece\n")) sb.append(piece).append('\n')
        }
        // Children are visited depth-first in order, so text keeps the on-screen tree order.
        for (i in 0 until node.childCount) collect(node.getChild(i), sb, limit)
    }

    companion object {
        @Volatile private var instance: GalletroAccessibilityService? = null
        fun getInstance(): GalletroAccessibilityService? = instance

        fun isEnabled(context: Context): Boolean {
            // The secure setting stores "package/Class" either fully qualified or in the short
            // "package/.Class" form the system writes, so entries are compared as component names.
            val want = ComponentName(context, GalletroAccessibilityService::class.java)
            val flat = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            // The setting is colon-separated.
            return flat.split(':').any { ComponentName.unflattenFromString(it) == want }
        }
    }
}
