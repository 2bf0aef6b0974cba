/*
 * Serializable wrapper around a single required, non-null AttachmentDto.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
internal data class UploadEnvelope(
    val attachment: AttachmentDto,
)
