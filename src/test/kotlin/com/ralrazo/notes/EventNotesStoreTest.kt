/*
 * Exercises EventNotesStore on a temporary folder, with the store's date fixed so occurrence
 * folder names are predictable. It covers the event folder and its description, creating and
 * listing notes at event, template and occurrence level, and path-based reads and writes. It also
 * checks how a folder is found by its id file, renamed with the title, used by id-less events and
 * merged when two folders claim one id.
 */
package com.ralrazo.notes

import com.ralrazo.models.EventKind
import com.ralrazo.models.EventSeries
import java.io.File
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EventNotesStoreTest {
    @TempDir
    lateinit var dir: File

    private val day = LocalDate(2026, 12, 16)
    private val trip = NotesEvent("e1", "Trip")
    /**
     * lazy delays making the store until a test runs, after JUnit has injected the TempDir into
     * dir.
     */
    private val store by lazy { EventNotesStore(DesktopNotesLocation(dir), today = { day }) }
    /**
     * Event folders sit under Events in the location's folder.
     */
    private fun file(path: String) = dir.resolve("Events/$path")
    private val ID = EventNotesStore.ID_FILE

    @Test
    fun `J1 event folder and description`() {
        // The first call creates the folder together with its Description.md.
        assertEquals("Trip", store.ensuredFolderName(trip))
        assertTrue(file("Trip/Description.md").isFile)
        assertTrue(store.writeDescription(trip, "Pack light"))
        // Ensuring an existing folder leaves the written description in place.
        store.ensureFolder(trip)
        assertEquals("Pack light", store.readDescription(trip))

        // For an event with no folder, writing the description fails with NoDescriptionDocument,
        // and reading it gives an empty string.
        val missing = store.writeDescriptionResult(NotesEvent("e2", "Nowhere"), "text")
        assertTrue(missing.exceptionOrNull() is NoDescriptionDocument)
        assertEquals("", store.readDescription(NotesEvent("e2", "Nowhere")))
    }

    @Test
    fun `J2 create notes`() {
        val occurrence = OccurrenceFolder(day)
        assertEquals("Agenda.md", store.createSingleNote(trip, null, null, "Agenda", "a").path)
        // A second note with the same title gets the suffix (2) rather than replacing the first.
        assertEquals("Agenda (2).md", store.createSingleNote(trip, null, null, "Agenda", "b").path)
        val inner = store.createSingleNote(trip, occurrence, "Dinner: late", "Menu", "soup")
        // The occurrence folder is named by date and weekday, and the colon in the subfolder title
        // becomes an underscore.
        assertEquals("2026-12-16 -- Wednesday/Dinner_ late/Menu.md", inner.path)
        assertEquals(NoteScope.OCCURRENCE, inner.scope)
        val master = store.createRepeatingMaster(trip, "Checklist", "- passport")
        assertEquals(".templates/Checklist.md", master.path)
        assertTrue(master.isRepeatingMaster)

        assertEquals("seed", store.seedNoteIntoOccurrence(trip, "Log", "seed", occurrence)?.rawMarkdown)
        // Seeding is one-shot: once the note exists, a second seed gives null and the first text
        // stays.
        assertNull(store.seedNoteIntoOccurrence(trip, "Log", "again", occurrence))
        assertEquals("seed", file("Trip/2026-12-16 -- Wednesday/Log.md").readText())
    }

    @Test
    fun `J3 list notes`() {
        val today = OccurrenceFolder(day)
        val past = OccurrenceFolder(LocalDate(2026, 12, 1))
        store.createSingleNote(trip, null, null, "Agenda", "a")
        store.createRepeatingMaster(trip, "Checklist", "c")
        store.createSingleNote(trip, today, null, "Log", "l")
        store.createSingleNote(trip, today, "Dinner", "Menu", "m")
        store.createSingleNote(trip, past, null, "Old", "o")
        // This front-matter file in today's folder stays out of the occurrence listing below,
        // which returns only Log.md.
        store.writeAt(trip, "${today.folderName}/Generated.md", "---\nevent_id: e1\nstart: 2026-12-16\n---\n")

        assertEquals(listOf("Agenda.md"), store.listWholeEventNotes(trip).map { it.path })
        // listEventNotes returns only the templates, while listWholeEventNotes returns root notes
        // without them.
        assertEquals(listOf(".templates/Checklist.md"), store.listEventNotes(trip).map { it.path })
        assertEquals(listOf("Checklist.md"), store.listRepeatingMasters(trip).map { it.filename })
        assertEquals(listOf("${today.folderName}/Log.md"), store.listOccurrenceNotes(trip, today, null).map { it.path })
        assertEquals(listOf("m"), store.listOccurrenceNotes(trip, today, "Dinner").map { it.rawMarkdown })
        // Only today's occurrence counts as forward; the 1 December folder lies before the fixed
        // day.
        assertEquals(listOf(today), store.listForwardOccurrences(trip))

        val span = EventSeries("s1", "Fair", LocalDate(2026, 5, 1), LocalDate(2026, 5, 3), EventKind.DATE_SPAN)
        val folder = span.occurrenceFolder(LocalDate(2027, 5, 1), "Hall B")
        // Repeated a year later, the span keeps its two-day difference (1 to 3 May) and puts the
        // label after the dates; occurrenceOf parses the name back into an equal folder.
        assertEquals("2027-05-01 -- 2027-05-03 -- Hall B", folder.folderName)
        assertEquals(folder, VaultLayout.occurrenceOf(folder.folderName))
        assertEquals("2026-12-16 -- Wednesday", EventSeries("x", "Call", day).occurrenceFolder(day).folderName)
    }

    @Test
    fun `occurrence folder names that are not occurrences give null`() {
        // A label after the weekday is parsed, while an invalid month and a non-date name both
        // give null.
        assertEquals(OccurrenceFolder(day, day, "Late"), VaultLayout.occurrenceOf("2026-12-16 -- Wednesday -- Late"))
        assertNull(VaultLayout.occurrenceOf("2026-13-01 -- Monday"))
        assertNull(VaultLayout.occurrenceOf(".templates"))
    }

    @Test
    fun `J4 read, write, delete a note by path`() {
        store.writeNote(trip, "2026-12-16 -- Wednesday/Plan.md", "plan")
        store.createRepeatingMaster(trip, "Plan", "master")
        assertEquals("plan", store.readNote(trip, "2026-12-16 -- Wednesday/Plan.md"))
        assertEquals("master", store.readNote(trip, "Plan.md"))
        // writeNote and readNote on a root name reach the template when one exists, so readAt on
        // the literal root path finds nothing, and no root file is made.
        assertNull(store.readAt(trip, "Plan.md"))
        store.writeNote(trip, "Plan.md", "master 2")
        assertEquals("master 2", store.readNote(trip, "Plan.md"))
        assertFalse(file("Trip/Plan.md").exists())

        store.writeAt(trip, "Root.md", "root")
        store.writeAt(trip, "Plan.md", "root plan")
        // writeAt and readAt use the literal path, so a root Plan.md can sit beside the template
        // of the same name.
        assertEquals("root plan", store.readAt(trip, "Plan.md"))
        assertEquals("master 2", store.readNote(trip, "Plan.md"))
        store.removeAt(trip, "Plan.md")
        assertEquals(
            mapOf("Root.md" to "root", ".templates/Plan.md" to "master 2",
                "2026-12-16 -- Wednesday/Plan.md" to "plan"),
            store.notesOf(trip),
        )
        assertEquals(file("Trip/Root.md").absolutePath, store.addressOf(trip, "Root.md"))
        store.removeAt(trip, "Root.md")
        // deleteNote on Plan.md removes the template and leaves only the occurrence note.
        store.deleteNote(trip, "Plan.md")
        assertEquals(setOf("2026-12-16 -- Wednesday/Plan.md"), store.notesOf(trip).keys)
    }

    @Test
    fun `J5 an event's folder follows the event`() {
        store.createSingleNote(trip, null, null, "Agenda", "a")
        // The id file holds the event id on one line.
        assertEquals("event_id: e1\n", file("Trip/$ID").readText())

        val renamed = NotesEvent("e1", "Voyage")
        // Reading through the same id with a new title moves the folder to the new title.
        assertEquals("a", store.readNote(renamed, "Agenda.md"))
        assertFalse(file("Trip").exists())
        assertTrue(file("Voyage/Agenda.md").isFile)
        // A new store finds the folder by its id file alone.
        assertEquals("a", EventNotesStore(DesktopNotesLocation(dir)).readNote(renamed, "Agenda.md"))
    }

    @Test
    fun `an event without an id uses the unclaimed folder of its title`() {
        file("Trip").mkdirs()
        file("Trip/$ID").writeText("event_id: other\n")
        file("Trip (2)").mkdirs()
        file("Trip (2)/Note.md").writeText("mine")
        // An id-less event uses Trip (2), the first title folder not claimed by another id.
        assertEquals("mine", store.readNote(NotesEvent(null, "Trip"), "Note.md"))
        // An event with an id adopts that folder; the next one gets the first free name.
        assertEquals("Trip (2)", store.ensuredFolderName(trip))
        assertEquals("Trip (3)", store.ensuredFolderName(NotesEvent("e2", "Trip")))
    }

    @Test
    fun `two folders claiming one id are merged into one`() {
        val disk = DesktopNotesLocation(dir)
        // The other claim arrives between the look-up and the making of the folder, as from
        // another device: this location sees no events folder until it is asked to make one.
        val late = object : NotesLocation by disk {
            // Look-ups see no events folder, so the store finds the existing Trip only when it
            // asks to create one.
            override fun events(create: Boolean) = if (create) disk.events(true) else null
        }
        file("Trip").mkdirs()
        file("Trip/$ID").writeText("event_id: e1\n")
        file("Trip/Description.md").writeText("theirs")
        file("Trip/Old.md").writeText("")
        file("Trip/2026-12-16 -- Wednesday/Log.md").also { it.parentFile.mkdirs() }.writeText("log")
        EventNotesStore(late).writeAt(trip, "Old.md", "ours")

        // Only one folder remains: the existing description and occurrence note survive, and the
        // store's write of Old.md lands in the merged folder.
        assertEquals(listOf("Trip"), dir.resolve("Events").list()!!.toList())
        assertEquals("theirs", file("Trip/Description.md").readText())
        assertEquals("ours", file("Trip/Old.md").readText())
        assertEquals("log", file("Trip/2026-12-16 -- Wednesday/Log.md").readText())
    }
}
