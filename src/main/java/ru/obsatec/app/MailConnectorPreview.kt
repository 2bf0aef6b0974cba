package ru.obsatec.app

/**
 * File-private and not serializable, so only code in this file uses it.
 */
private data class MailConnectorPreview(
    val scope: String,
    val scopeLabel: String,
    val title: String,
    val email: String,
    val host: String,
)
