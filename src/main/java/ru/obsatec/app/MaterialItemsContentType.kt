/*
 * Maps a list index to the content type of that entry.
 */
package ru.obsatec.app

class MaterialItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
