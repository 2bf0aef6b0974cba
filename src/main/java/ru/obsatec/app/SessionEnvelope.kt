/*
 * Serializable session data whose user id, token and snapshot are all optional and default to
 * null.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class SessionEnvelope(
    val userId: String? = null,
    val token: String? = null,
    val snapshot: AppSnapshotDto? = null,
)
