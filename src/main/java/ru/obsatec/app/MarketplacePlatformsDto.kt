/*
 * Serializable platform flags, each defaulting to false when its key is absent.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class MarketplacePlatformsDto(
    val desktop: Boolean = false,
    val web: Boolean = false,
    val mobile: Boolean = false
)
