/*
 * Index adapter that reads items[index] and returns key applied to that item.
 */
package ru.obsatec.app

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
