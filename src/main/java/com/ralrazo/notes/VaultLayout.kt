package com.ralrazo.notes

import kotlinx.datetime.LocalDate

/** Name conventions for the notes a recurring event spawns. */
object VaultLayout {

    /**
     * The folder an occurrence's notes live in, relative to its event folder.
     *
     * A single-day occurrence uses [NotesLayout.occurrenceFolder]. A multi-day
     * occurrence puts its whole range in the name, `start -- end`, followed by
     * ` -- variant` when there is one.
     */
    fun occurrenceFolder(start: LocalDate, end: LocalDate, variantName: String?): String {
        // A range is written only when end falls after start, so an equal or earlier end gives the
        // plain single-day name.
        if (end <= start) return NotesLayout.occurrenceFolder(start, variantName)
        val name = "$start -- $end"
        // Only the variant is sanitised, because the two dates print in their fixed ISO form.
        return if (variantName == null) name else "$name -- ${NotesLayout.sanitise(variantName)}"
    }

    /**
     * The start, end, and variant an occurrence folder encodes, or `null` when
     * its name is not an occurrence folder.
     */
    fun occurrenceOf(folderName: String): OccurrenceFolder? {
        // A word in place of the end date leaves group two empty, and a missing variant leaves
        // group three empty.
        val (start, end, variant) =
            OCCURRENCE.find(folderName)?.destructured ?: return null
        // The pattern checks only the digit layout, so an impossible date such as month 13 returns
        // null here instead of throwing.
        val first = runCatching { LocalDate.parse(start) }.getOrNull() ?: return null
        // An empty end comes from the word form, which is read as a single-day occurrence.
        val last = if (end.isEmpty()) first
        else runCatching { LocalDate.parse(end) }.getOrNull() ?: return null
        // Empty means no variant was given, because the pattern needs at least one character after
        // the separator.
        return OccurrenceFolder(first, last, variant.ifEmpty { null })
    }

    /** The note auto-created for an event, named for the event. */
    fun autoNote(eventTitle: String): String = "${NotesLayout.sanitise(eventTitle)}.md"

    /** The note for one numbered day of an occurrence. */
    fun dayNote(dayNumber: Int, date: LocalDate): String = "Day $dayNumber -- $date.md"

    /** The segments of the daily-note tree for a given day. */
    fun dailyNoteSegments(date: LocalDate): List<String> =
        listOf(DAILY, date.year.toString(), NotesLayout.monthFolder(date), "${NotesLayout.occurrenceFolder(date, null)}.md")

    const val DAILY = "Daily"

    /** The name of the events folder. */
    const val EVENTS: String = "Events"

    /** `start -- end` or `start -- word`, optionally followed by ` -- variant`. */
    private val OCCURRENCE = Regex("^(\\d{4}-\\d{2}-\\d{2}) -- (?:(\\d{4}-\\d{2}-\\d{2})|[A-Za-z]+)(?: -- (.+))?$")
}
