/*
 * Serializable snapshot plus optional serverTime; missing fields decode to AppSnapshotDto() and
 * null respectively.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapEnvelope(
    val snapshot: AppSnapshotDto = AppSnapshotDto(),
    val serverTime: Long? = null
)
