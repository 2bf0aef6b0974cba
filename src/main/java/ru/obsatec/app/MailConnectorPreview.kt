package ru.obsatec.app

/**
 * Not serializable: built on the device from the user and organization data.
 */
data class MailConnectorPreview(
    val scope: String,
    val scopeLabel: String,
    val title: String,
    val email: String,
    val host: String,
)
