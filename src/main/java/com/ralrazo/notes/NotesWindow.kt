package com.ralrazo.notes

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * The rolling window of generated notes.
 *
 * For every event occurrence overlapping the window, an event note is
 * generated; a multi-day occurrence additionally gets one note per day it
 * covers. Each date in the window that has occurrences on it gets a daily
 * note listing links to them.
 */
object NotesWindow {

    /** ± this many days either side of today in the rolling window. */
    const val DAYS: Int = 7

    /** Text between the daily note's anchors is regenerable; everything else is user space. */
    const val SECTION_START: String = "<!-- calendite:events -->"
    const val SECTION_END: String = "<!-- /calendite:events -->"

    /**
     * The value must be non-empty. It may contain further colons, so quoted values still match.
     */
    private val FIELD = Regex("^[a-z_]+: .+$")

    /**
     * Whether [text] has the bare shape the generated frontmatter has:
     * frontmatter opened by `event_id`, made only of `key: value` fields,
     * closed, and nothing after it.
     */
    fun isBlankGenerated(text: String): Boolean {
        // Generated text ends in a newline, so splitting yields a final empty element. A `\r` left
        // by CRLF line endings makes the fields fail to match.
        val lines = text.split('\n')
        // ["---", fields…, "---", ""]
        if (lines.size < 4 || lines.first() != "---" || lines.last() != "") return false
        val body = lines.drop(1).dropLast(1)
        // A size of at least four leaves at least two body lines, so this and the next line never
        // run on an empty list.
        if (body.last() != "---") return false
        val field = body.dropLast(1)
        return field.firstOrNull()?.startsWith("event_id: ") == true &&
            field.all { FIELD.matches(it) }
    }

    /**
     * The full set of notes that should exist for [occurrences] as of [today]:
     * the notes of every event occurrence overlapping the window and a daily
     * note per date in the window that has occurrences, de-duplicated and
     * sorted by path.
     */
    fun wanted(occurrences: List<NoteOccurrence>, today: LocalDate): List<GeneratedNote> {
        val inWindow = occurrences.filter { isInWindow(it, today) }
        val eventNotes = inWindow.flatMap(::notesFor)
        // All occurrences are passed here, not just `inWindow`, because daily notes filter day by
        // day. A span overlapping the window gets day notes for all its days, but daily notes only
        // for the days inside the window.
        val allNotes = eventNotes + dailyNotes(occurrences, today)
        // `distinctBy` keeps the first note per path. Event notes come first, so they win a path
        // collision with a daily note.
        return allNotes.distinctBy { it.path }.sortedBy { it.path }
    }

    // ── Window ──────────────────────────────────────────────────────────

    /** Does the range [start]..[end] come within [DAYS] days of [today]? */
    fun isInWindow(start: LocalDate, end: LocalDate, today: LocalDate): Boolean =
        today >= start.minus(DatePeriod(days = DAYS)) && today <= end.plus(DatePeriod(days = DAYS))

    private fun isInWindow(occurrence: NoteOccurrence, today: LocalDate): Boolean =
        isInWindow(occurrence.start, occurrence.end, today)

    /** A single date is tested as a one-day range. */
    private fun isInWindow(date: LocalDate, today: LocalDate): Boolean =
        isInWindow(date, date, today)

    // ── Event notes ─────────────────────────────────────────────────────

    /**
     * Every note one occurrence owns: its event note, plus one note per day
     * for a multi-day occurrence. Daily notes are owned by no event and live
     * in [dailyNotes].
     */
    private fun notesFor(occurrence: NoteOccurrence): List<GeneratedNote> {
        val auto = GeneratedNote(
            occurrence.autoNotePath,
            autoNoteText(occurrence),
        )
        // Single-day occurrences own only their event note.
        if (!occurrence.isSpan) return listOf(auto)
        val days = occurrence.days.map { day ->
            GeneratedNote(
                occurrence.dayNotePath(day),
                dayNoteText(occurrence, day),
            )
        }
        return listOf(auto) + days
    }

    private fun autoNoteText(occurrence: NoteOccurrence): String = frontmatter(
        "event_id" to occurrence.eventId,
        "start" to occurrence.start.toString(),
        "end" to if (occurrence.isSpan) occurrence.end.toString() else null,
        "variant" to occurrence.variantName,
    )

    private fun dayNoteText(occurrence: NoteOccurrence, date: LocalDate): String = frontmatter(
        "event_id" to occurrence.eventId,
        "date" to date.toString(),
        "day" to (occurrence.start.daysUntil(date) + 1).toString(),
    )

