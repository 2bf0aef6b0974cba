/*
 * Serializable mail-action result whose defaults let missing fields decode as false, empty or
 * zero.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class MailActionEnvelope(
    val ok: Boolean = false,
    val connectorScope: String = "",
    val checkedAt: Long = 0L,
    val provider: String = "",
    val message: String = "",
)
