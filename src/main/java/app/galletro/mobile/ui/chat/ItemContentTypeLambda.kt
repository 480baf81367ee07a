package app.galletro.mobile.ui.chat

/** Content type of an indexed list item; always null. */
class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read but unused, so an out-of-range index still throws.
        val it = items[index]
        return null
    }
}
