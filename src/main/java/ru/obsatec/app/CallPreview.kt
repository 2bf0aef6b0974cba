package ru.obsatec.app

/**
 * Top-level private, so only code in this file can use it.
 */
private data class CallPreview(
    val id: String,
    val title: String,
    val peerId: String?,
    val peerNames: List<String>,
    val timestamp: Long,
    val type: String,
    val status: String,
    val direction: String,
    val duration: String
)
