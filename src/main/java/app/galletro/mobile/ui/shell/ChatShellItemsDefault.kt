/*
 * A function object that ignores its argument and always returns null.
 */
package app.galletro.mobile.ui.shell

object ChatShellItemsDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
