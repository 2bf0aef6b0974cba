/*
 * Serializable push-registration reply; absent fields decode as false, false and zero through
 * their defaults.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
data class PushRegisterEnvelope(
    val ok: Boolean = false,
    val fcmConfigured: Boolean = false,
    val tokenCount: Int = 0,
)
