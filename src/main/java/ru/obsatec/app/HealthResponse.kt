/*
 * Serializable health reply; a missing ok decodes as false and a missing serverTime as null.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
internal data class HealthResponse(
    val ok: Boolean = false,
    val serverTime: Long? = null,
)
