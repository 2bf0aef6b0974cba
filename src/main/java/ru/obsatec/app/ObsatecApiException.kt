package ru.obsatec.app

/**
 * A non-2xx answer of the Obsatec server: the HTTP status code and the server's error text. Not an
 * IOException, so a server error is not taken for a network failure.
 */
class ObsatecApiException(
    val code: Int,
    message: String,
) : RuntimeException(message)
