package app.galletro.mobile.ui.chat

/** A parsed top-level block of the assistant's markdown reply. */
sealed interface MdBlock {
    /**
     * level is a plain Int with no range enforced here.
     */
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data class Bullets(val items: List<String>) : MdBlock
    /**
     * language and code are both non-null strings.
     */
    data class Code(val language: String, val code: String) : MdBlock
    /** An image or video block; [path] locates the media and [alt] describes it. */
    data class Media(val alt: String, val path: String, val isVideo: Boolean) : MdBlock
    /**
     * Each entry in rows is a list of cell strings, while header holds the column titles.
     */
    data class Table(val header: List<String>, val rows: List<List<String>>) : MdBlock
}
