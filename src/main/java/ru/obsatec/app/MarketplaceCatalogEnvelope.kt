/*
 * Carries a serializable marketplace catalog payload, with absent keys decoding to an empty app
 * list or nulls.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class MarketplaceCatalogEnvelope(
    val apps: List<MarketplaceAppDto> = emptyList(),
    val licenseStatus: JsonObject? = null,
    val serverTime: Long? = null
)
