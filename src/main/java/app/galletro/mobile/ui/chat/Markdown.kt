package app.galletro.mobile.ui.chat

/** A run of inline text with at most the formats MarkdownView draws: code, bold, italic. */
data class MdSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
)

/**
 * One to six hashes and then whitespace; "#tag" with no space stays paragraph text, and seven
 * hashes do too.
 */
private val headingRe = Regex("^(#{1,6})\\s+(.*)$")
private val bulletRe = Regex("^[-*+]\\s+(.*)$")
/**
 * Matches only when the image is the whole trimmed line. The path may not hold spaces or ')', so
 * an image inside a sentence stays paragraph text.
 */
private val mediaRe = Regex("^!\\[([^\\]]*)]\\(([^)\\s]+)\\)$")
/**
 * Each rule cell needs at least three dashes, with optional colons at either end, so ":---:|---"
 * counts as a rule.
 */
private val tableRuleRe = Regex("^\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?$")
/**
 * Alternatives are tried in this order. Code wins, so asterisks inside backticks stay literal, and
 * "**" is tried before "*" so bold is not read as two italics.
 */
private val inlineRe = Regex("`([^`]+)`|\\*\\*(.+?)\\*\\*|\\*([^*]+)\\*")
private val videoExtensions = setOf("mp4", "webm", "mov", "m4v", "3gp", "mkv")

/**
 * Outer pipes are dropped before the split, so "| a | b |" gives ["a", "b"] and not empty end
 * cells.
 */
private fun cells(line: String) = line.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

/**
 * Splits a reply into blocks: headings, paragraphs (adjacent lines joined), bullet lists, fenced
 * code with its language, tables (a header row, a `---` rule, then rows) and media lines
 * `![alt](path)`, a video when the path ends in a video extension. An unclosed fence (a reply
 * still streaming) runs to the end.
 */
fun parseMarkdown(text: String): List<MdBlock> {
    val lines = text.replace("\r\n", "\n").lines()
    val blocks = mutableListOf<MdBlock>()
    val paragraph = mutableListOf<String>()
    fun flush() {
        if (paragraph.isNotEmpty()) blocks += MdBlock.Paragraph(paragraph.joinToString("\n"))
        paragraph.clear()
    }
    var i = 0
    while (i < lines.size) {
        // Lines are trimmed here, so indentation is lost outside code blocks.
        val line = lines[i++].trim()
        val heading = headingRe.find(line)
        val media = mediaRe.find(line)
        val bullet = bulletRe.find(line)
        when {
            line.startsWith("```") -> {
                flush()
                val code = mutableListOf<String>()
                // Code lines are kept untrimmed so their indentation survives.
                while (i < lines.size && !lines[i].trim().startsWith("```")) code += lines[i++]
                // Steps past the closing fence. With no closing fence, i passes the end and the
                // loop stops.
                i++
                blocks += MdBlock.Code(line.removePrefix("```").trim(), code.joinToString("\n"))
            }
            line.isEmpty() -> flush()
            heading != null -> {
                flush()
                blocks += MdBlock.Heading(heading.groupValues[1].length, heading.groupValues[2].trim())
            }
            media != null -> {
                flush()
                val path = media.groupValues[2]
                // The query is dropped before reading the extension: "clip.MP4?x=1" gives "mp4",
                // and a path with no dot gives "".
                val ext = path.substringBefore('?').substringAfterLast('.', "").lowercase()
                blocks += MdBlock.Media(media.groupValues[1], path, ext in videoExtensions)
            }
            bullet != null -> {
                flush()
                val items = mutableListOf(bullet.groupValues[1])
                while (i < lines.size) {
                    // The list ends at the first line that is not a bullet, including a blank
                    // line.
                    items += (bulletRe.find(lines[i].trim()) ?: break).groupValues[1]
                    i++
                }
                blocks += MdBlock.Bullets(items)
            }
            // The header row counts only when the next line is a rule. Otherwise the line falls
            // through to the paragraph.
            line.startsWith("|") && i < lines.size && tableRuleRe.matches(lines[i].trim()) -> {
                flush()
                i++
                val rows = mutableListOf<List<String>>()
                // Rows end at the first line that does not start with '|'.
                while (i < lines.size && lines[i].trim().startsWith("|")) rows += cells(lines[i++])
                blocks += MdBlock.Table(cells(line), rows)
            }
            else -> paragraph += line
        }
    }
    flush()
    return blocks
}

/** Splits a line into spans: `code`, **bold** and *italic*; the rest is plain. */
fun parseInline(text: String): List<MdSpan> {
    val spans = mutableListOf<MdSpan>()
    var at = 0
    for (m in inlineRe.findAll(text)) {
        // Text before the match, or between two matches, becomes a plain span.
        if (m.range.first > at) spans += MdSpan(text.substring(at, m.range.first))
        val (code, bold, italic) = m.destructured
        spans += when {
            m.groups[1] != null -> MdSpan(code, code = true)
            m.groups[2] != null -> MdSpan(bold, bold = true)
            else -> MdSpan(italic, italic = true)
        }
        at = m.range.last + 1
    }
    if (at < text.length) spans += MdSpan(text.substring(at))
    return spans
}