    /** Frontmatter over the non-null fields only. */
    private fun frontmatter(vararg fields: Pair<String, String?>): String =
        (listOf("---") + fields.mapNotNull { (key, value) -> value?.let { "$key: ${quoted(it)}" } } + listOf("---", ""))
            .joinToString("\n")

    /**
     * Values containing frontmatter syntax or surrounding whitespace are
     * double-quoted; plain scalars are written as they are.
     */
    private fun quoted(value: String): String =
        if (value.any { it in ":#'\"[]{}," } || value.trim() != value) {
            "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        } else {
            value
        }

    // ── Daily notes ─────────────────────────────────────────────────────

    /**
     * One note per date in the window that has occurrences on it, listing
     * them as wiki links to their day notes (or to the event notes of
     * single-day events).
     */
    private fun dailyNotes(occurrences: List<NoteOccurrence>, today: LocalDate): List<GeneratedNote> {
        val byDate = occurrences
            .flatMap { o -> o.days.map { day -> day to o } }
            .filter { (day, _) -> isInWindow(day, today) }
            .groupBy({ (day, _) -> day }, { (_, o) -> o })
        return byDate.map { (day, blocks) ->
            GeneratedNote(dailyNotePath(day), dailyNoteText(day, blocks))
        }
    }

    fun dailyNotePath(date: LocalDate): String =
        VaultLayout.dailyNoteSegments(date).joinToString("/")

    /** A whole note, for a daily note nobody has touched. */
    private fun dailyNoteText(date: LocalDate, blocks: List<NoteOccurrence>): String =
        // The note consists of the anchored section only.
        SECTION_START + "\n" + eventsSection(date, blocks) + SECTION_END + "\n"

    /** The regenerable part between the anchors. */
    private fun eventsSection(date: LocalDate, blocks: List<NoteOccurrence>): String {
        // A null `startTime` sorts before any time, so untimed occurrences are listed first.
        val sorted = blocks.sortedWith(
            compareBy<NoteOccurrence> { it.startTime }
                .thenBy { it.eventTitle }
                .thenBy { it.folderPath },
        )
        return sorted.joinToString("") { "- ${link(date, it)}\n" }
    }

    /** A link to exactly this note: day number for spans, variant for singles. */
    private fun link(date: LocalDate, occurrence: NoteOccurrence): String {
        // Spans link to the per-day note for this date; single-day events link to their event
        // note.
        val target = if (occurrence.isSpan) occurrence.dayNotePath(date) else occurrence.autoNotePath
        val detail = if (occurrence.isSpan) "Day ${occurrence.start.daysUntil(date) + 1}" else occurrence.variantName
        val parts = listOfNotNull(occurrence.startTime?.clock(), occurrence.eventTitle)
            .joinToString(" ")
        val label = listOfNotNull(parts, detail).joinToString(", ")
        // `|` and brackets would end the target or the alias.
        val safeLabel = label.replace(Regex("[|\\]\\[]"), " ")
        // Wiki link targets omit the `.md` extension.
        val safeTarget = target.removeSuffix(".md")
        return "[[$safeTarget|$safeLabel]]"
    }

    /**
     * Zero-padded 24-hour time, e.g. 9:05 becomes "09:05".
     */
    private fun LocalTime.clock(): String =
        hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')

    /**
     * Replace the regenerable section of [existing] with the section of
     * [generated]. Null when either copy lacks the anchors.
     */
    fun replaceSection(existing: String, generated: String): String? {
        val section = generated.sectionOf() ?: return null
        val start = existing.indexOf(SECTION_START).takeIf { it >= 0 } ?: return null
        // The end anchor is searched only after the start anchor, so an end marker appearing
        // earlier in user text is never paired with it.
        val end = existing.indexOf(SECTION_END, start).takeIf { it >= 0 } ?: return null
        // Both anchors and all text before and after them are kept; only the text between them is
        // swapped.
        return existing.substring(0, start + SECTION_START.length) +
            section +
            existing.substring(end)
    }

    private fun String.sectionOf(): String? {
        val start = indexOf(SECTION_START).takeIf { it >= 0 } ?: return null
        val end = indexOf(SECTION_END, start).takeIf { it >= 0 } ?: return null
        // The returned text excludes both anchors.
        return substring(start + SECTION_START.length, end)
    }
}
