package ru.obsatec.app

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so payloads missing keys still decode.
 */
@Serializable
data class MailSyncEnvelope(
    val ok: Boolean = false,
    val connectorScope: String = "",
    val checkedAt: Long = 0,
    val inboxFolder: String = "",
    val sentFolder: String? = null,
    val messages: List<MailMessageDto> = emptyList(),
)
