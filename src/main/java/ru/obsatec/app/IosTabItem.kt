package ru.obsatec.app

/**
 * One tab of the workspace tab bar; every field must be supplied, none default.
 */
internal data class IosTabItem(
    val id: String,
    val iconRes: Int,
    val label: String,
)
