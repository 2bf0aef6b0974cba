package ru.obsatec.app

import java.net.URLEncoder

import kotlinx.serialization.json.Json

import okhttp3.Response

internal fun Response.toApiException(): ObsatecApiException {
    val body = body?.string()
    // Unparsable or blank error text falls back to the HTTP status message.
    val message = try {
        Json { ignoreUnknownKeys = true }.decodeFromString(ErrorEnvelope.serializer(), body.orEmpty()).error
    } catch (e: Exception) {
        null
    }
    val fallback = message?.takeIf { !it.isBlank() } ?: "Ошибка сервера: HTTP $code"
    return ObsatecApiException(code, fallback)
}

/**
 * Form-style encoding: spaces become plus signs.
 */
internal fun String.urlPart(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
