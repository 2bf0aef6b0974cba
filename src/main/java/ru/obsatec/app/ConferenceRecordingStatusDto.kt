/*
 * Holds one conference room's recording, transcription and summary state as a kotlinx-serialized
 * value; every property has a default, so a payload that omits any key still decodes.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

/**
 * The defaults describe an unconfigured, inactive room, with status "idle" and access "managers";
 * the identifiers, timestamps, texts and errors stay null until filled in.
 */
@Serializable
data class ConferenceRecordingStatusDto(
    val roomId: String = "",
    val roomName: String = "",
    val configured: Boolean = false,
    val transcriptionConfigured: Boolean = false,
    val summaryConfigured: Boolean = false,
    val active: Boolean = false,
    val recordingAccess: String = "managers",
    val status: String = "idle",
    val egressId: String? = null,
    val startedAt: Long? = null,
    val stoppedAt: Long? = null,
    val transcript: String? = null,
    val transcribedAt: Long? = null,
    val transcriptionError: String? = null,
    val summary: String? = null,
    val summarizedAt: Long? = null,
    val summaryError: String? = null,
    val error: String? = null,
    val message: String? = null,
    val serverTime: Long? = null,
)
