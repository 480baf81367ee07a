package app.galletro.mobile.ui.shell

/**
 * Default mapper that returns null for any input.
 */
object ChatShellItemsDefault : (Any?) -> Nothing? {
    override fun invoke(p0: Any?): Nothing? {
        return null
    }
}
