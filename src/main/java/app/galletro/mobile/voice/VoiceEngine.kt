package app.galletro.mobile.voice

/** يحضّر النص للتحدّث: يحذف الكود والصور والماركداون، ويستبدل الكود بعبارة قصيرة. */
fun cleanForSpeech(text: String): String {
    var r = text
    // حذف بلوكات الكود بالكامل واستبدالها بعبارة قصيرة (لا تُقرأ الأكواد حرفياً).
    r = r.replace(Regex("```[\\s\\S]*?```"), " (يوجد كود في الرد المكتوب) ")
    // الصور بنمط ![alt](url) تُحذف، والروابط بنمط [text](url): نُبقي النص المرئي ونحذف الرابط.
    r = r.replace(Regex("!\\[[^\\]]*]\\([^)]*\\)"), " ")
    // Runs after the image pattern, so the leading "!" of images is already gone and only plain
    // links reach here.
    r = r.replace(Regex("\\[([^\\]]*)]\\([^)]*\\)"), "$1")
    // إزالة رموز الماركداون والتنسيق.
    r = r.replace(Regex("[*_`#>|]"), " ")
    // Collapses the gaps left by the replacements, so "**hi**" becomes "hi".
    r = r.replace(Regex("\\s+"), " ").trim()
    return r
}

/**
 * يقطع النص المتدفق إلى جمل كاملة (12 حرفاً على الأقل) عند أي علامة: النقطة الإنجليزية "."،
 * العربية "؟"، علامة التعجب "!"/"?"، علامة الحذف "…"، أو السطر الجديد "\n". يتجاهل النقطة
 * العشرية بين رقمين (3.14). يُرجع (الجمل المكتملة، الذيل المتبقي في المخزن).
 */
fun extractSentences(buffer: String): Pair<List<String>, String> {
    val out = ArrayList<String>()
    val tail = StringBuilder()
    var i = 0
    while (i < buffer.length) {
        val c = buffer[i]
        tail.append(c)
        val isStop = c == '.' || c == '؟' || c == '!' || c == '?' || c == '\n' || c == '…'
        // Short runs are never split, so "Hi. How are" stays in the tail until the stop after it
        // passes 12 characters.
        if (isStop && tail.length >= 12) {
            val next = buffer.getOrNull(i + 1)
            val prev = if (tail.length >= 2) tail[tail.length - 2] else ' '
            // At the end of the buffer next is null, so "3." is cut as a sentence even if "14"
            // arrives in the next chunk.
            val isDecimalDot = (c == '.' && prev.isDigit() && next != null && next.isDigit())
            if (!isDecimalDot) {
                out.add(tail.toString().trim())
                tail.clear()
            }
        }
        i += 1
    }
    // The tail holds unfinished text; the caller should prepend it to the next chunk.
    return out to tail.toString()
}
