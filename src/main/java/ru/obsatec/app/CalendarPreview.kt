package ru.obsatec.app

/**
 * Nothing checks endsAt against startsAt.
 */
data class CalendarPreview(
    val id: String,
    val title: String,
    val startsAt: Long,
    val endsAt: Long,
    val type: String,
    val location: String,
    val participants: List<String>
)
