/*
 * Tests where EventNotesStore keeps notes and how it moves between locations, then NotesMerge's
 * copying and note detection on FileNotesFolder trees in a temp folder. The first test walks one
 * store through three states. It starts in the app-private root under a redirected home, then
 * switches to a picked folder with copying, then moves to an empty folder. Each step checks the
 * display name, whether the notes can be opened by other apps, and whether the current root holds
 * notes.
 */
package com.ralrazo.notes

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NotesLocationTest {
    @TempDir
    lateinit var dir: File

    private val trip = NotesEvent("e1", "Trip")

    @Test
    fun `J7 where the notes live`() {
        val home = dir.resolve("home")
        val picked = dir.resolve("Picked")
        // user.home is redirected only while appSupportNotes and the store constructor run. The
        // finally block restores it even if the constructor throws, so other tests see the real
        // home.
        val previousHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        val privateRoot = appSupportNotes()
        val store = try { EventNotesStore(null as Any?) } finally { System.setProperty("user.home", previousHome) }

        assertEquals("App private", store.storageDisplayName)
        assertFalse(store.isOpenableElsewhere)
        store.createSingleNote(trip, null, null, "Agenda", "private")
        assertTrue(privateRoot.startsWith(home) && privateRoot.resolve("Events/Trip/Agenda.md").isFile)
        // In the private root, addressOf gives null, in line with isOpenableElsewhere being false.
        assertNull(store.addressOf(trip, "Agenda.md"))
        assertTrue(store.hasPrivateNotes())
        assertEquals("", store.locationKey())

        // copyNotes = true brings the private Agenda note into the picked folder, which is why
        // readNote finds "private" there right after the switch.
        store.switchStorageRoot(picked.path, copyNotes = true)
        assertEquals("Picked", store.storageDisplayName)
        assertTrue(store.isOpenableElsewhere)
        assertTrue(store.currentRootHasNotes())
        assertEquals("private", store.readNote(trip, "Agenda.md"))
        // The private notes are still there, and copying them again adds nothing.
        assertTrue(store.hasPrivateNotes())
        store.copyPrivateNotesToRoot()
        assertEquals(listOf("Agenda.md"), store.listWholeEventNotes(trip).map { it.path })

        // After setStorageRoot the Empty folder holds no notes. A fresh store on the picked folder
        // still finds them, so leaving a root does not take its notes away.
        store.setStorageRoot(dir.resolve("Empty").path)
        assertFalse(store.currentRootHasNotes())
        assertTrue(EventNotesStore(platformNotesLocation(picked)).currentRootHasNotes())
    }

    @Test
    fun `copying notes sets clashes down under conflict names and replaces nothing`() {
        val source = FileNotesFolder(dir.resolve("from"))
        val target = FileNotesFolder(dir.resolve("to"))
        source.makeFolderAt("Trip").makeDocument("Plan.md")!!.write("new")
        source.makeFolderAt("Trip").makeDocument("Same.md")!!.write("same")
        source.makeFolderAt("Trip").makeDocument("id.txt")!!.write("not a note")
        target.makeFolderAt("Trip").makeDocument("Plan.md")!!.write("old")
        target.makeFolderAt("Trip").makeDocument("Plan (conflict).md")!!.write("older")
        target.makeFolderAt("Trip").makeDocument("Same.md")!!.write("changed")
        target.makeFolderAt("Trip").makeDocument("Copy.md")!!.write("same")

        // Plan.md and Plan (conflict).md are both taken, so the new Plan lands as Plan (conflict
        // 2).md. Same.md is skipped because its text "same" already sits in Copy.md, and id.txt is
        // skipped as not markdown. That is one copy, and a second run copies nothing.
        assertEquals(1, NotesMerge.copyInto(source, target))
        val trip = target.folder("Trip")!!
        assertEquals("old", trip.document("Plan.md")!!.read())
        assertEquals("new", trip.document("Plan (conflict 2).md")!!.read())
        // Its text is already there under another name.
        assertNull(trip.document("Same (conflict).md"))
        assertNull(trip.document("id.txt"))
        assertEquals(0, NotesMerge.copyInto(source, target))
    }

    @Test
    fun `only markdown with text outside hidden folders counts as notes`() {
        val root = FileNotesFolder(dir)
        assertFalse(NotesMerge.holdsNotes(null))
        root.makeFolderAt(".templates").makeDocument("Hidden.md")!!.write("x")
        root.makeFolderAt("Trip").makeDocument("Blank.md")!!.write("  ")
        root.makeFolderAt("Trip").makeDocument("notes.txt")!!.write("x")
        // Nothing here counts yet: Hidden.md is under a dot folder, Blank.md is only spaces, and
        // notes.txt is not markdown. A null folder also counts as holding no notes.
        assertFalse(NotesMerge.holdsNotes(root))
        root.makeFolderAt("Trip").makeDocument("Real.md")!!.write("x")
        assertTrue(NotesMerge.holdsNotes(root))
    }

    /**
     * Splits a slash path and hands the parts to the two-argument makeFolderAt, failing the test
     * if any level can't be made.
     */
    private fun NotesFolder.makeFolderAt(path: String) = makeFolderAt(this, path.split('/'))!!
}
