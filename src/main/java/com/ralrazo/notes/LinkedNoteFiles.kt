package com.ralrazo.notes

/**
 * The links from events to note files, addressed by their [NoteLink.address].
 */
interface LinkedNoteFiles {

    /** Every link belonging to the given event. */
    fun links(eventId: String): List<NoteLink>

    /** Link a note to an event. */
    fun add(link: NoteLink)

    /** Sever one link. */
    fun remove(eventId: String, path: String)

    /** Open the document a link address names, or null when it cannot be opened. */
    fun open(address: String): NotesDocument?

    /** Whether the file at an address can be written to. */
    fun canWrite(address: String): Boolean

    /** The name of the file at an address, or null. */
    fun nameOf(address: String): String?
}
