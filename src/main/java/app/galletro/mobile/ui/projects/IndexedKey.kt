/*
 * Turns an item-to-key function into a key lookup by list index.
 */
package app.galletro.mobile.ui.projects

class IndexedKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
