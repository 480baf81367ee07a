package app.galletro.mobile.voice

/**
 * أوامر GALLETRO الصوتية: البادئة [PREFIX] ثم كلمة الأمر ("GALLETRO status"). تُنفَّذ في التطبيق ولا
 * تُرسل إلى النموذج.
 */
enum class Cmd(val word: String) {
    LOGOUT("logout"),
    RECONNECT("reconnect"),
    STATUS("status"),
    DEVICES("devices"),
    CHAT("chat");

    companion object {
        const val PREFIX = "GALLETRO"

        /** The command [text] names, or null when it does not start with the prefix and a known word. */
        fun parse(text: String): Cmd? {
            val t = text.trim()
            if (!t.startsWith(PREFIX, ignoreCase = true)) return null
            // The rest is trimmed, stripped of trailing punctuation (Latin and Arabic question
            // marks included) and lowercased. For example, "galletro Status?" gives STATUS. No
            // space is required after the prefix.
            val word = t.drop(PREFIX.length).trim().trimEnd('.', '!', '?', '؟').lowercase()
            // Any other word, or nothing after the prefix, gives null.
            return entries.firstOrNull { it.word == word }
        }
    }
}
