package com.ralrazo.notes

import com.ralrazo.sharing.sync.NoteAddress

/**
 * Which notes are private, kept as a document in the notes folder. One address per line, read
 * once and then held.
 */
class FolderNotePrivacy(private val folder: () -> NotesFolder?) : NotePrivacy {

    /** Read from the file on first use, then held. */
    private var held: MutableSet<String>? = null

    override fun isPrivate(address: NoteAddress) = key(address) in loaded()

    override fun setPrivate(address: NoteAddress, isPrivate: Boolean) {
        val set = loaded()
        // add and remove report whether the set changed; an unchanged set is not rewritten.
        val changed = if (isPrivate) set.add(key(address)) else set.remove(key(address))
        if (!changed) return
        // Every change is written at once; without a folder it is kept in memory only.
        val file = folder()?.makeDocument(NAME) ?: return
        // Sorted so the same set always writes the same file.
        file.write(set.sorted().joinToString("\n"))
    }

    private fun loaded(): MutableSet<String> = held ?: read().also { held = it }

    private fun read(): MutableSet<String> {
        val file = folder() ?: return mutableSetOf()
        val text = file.document(NAME)?.read() ?: return mutableSetOf()
        return text.lines().filter { it.isNotBlank() }.toMutableSet()
    }

    private fun key(address: NoteAddress) = "${address.eventId}:${address.path}"

    private companion object {
        const val NAME = "private-notes.txt"
    }
}
