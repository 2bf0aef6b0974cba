/*
 * Sorts mail messages newest first by their date.
 */
package ru.obsatec.app

internal class MailMessageDateDescending : Comparator<MailMessageDto> {
    /**
     * Swapped arguments reverse the order, so null dates, which compareValues ranks lowest, land
     * last.
     */
    override fun compare(a: MailMessageDto, b: MailMessageDto): Int = compareValues(b.date, a.date)
}
