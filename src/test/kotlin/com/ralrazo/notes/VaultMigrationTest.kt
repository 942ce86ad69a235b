/*
 * Tests moving notes from old bucket folders under Events (Past, Future, Today, some with year and
 * month levels) into the flat Events/event/occurrence layout. This is done through
 * EventNotesStore.migrateIfNeeded and VaultMigration directly. put writes a file under Events,
 * creating parent folders first.
 */
package com.ralrazo.notes

import com.ralrazo.models.EventKind
import com.ralrazo.models.EventSeries
import java.io.File
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class VaultMigrationTest {
    @TempDir
    lateinit var dir: File

    private fun put(path: String, text: String) =
        dir.resolve("Events/$path").also { it.parentFile.mkdirs() }.writeText(text)
    private fun read(path: String) = dir.resolve("Events/$path").readText()

    @Test
    fun `J8 move old bucket folders to the flat layout`() {
        // Three old shapes: a flat event in a bucket, year and month above the event, and year and
        // month inside it.
        put("Past/Trip/2026-05-01 -- Friday/Note.md", "flat")
        put("Future/2027/05 - May/Fair/2027-05-01 -- Saturday/Stand.md", "stand")
        put("Future/Fair/2027/06 - June/2027-06-05 -- Saturday -- Hall B/Plan.md", "plan")
        // The series spans 1 to 3 May, so a single-day folder for 1 May becomes the range
        // 2027-05-01 -- 2027-05-03. The June folder gets a range of the same length, 5 to 7 June,
        // and keeps its Hall B suffix.
        val fair = EventSeries("f", "Fair", LocalDate(2027, 5, 1), LocalDate(2027, 5, 3), EventKind.DATE_SPAN)
        val store = EventNotesStore(DesktopNotesLocation(dir))

        assertTrue(store.migrateIfNeeded(listOf(fair)))
        assertEquals(listOf("Fair", "Trip"), dir.resolve("Events").list()!!.sorted())
        assertEquals("flat", read("Trip/2026-05-01 -- Friday/Note.md"))
        assertEquals("stand", read("Fair/2027-05-01 -- 2027-05-03/Stand.md"))
        assertEquals("plan", read("Fair/2027-06-05 -- 2027-06-07 -- Hall B/Plan.md"))
        assertEquals(listOf("Stand.md"), store.listOccurrenceNotes(NotesEvent("f", "Fair"),
            fair.occurrenceFolder(LocalDate(2027, 5, 1)), null).map { it.filename })
        assertFalse(VaultMigration(FileNotesFolder(dir.resolve("Events"))).isNeeded())
    }

    @Test
    fun `a clash keeps both notes and a note that cannot arrive leaves its event behind`() {
        put("Past/Trip/Note.md", "past")
        put("Future/Trip/Note.md", "future")
        put("Past/Blocked/Note.md", "blocked")
        // A file named Blocked sits where the event folder would go, so Blocked's note can't
        // arrive and stays in Past.
        put("Blocked", "a file where the event folder would go")
        put("Today/Party/Note.md", "party")
        // ID_FILE makes Today an event folder in its own right, so Party inside it is not moved.
        put("Today/${EventNotesStore.ID_FILE}", "event_id: today\n")
        val migration = VaultMigration(FileNotesFolder(dir.resolve("Events")))

        assertTrue(migration.isNeeded())
        // Both Trip notes arrive, one under a conflict name. Blocked is left behind.
        assertEquals(VaultMigrationSummary(eventFolders = 2, notes = 2, keptBoth = 1, leftBehind = 1), migration.run())
        assertEquals(setOf("past", "future"), setOf(read("Trip/Note.md"), read("Trip/Note (conflict).md")))
        assertEquals("blocked", read("Past/Blocked/Note.md"))
        // An event folder named like a bucket is an event, not a bucket.
        assertEquals("party", read("Today/Party/Note.md"))
        assertFalse(dir.resolve("Events/Future").exists())
        // Future emptied and went away, but Past still holds Blocked, so the migration is still
        // needed.
        assertTrue(migration.isNeeded())
    }
}
