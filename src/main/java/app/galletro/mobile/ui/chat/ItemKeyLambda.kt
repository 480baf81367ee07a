package app.galletro.mobile.ui.chat

/** Key of an indexed list item: the key function applied to the index and the item there. */
class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any {
        val it = items[index]
        return key(index, it)
    }
}
