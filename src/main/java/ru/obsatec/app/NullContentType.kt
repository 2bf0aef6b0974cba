package ru.obsatec.app

// Content type of every remote track item: none.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so any slot may be reused for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
