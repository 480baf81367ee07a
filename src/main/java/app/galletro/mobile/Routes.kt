/*
 * Holds the string keys that navigation destinations are registered and reached under; CHAT alone
 * carries a path argument.
 */
package app.galletro.mobile

// Navigation route keys.
object Routes {
    const val HOME = "home"
    const val LOGIN = "login"
    const val CHAT = "chat/{conversationId}"

    /**
     * Builds a concrete chat route: chat("42") gives "chat/42", which matches CHAT with
     * conversationId "42".
     */
    fun chat(conversationId: String) = "chat/$conversationId"

    const val CALL = "call"
    const val SETTINGS = "settings"
    const val PERMISSIONS = "permissions"
    const val PLANNED = "planned"
    const val BILLING = "billing"
    const val USAGE = "usage"
    const val KEYS = "keys"
    const val ARTIFACTS = "artifacts"
    const val PROJECTS = "projects"
    const val SUPPORT = "support"
    const val CONNECTORS = "connectors"
    const val DEV_CHANNEL = "dev-channel"
    const val STUDIO = "studio"
    const val STUDIO_CONSOLE = "studio-console"
}
