/*
 * Kotlinx-serializable reply bundling a conference room with the LiveKit room name, token and URL.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

/**
 * A missing expiresInSeconds decodes as 0.
 */
@Serializable
data class ConferenceLiveKitTokenEnvelope(
    val conference: ConferenceRoomDto,
    val roomName: String,
    val token: String,
    val url: String,
    val expiresInSeconds: Int = 0,
)
