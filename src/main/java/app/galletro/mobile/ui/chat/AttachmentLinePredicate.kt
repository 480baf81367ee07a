package app.galletro.mobile.ui.chat

/** Matches a message's `📎` attachment lines (leading whitespace ignored). */
object AttachmentLinePredicate : (String) -> Boolean {
    /**
     * Example: "  📎 a.pdf" matches, while "see 📎" does not because the clip is not the first
     * character.
     */
    override fun invoke(line: String): Boolean = line.trimStart().startsWith("📎")
}
