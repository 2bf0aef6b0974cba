/*
 * Maps a list index to a key over non-null entries.
 */
package ru.obsatec.app

class MaterialItemsNonNullKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
