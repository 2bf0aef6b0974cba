/*
 * Holds display data for one call; peerId may be null, and duration is kept as text.
 */
package ru.obsatec.app

data class CallPreview(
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
