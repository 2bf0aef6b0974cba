/*
 * Kotlinx-serializable carrier of a room name, its LiveKit token and server URL.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class LiveKitTokenEnvelope(
    val roomName: String,
    val token: String,
    val url: String,
)
