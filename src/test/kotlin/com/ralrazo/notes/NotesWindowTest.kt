/*
 * Tests NotesWindowJob, which turns the occurrences NotesWindow.wanted picks for a day into
 * generated event notes and daily notes. On later days it deletes the generated notes that have
 * left the window and are still blank. run builds a job over a DesktopNotesLocation in the temp
 * folder, with FolderGeneratedNotes recording what was generated in .generated.json. Runs within
 * one test therefore share that record and can tell their own files from the user's. The tests
 * check summary counts, paths and texts, and NotesWindow's blank and section helpers.
 */
package com.ralrazo.notes

import java.io.File
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NotesWindowTest {
    @TempDir
    lateinit var dir: File

    private val today = LocalDate(2026, 12, 16)
    /**
     * lazy, because TempDir fills dir only after the instance is built; an eager initializer would
     * read it too early.
     */
    private val location by lazy { DesktopNotesLocation(dir) }
    private val call = NoteOccurrence("c1", "Call", today, startTime = LocalTime(9, 5))
    private val fair = NoteOccurrence("f1", "Fair: Winter", LocalDate(2026, 12, 15), LocalDate(2026, 12, 17))

    private fun run(occurrences: List<NoteOccurrence>, on: LocalDate = today) =
        NotesWindowJob(LocationVault(location), FolderGeneratedNotes({ location.events(true) }, ".generated.json"))
            .run(NotesWindow.wanted(occurrences, on))
    private fun file(path: String) = dir.resolve(path)
    private val START = NotesWindow.SECTION_START
    private val END = NotesWindow.SECTION_END

    @Test
    fun `J11 rolling window of generated notes`() {
        // A second run with the same input changes nothing and gives an empty summary.
        assertEquals(NotesWindowSummary(created = 8), run(listOf(call, fair)))
        assertEquals("---\nevent_id: c1\nstart: 2026-12-16\n---\n", file("Events/Call/2026-12-16 -- Wednesday/Call.md").readText())
        assertEquals(
            "---\nevent_id: f1\ndate: 2026-12-16\nday: 2\n---\n",
            file("Events/Fair_ Winter/2026-12-15 -- 2026-12-17/Day 2 -- 2026-12-16.md").readText(),
        )
        val daily = file("Daily/2026/12 - December/2026-12-16 -- Wednesday.md")
        // Links drop the .md and carry a label, with the start time in front for a timed
        // occurrence. Here the Fair day, which has no start time, comes before the 09:05 Call.
        assertEquals(
            "$START\n" +
                "- [[Events/Fair_ Winter/2026-12-15 -- 2026-12-17/Day 2 -- 2026-12-16|Fair: Winter, Day 2]]\n" +
                "- [[Events/Call/2026-12-16 -- Wednesday/Call|09:05 Call]]\n" +
                "$END\n",
            daily.readText(),
        )
        assertEquals(NotesWindowSummary(), run(listOf(call, fair)))

        // The appended text makes Call.md no longer blank. On 10 January, outside the window, it
        // is kept as keptAsUsed, while the other seven generated files go, along with folders left
        // empty such as Daily/2026.
        file("Events/Call/2026-12-16 -- Wednesday/Call.md").appendText("Agenda\n")
        val later = run(listOf(call, fair), on = LocalDate(2027, 1, 10))
        assertEquals(NotesWindowSummary(deleted = 7, keptAsUsed = 1), later)
        assertTrue(file("Events/Call/2026-12-16 -- Wednesday/Call.md").isFile)
        assertFalse(file("Events/Fair_ Winter/2026-12-15 -- 2026-12-17").exists())
        assertFalse(file("Daily/2026").exists())
    }

    @Test
    fun `a daily note's section is replaced and the user's text kept`() {
        run(listOf(call))
        val daily = file("Daily/2026/12 - December/2026-12-16 -- Wednesday.md")
        // Text before and after the START and END anchors is the user's. Adding Lunch creates its
        // note and rebuilds only the section between the anchors, counted as refreshed.
        daily.writeText("My day\n" + daily.readText() + "Remember milk\n")
        val lunch = NoteOccurrence("l1", "Lunch", today, startTime = LocalTime(12, 0))

        assertEquals(NotesWindowSummary(created = 1, refreshed = 1), run(listOf(call, lunch)))
        val text = daily.readText()
        assertTrue(text.startsWith("My day\n$START\n- [[Events/Call"))
        assertTrue(text.endsWith("|12:00 Lunch]]\n$END\nRemember milk\n"))
        // Out of the window, the user's daily note stays.
        assertEquals(NotesWindowSummary(deleted = 2), run(listOf(call, lunch), on = LocalDate(2027, 1, 10)))
        assertTrue(daily.isFile)
    }

    @Test
    fun `a renamed event's note is carried over, a blank one is not`() {
        // eventFolder overrides the title as the folder name, so Standup's notes go under Daily
        // sync.
        val standup = NoteOccurrence("s1", "Standup", today, eventFolder = "Daily sync")
        run(listOf(call, standup))
        file("Events/Call/2026-12-16 -- Wednesday/Call.md").appendText("Notes\n")

        // After the renames, Call's edited note is carried to Meeting.md with its front matter and
        // text, and is counted as refreshed. Standup's blank note is not carried, leaving only
        // Scrum.md.
        assertEquals(
            NotesWindowSummary(created = 2, refreshed = 1),
            run(listOf(call.copy(eventTitle = "Meeting"), standup.copy(eventTitle = "Scrum"))),
        )
        val folder = file("Events/Call/2026-12-16 -- Wednesday")
        assertEquals(listOf("Meeting.md"), folder.list()!!.toList())
        assertTrue(folder.resolve("Meeting.md").readText().endsWith("---\nNotes\n"))
        assertEquals(listOf("Scrum.md"), file("Events/Daily sync/2026-12-16 -- Wednesday").list()!!.toList())
        // The carried note is the user's: it is kept when it leaves the window.
        val later = run(listOf(call.copy(eventTitle = "Meeting")), on = LocalDate(2027, 1, 10))
        assertEquals(NotesWindowSummary(deleted = 2), later)
        assertTrue(folder.resolve("Meeting.md").isFile)
    }

    @Test
    fun `only the bare generated shape counts as blank`() {
        // A quoted value with a colon is still blank. Body text, front-matter keys in another
        // order, or CRLF line ends make a note not blank. replaceSection gives null when the text
        // lacks the anchors.
        assertTrue(NotesWindow.isBlankGenerated("---\nevent_id: a\nstart: \"x: y\"\n---\n"))
        assertFalse(NotesWindow.isBlankGenerated("---\nevent_id: a\n---\nText\n"))
        assertFalse(NotesWindow.isBlankGenerated("---\nstart: 2026-12-16\nevent_id: a\n---\n"))
        assertFalse(NotesWindow.isBlankGenerated("---\r\nevent_id: a\r\n---\r\n"))
        assertNull(NotesWindow.replaceSection("no anchors", "$START\n$END"))
    }
}
