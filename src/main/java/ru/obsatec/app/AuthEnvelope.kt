/*
 * Serializable pairing of user id and token; snapshot falls back to AppSnapshotDto() when absent
 * from decoded input.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class AuthEnvelope(
    val userId: String,
    val token: String,
    val snapshot: AppSnapshotDto = AppSnapshotDto()
)
