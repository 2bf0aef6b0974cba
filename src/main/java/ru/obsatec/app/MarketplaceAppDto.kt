/*
 * Describes one app entry as a serializable record, with its per-platform data held in a nested
 * MarketplacePlatformsDto.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; any missing field takes its default, so an absent status
 * reads as "unavailable" and both flags as false.
 */
@Serializable
data class MarketplaceAppDto(
    val id: String,
    val name: String = "",
    val description: String = "",
    val icon: String = "",
    val category: String = "",
    val entitlementKey: String = "",
    val launchType: String = "",
    val status: String = "unavailable",
    val licensed: Boolean = false,
    val supportedOnCurrentPlatform: Boolean = false,
    val platforms: MarketplacePlatformsDto = MarketplacePlatformsDto(),
)
