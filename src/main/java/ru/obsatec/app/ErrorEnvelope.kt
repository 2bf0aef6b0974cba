/*
 * Serializable error body; both fields default to null, so either may be missing when decoded.
 */
package ru.obsatec.app

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorEnvelope(
    val error: String? = null,
    val code: String? = null,
)
