/*
 * Maps a list index to the key of a nullable entry.
 */
package ru.obsatec.app

class MaterialItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
