/*
 * Tests notes that link to files outside the notes folder. A link appears as a note at an event or
 * occurrence path, survives new store instances, writes through to the outside file and reports
 * when that file has gone. Dropping a link removes it from listings without touching the outside
 * file.
 */
package com.ralrazo.notes

import java.io.File
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LinkedNotesTest {
    @TempDir
    lateinit var dir: File

    private val trip = NotesEvent("e1", "Trip")
    private val occurrence = OccurrenceFolder(LocalDate(2026, 12, 16))
    private fun store() = EventNotesStore(DesktopNotesLocation(dir.resolve("notes")))
    private fun outside(name: String, text: String) = dir.resolve(name).also { it.writeText(text) }

    @Test
    fun `J6 linked external files`() {
        val plan = outside("Plan.txt", "plan")
        val minutes = outside("Minutes.md", "minutes")
        val store = store()
        assertTrue(store.canLinkFiles)
        // The link takes the file's base name with .md, so Plan.txt appears as Plan.md.
        assertEquals("Plan.md", store.linkFile(trip, null, plan.path)?.path)
        val linked = store.linkFile(trip, occurrence, minutes.path)!!
        assertEquals("${occurrence.folderName}/Minutes.md", linked.path)
        assertEquals(LinkInfo(minutes.path, reachable = true, writable = true), linked.link)

        // A fresh store still sees both links, so they are read back from disk.
        val again = store()
        assertEquals(listOf("plan"), again.listWholeEventNotes(trip).map { it.rawMarkdown })
        assertEquals(listOf("minutes"), again.listOccurrenceNotes(trip, occurrence, null).map { it.rawMarkdown })
        assertEquals(setOf("Plan.md", linked.path), again.notesOf(trip).keys)
        assertEquals(plan.path, again.addressOf(trip, "Plan.md"))

        again.writeAt(trip, "Plan.md", "changed")
        assertEquals("changed", plan.readText())
        // Writing a linked note changes the outside file and makes nothing in the event's folder.
        assertFalse(dir.resolve("notes/Events/Trip/Plan.md").exists())

        minutes.delete()
        // Once the file is deleted, the link stays listed but reports as neither reachable nor
        // writable.
        assertTrue(again.isUnreachableLink(trip, linked.path))
        assertFalse(again.isUnreachableLink(trip, "Plan.md"))
        assertEquals(LinkInfo(minutes.path, false, false), again.listOccurrenceNotes(trip, occurrence, null).single().link)

        again.deleteNote(trip, "Plan.md")
        again.removeAt(trip, linked.path)
        assertEquals(emptyList<NoteFile>(), store().listWholeEventNotes(trip))
        assertEquals(emptyList<NoteFile>(), store().listOccurrenceNotes(trip, occurrence, null))
        // Deleting or removing the link leaves the outside file in place.
        assertTrue(plan.isFile)
    }

    @Test
    fun `a link takes a free name and needs an event id and a file`() {
        val store = store()
        store.createSingleNote(trip, null, null, "Plan", "in the vault")
        // Names collide with vault notes and earlier links whatever the outside extension, so .md
        // and .markdown files both get numbered .md names.
        assertEquals("Plan (2).md", store.linkFile(trip, null, outside("Plan.md", "a").path)?.path)
        assertEquals("Plan (3).md", store.linkFile(trip, null, outside("Plan.markdown", "b").path)?.path)
        // An event without an id and a missing file both give null.
        assertNull(store.linkFile(NotesEvent(null, "Trip"), null, outside("Other.md", "c").path))
        assertNull(store.linkFile(trip, null, dir.resolve("missing.md").path))
        // The link is the note at its path: deleting it leaves the vault's own note alone.
        store.deleteNote(trip, "Plan (2).md")
        assertEquals(listOf("Plan.md", "Plan (3).md"), store.listWholeEventNotes(trip).map { it.path })
    }
}
