/*
 * Runs several member devices on one shared SyncState and checks how NoteSync moves notes between
 * them. It covers publishing, applying incoming records, merging concurrent edits, conflict
 * copies, removals, private notes and refused edits. Each Device has its own notes folder, ledger
 * and privacy store but shares the state, so one device's check is seen at once by another's
 * incoming pass. Fingerprints are SHA-256 hex digests.
 */
package com.ralrazo.notes

import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.sync.NoteAddress
import com.ralrazo.sharing.sync.NoteMapping
import com.ralrazo.sharing.sync.SharedCalendar
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.SyncState
import java.io.File
import java.security.MessageDigest
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NoteSyncTest {
    @TempDir
    lateinit var dir: File

    private val state = SyncState()
    private val tripSeries = EventSeries("e1", "Trip", LocalDate(2026, 12, 16), ownerId = "alice")
    private val trip = NotesEvent("e1", "Trip")

    /** One member's device: its own folder, ledger, privacy and engine on the shared state. */
    private inner class Device(val member: String, audience: NoteAudience = OwnDevicesAudience) {
        val location = DesktopNotesLocation(dir.resolve(member))
        val store = EventNotesStore(location)
        val privacy = FolderNotePrivacy { location.events(true) }
        val engine = SyncEngine(state, SharedCalendar("room"), member)
        // The ledger factory's argument names one ledger file per calendar, as the later write to
        // .ledger-room.json relies on.
        val sync = NoteSync(
            store, { FolderNoteLedger({ location.events(true) }, ".ledger-$it.json") }, { listOf(tripSeries) },
            ::sha256, audience, privacy, { member },
        )
        fun read(path: String) = store.readAt(trip, path)
        fun checkAll() = sync.checkAll(engine)
        fun incoming() = sync.applyIncoming(engine)
    }

    @Test
    fun `J9 sync notes between devices`() {
        val a = Device("alice")
        val b = Device("bob")
        a.store.writeNote(trip, "Plan.md", "one\ntwo\nthree\nfour\n")
        assertEquals(NoteSyncSummary(published = 1), a.checkAll())
        assertEquals(NoteSyncSummary(written = 1), b.incoming())
        assertEquals(a.read("Plan.md"), b.read("Plan.md"))

        b.store.writeNote(trip, "Plan.md", "ONE\ntwo\nthree\nfour\n")
        // checkEvent limits a check to one event id, and checkTitle below to one title.
        assertEquals(NoteSyncSummary(published = 1), b.sync.checkEvent(b.engine, "e1"))
        assertEquals(NoteSyncSummary(written = 1), a.incoming())
        assertEquals("ONE\ntwo\nthree\nfour\n", a.read("Plan.md"))

        a.store.writeNote(trip, "Plan.md", "ONE\ntwo\nthree\nFOUR\n")
        b.store.writeNote(trip, "Plan.md", "ONE!\ntwo\nthree\nfour\n")
        a.checkAll()
        // Alice's FOUR and bob's ONE! touch separate lines of the synced body, so bob's check
        // merges and publishes both, and alice then writes the merge.
        assertEquals(NoteSyncSummary(published = 1, merged = 1), b.sync.checkTitle(b.engine, "Trip"))
        assertEquals(NoteSyncSummary(written = 1), a.incoming())
        assertEquals("ONE!\ntwo\nthree\nFOUR\n", a.read("Plan.md"))
        assertEquals(a.read("Plan.md"), b.read("Plan.md"))

        a.store.writeNote(trip, "Plan.md", "ONE!\nalice\nthree\nFOUR\n")
        b.store.writeNote(trip, "Plan.md", "ONE!\nbob\nthree\nFOUR\n")
        a.checkAll()
        assertEquals(NoteSyncSummary(conflicts = 1), b.checkAll())
        assertEquals(NoteSyncSummary(written = 1), a.incoming())
        for (device in listOf(a, b)) {
            assertEquals("ONE!\nalice\nthree\nFOUR\n", device.read("Plan.md"))
            assertEquals("ONE!\nbob\nthree\nFOUR\n", device.read("Plan (conflict).md"))
        }
        // A repeated check finds nothing left to do.
        assertEquals(NoteSyncSummary(), b.checkAll())

        a.store.deleteNote(trip, "Plan (conflict).md")
        assertEquals(NoteSyncSummary(published = 1), a.checkAll())
        // Alice's deletion goes out, counted as published, and bob's incoming pass removes his
        // copy.
        assertEquals(NoteSyncSummary(removed = 1), b.incoming())
        assertNull(b.read("Plan (conflict).md"))
        assertEquals(NoteSyncSummary(), a.incoming())
    }

    @Test
    fun `J10 who gets a note`() {
        // The audience predicate decides per event whether its notes go to other people; here only
        // e1 is shared.
        val shared = PeopleAudience { it.id == "e1" }
        val a = Device("alice", shared)
        val b = Device("bob", shared)
        a.store.writeNote(trip, "Plan.md", "alice's plan")
        a.store.writeNote(trip, "Diary.md", "mine")
        assertEquals(NoteSyncSummary(published = 2), a.checkAll())

        // A note made private is withdrawn and kept on disk.
        a.privacy.setPrivate(NoteAddress("e1", "Diary.md"), true)
        // Only Plan.md goes out now; the Diary record is gone while its file and private flag
        // remain.
        assertEquals(NoteSyncSummary(published = 1), a.checkAll())
        assertNull(state.record(NoteMapping.recordId(NoteAddress("e1", "Diary.md"))))
        assertEquals("mine", a.read("Diary.md"))
        assertTrue(FolderNotePrivacy { a.location.events(false) }.isPrivate(NoteAddress("e1", "Diary.md")))

        // Bob may not edit alice's note: his edit is refused and hers goes out over it.
        b.incoming()
        b.store.writeNote(trip, "Plan.md", "bob's plan")
        assertEquals(NoteSyncSummary(published = 1), b.checkAll())
        // Alice's incoming pass ignores bob's record, since he neither owns nor may edit her
        // series; her next check republishes her body, and bob writes it.
        assertEquals(NoteSyncSummary(), a.incoming())
        assertEquals("alice's plan", a.read("Plan.md"))
        assertEquals(NoteSyncSummary(published = 1), a.checkAll())
        assertEquals(NoteSyncSummary(written = 1), b.incoming())
        assertEquals("alice's plan", b.read("Plan.md"))

        // An event the audience does not share sends nothing.
        val unshared = Device("carol", PeopleAudience { false })
        unshared.store.writeNote(trip, "Carol.md", "x")
        assertEquals(NoteSyncSummary(), unshared.checkAll())
        assertNull(state.record(NoteMapping.recordId(NoteAddress("e1", "Carol.md"))))
    }

    @Test
    fun `a writer the event lets edit is accepted`() {
        // A writer is accepted when listed in editableBy, when it is the owner, when it is the
        // checking member itself or when unknown; bob checked by dave is refused.
        assertTrue(PeopleAudience.mayEdit(tripSeries.copy(editableBy = setOf("bob")), "bob", "alice"))
        assertTrue(PeopleAudience.mayEdit(tripSeries, "alice", "dave"))
        assertTrue(PeopleAudience.mayEdit(tripSeries, "dave", "dave"))
        assertTrue(PeopleAudience.mayEdit(tripSeries, null, "dave"))
        assertFalse(PeopleAudience.mayEdit(tripSeries, "bob", "dave"))
    }

    @Test
    fun `privacy reaches a co-device and is not sent to people`() {
        val a = Device("alice")
        val b = Device("bob")
        a.store.writeNote(trip, "Diary.md", "mine")
        a.privacy.setPrivate(NoteAddress("e1", "Diary.md"), true)
        // With the default OwnDevicesAudience the privacy flag travels with the note, so bob's
        // device marks it private too.
        a.checkAll()
        b.incoming()
        assertTrue(b.privacy.isPrivate(NoteAddress("e1", "Diary.md")))
        assertEquals("mine", b.read("Diary.md"))
    }

    @Test
    fun `an old ledger entry holding the body is read as that body's version`() {
        val a = Device("alice")
        a.store.writeNote(trip, "Plan.md", "one\ntwo\nthree\n")
        a.checkAll()
        val id = NoteMapping.recordId(NoteAddress("e1", "Plan.md"))
        // The ledger is replaced by one mapping the record id straight to the body text, which
        // must still serve as the merge base.
        a.location.events(false)!!.document(".ledger-room.json")!!.write("{\"$id\": \"one\\ntwo\\nthree\\n\"}")
        a.store.writeNote(trip, "Plan.md", "ONE\ntwo\nthree\n")
        val b = Device("bob")
        b.incoming()
        b.store.writeNote(trip, "Plan.md", "one\ntwo\nTHREE\n")
        b.checkAll()
        // With that body as base, alice's ONE and bob's THREE touch separate lines and merge.
        assertEquals(NoteSyncSummary(published = 1, merged = 1), a.checkAll())
        assertEquals("ONE\ntwo\nTHREE\n", a.read("Plan.md"))
    }

    /**
     * Each digest byte becomes two lowercase hex digits.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
