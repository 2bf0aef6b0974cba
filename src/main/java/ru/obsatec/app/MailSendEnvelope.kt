/*
 * Serializable wrapper pairing an ok flag and connector scope with a message, each field having a
 * default.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class MailSendEnvelope(
    val ok: Boolean = false,
    val connectorScope: String = "",
    val message: MailMessageDto = MailMessageDto(),
)
