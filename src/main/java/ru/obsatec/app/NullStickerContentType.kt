package ru.obsatec.app

// Content type of every sticker item: none.
internal object NullStickerContentType : (Any?) -> Nothing? {
    /**
     * Every sticker shares one null type, so any slot may be reused.
     */
    override fun invoke(item: Any?): Nothing? = null
}
