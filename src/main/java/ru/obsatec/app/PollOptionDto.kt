/*
 * Serializable poll option where only id is required; text defaults empty and both image fields
 * default null.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class PollOptionDto(
    val id: String,
    val text: String = "",
    val imageUrl: String? = null,
    val imageName: String? = null,
)
