/*
 * Serializable sticker with required id and url; name defaults to null.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class CustomStickerDto(
    val id: String,
    val url: String,
    val name: String? = null,
)
