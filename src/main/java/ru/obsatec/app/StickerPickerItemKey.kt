/*
 * Maps a list index to a key by applying key to items[index].
 */
package ru.obsatec.app

class StickerPickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
