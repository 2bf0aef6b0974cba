/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package ru.obsatec.app

class StickerPickerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
