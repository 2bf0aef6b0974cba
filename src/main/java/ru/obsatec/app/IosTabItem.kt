package ru.obsatec.app

/**
 * Visible only in this file; every field must be supplied, none default.
 */
internal data class IosTabItem(
    val id: String,
    val iconRes: Int,
    val label: String,
)
