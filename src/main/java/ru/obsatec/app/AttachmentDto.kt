/*
 * Serializable attachment record; a missing type decodes as "file", and missing size, mimeType or
 * transcript decode as null.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDto(
    val id: String,
    val type: String = "file",
    val url: String,
    val name: String,
    val size: String? = null,
    val mimeType: String? = null,
    val transcript: String? = null
)
