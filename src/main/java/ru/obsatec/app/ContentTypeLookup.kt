package ru.obsatec.app

// Maps a list index to the content type of the item at that index.
internal fun <T> ContentTypeLookup(items: List<T>, contentType: (item: T) -> Any?): (index: Int) -> Any? {
    // The list is read on each call, so the index must be in range.
    return {
        contentType(items.get(it))
    }
}
