/*
 * Index adapter that reads items[index] and returns contentType applied to that item.
 */
package ru.obsatec.app

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
