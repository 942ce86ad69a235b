/*
 * Each call reads and decodes the links document afresh, and each change reads it, edits the list
 * and writes the whole list back. Nothing is held in memory between calls, so two instances over
 * the same folder see each other's saved changes.
 */
package com.ralrazo.notes

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The links from events to files on this machine, kept as a JSON list of [NoteLink] in a document
 * of the notes folder that [folder] gives at each call. A link's address is the file's path.
 */
class FolderLinkedNoteFiles(private val folder: () -> NotesFolder) : LinkedNoteFiles {

    override fun links(eventId: String): List<NoteLink> = read().filter { it.eventId == eventId }

    override fun add(link: NoteLink) {
        val list = read()
        // Dropping any link with the same event and path first makes add idempotent: re-adding
        // replaces the entry and moves it to the end instead of duplicating it.
        list.removeAll { it.eventId == link.eventId && it.path == link.path }
        list += link
        save(list)
    }

    override fun remove(eventId: String, path: String) {
        val list = read()
        // removeAll returns false when nothing matched, so the document is rewritten only when a
        // link was actually dropped.
        if (list.removeAll { it.eventId == eventId && it.path == path }) save(list)
    }

    /**
     * A missing path or a directory gives null rather than a document.
     */
    override fun open(address: String): NotesDocument? =
        File(address).takeIf { it.isFile }?.let(::FileNotesDocument)

    override fun canWrite(address: String): Boolean = File(address).let { it.isFile && it.canWrite() }

    override fun nameOf(address: String): String? = File(address).takeIf { it.isFile }?.name

    // Every change is written at once; when the document can't be made, the change is lost.
    private fun save(list: List<NoteLink>) {
        folder().makeDocument(NAME)?.write(Json.encodeToString(SERIALIZER, list))
    }

    private fun read(): MutableList<NoteLink> {
        // A missing document means no links yet; the result is a mutable list so add and remove
        // can edit it before saving.
        val text = folder().document(NAME)?.read() ?: return mutableListOf()
        // A document that fails to parse is read as holding no links.
        return runCatching { Json.decodeFromString(SERIALIZER, text).toMutableList() }.getOrElse { mutableListOf() }
    }

    private companion object {
        const val NAME = "linked-notes.json"
        val SERIALIZER = ListSerializer(NoteLink.serializer())
    }
}
