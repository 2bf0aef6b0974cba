/*
 * Serializable mail attachment record; every field has a default, so keys missing from the input
 * still decode.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class MailAttachmentDto(
    val id: String = "",
    val name: String = "",
    val mimeType: String? = null,
    val size: Long? = null,
)
