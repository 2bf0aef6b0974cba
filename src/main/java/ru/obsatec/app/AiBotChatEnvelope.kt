/*
 * Holds a chat reply's text and provider fields, defaulting any that are missing.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class AiBotChatEnvelope(
    val text: String = "",
    val providerId: String = "",
    val providerName: String = "",
    val serverTime: Long? = null
)
