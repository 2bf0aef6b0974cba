package ru.obsatec.app

// Maps a list index to the key of the item at that index.
internal fun <T> KeyLookup(items: List<T>, key: (item: T) -> Any): (index: Int) -> Any {
    // The list is read on each call, so the index must be in range.
    return lambda@ { index ->
        key(items.get(index))
    }
}
