package ru.obsatec.app

/**
 * Private, so usable only inside this file; nothing checks endsAt against startsAt.
 */
private data class CalendarPreview(
    val id: String,
    val title: String,
    val startsAt: Long,
    val endsAt: Long,
    val type: String,
    val location: String,
    val participants: List<String>
)
