/*
 * Tests the non-file note back ends and the change feed. PersistedNotesTree keeps a whole folder
 * tree and its ledgers in one NotesBlob. SealedNotesFolder encrypts document bodies over a plain
 * folder. The file also covers moveDocuments and NotesWatch, which announces note activity. Blob
 * is an in-memory NotesBlob that counts writes, so tests can tell when the tree saves and when
 * loading leaves the blob alone.
 */
package com.ralrazo.notes

import java.io.File
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.layeredencryption.CryptoProvider

class NotesTreeTest {
    @TempDir
    lateinit var dir: File

    private val trip = NotesEvent("e1", "Trip")

    /**
     * A null text is a blob never written. Every write replaces the whole text and raises the
     * count.
     */
    private class Blob(var text: String? = null) : NotesBlob {
        var writes = 0
        override fun read() = text
        override fun write(text: String) {
            this.text = text
            writes++
        }
    }

    @Test
    fun `J12 a notes tree kept in one blob`() {
        val blob = Blob()
        var now = 1_000L
        // The clock lambda reads now at each stamp. So Agenda, created at 1_000, still reports
        // 1_000 after the reload, although now has moved to 2_000.
        val tree = PersistedNotesTree(blob) { now }
        val store = EventNotesStore(tree.location("On this device"))
        assertEquals("On this device", store.storageDisplayName)
        assertFalse(store.currentRootHasNotes())
        store.createSingleNote(trip, null, null, "Agenda", "pack")
        now = 2_000L
        // The ledger lives in the tree's ledgers, so flushing it saves into the same blob, and the
        // reload sees both the note and the fingerprint.
        FolderNoteLedger({ tree.ledgers }, "room.json").apply { setFingerprint("r1", "f") }.flush()
        val saved = blob.writes

        // Loading writes nothing back, as the unchanged write count shows.
        val reloaded = PersistedNotesTree(blob)
        assertEquals(saved, blob.writes)
        val again = EventNotesStore(reloaded.location("On this device"))
        assertEquals("pack", again.readNote(trip, "Agenda.md"))
        assertEquals(1_000L, again.listWholeEventNotes(trip).single().modifiedAtEpochMillis)
        assertEquals("f", FolderNoteLedger({ reloaded.ledgers }, "room.json").get("r1"))
        again.deleteNote(trip, "Agenda.md")
        // A third tree over the same blob no longer has Agenda, so deleteNote saved its change.
        assertNull(EventNotesStore(PersistedNotesTree(blob).location("x")).readAt(trip, "Agenda.md"))
    }

    @Test
    fun `a blob that cannot be read leaves the tree empty`() {
        val blob = Blob("not json")
        // Unparseable text gives an empty tree without rewriting the blob. The first change saves,
        // and the saved form starts with a JSON array bracket.
        val tree = PersistedNotesTree(blob)
        assertEquals(emptyList<NotesFolder>(), tree.events.folders())
        assertEquals(0, blob.writes)
        tree.events.makeDocument("a.md")
        assertTrue(blob.text!!.startsWith("["))
    }

    @Test
    fun `J13 notes sealed at rest`() {
        val key = ByteArray(32) { it.toByte() }
        val plain = FileNotesFolder(dir)
        val sealed = SealedNotesFolder(plain, key, CryptoProvider())
        sealed.makeFolder("Trip")!!.makeDocument("Plan.md")!!.write("secret plan")
        sealed.makeDocument("Empty.md")

        // The file on disk does not contain the plain text, yet a new SealedNotesFolder with the
        // same key reads it back. An empty document reads as an empty string.
        val body = dir.resolve("Trip/Plan.md").readText()
        assertFalse(body.contains("secret"))
        assertEquals("secret plan", SealedNotesFolder(plain, key, CryptoProvider()).folder("Trip")!!.document("Plan.md")!!.read())
        assertEquals("", sealed.document("Empty.md")!!.read())
        // Sealing the same text again gives a different file.
        sealed.folder("Trip")!!.document("Plan.md")!!.write("secret plan")
        assertNotEquals(body, dir.resolve("Trip/Plan.md").readText())

        // A different key fails the GCM tag check. So does the same sealed body copied under
        // another name, which means a body opens only where it was written.
        val other = SealedNotesFolder(plain, ByteArray(32), CryptoProvider())
        assertThrows(AEADBadTagException::class.java) { other.folder("Trip")!!.document("Plan.md")!!.read() }
        dir.resolve("Trip/Moved.md").writeText(dir.resolve("Trip/Plan.md").readText())
        assertThrows(AEADBadTagException::class.java) { sealed.folder("Trip")!!.document("Moved.md")!!.read() }
    }

    @Test
    fun `moving documents never overwrites and keeps what could not move`() {
        val from = MemoryNotesFolder("from")
        val into = MemoryNotesFolder("into")
        from.makeDocument("a.md").write("a")
        from.makeDocument("b.md").write("new b")
        from.makeDocument("c.txt").write("c")
        into.makeDocument("b.md").write("old b")
        // a.md moves, the b.md already in into keeps its old text, and c.txt, which the filter
        // rejects, stays in from.
        moveDocuments(from, into) { it.endsWith(".md") }
        assertEquals(listOf("c.txt"), from.documents().map { it.name })
        assertEquals(listOf("a", "old b"), into.documents().map { it.read() })

        // Delegates everything to a memory folder except makeDocument, which refuses. Nothing can
        // move, so into keeps both documents.
        val refusing = object : NotesFolder by MemoryNotesFolder("refusing") {
            override fun makeDocument(name: String): NotesDocument? = null
        }
        moveDocuments(into, refusing) { true }
        assertEquals(2, into.documents().size)
    }

    @Test
    fun `J14 hearing of note activity`() = runBlocking {
        // async starts collecting, and yield lets it subscribe before any activity. take(3) then
        // gets the write, the opened Call and the delete. The description for an event without a
        // folder and the create with announce = false send nothing.
        val heard = async { NotesWatch.checks.take(3).toList() }
        yield()
        val store = EventNotesStore(DesktopNotesLocation(dir))
        store.writeNote(trip, "Plan.md", "x")
        NotesWatch.opened(NotesEvent("e2", "Call"))
        store.writeDescription(NotesEvent("e3", "Nowhere"), "no folder, not announced")
        store.createSingleNote(trip, null, null, "Quiet", "x", announce = false)
        store.deleteNote(trip, "Plan.md")
        assertEquals(listOf("Trip", "Call", "Trip"), heard.await().map { it.title })

        // filesChanged raises the revision counter by exactly one.
        val before = NotesWatch.revision.value
        NotesWatch.filesChanged()
        assertEquals(before + 1, NotesWatch.revision.first())
    }
}
