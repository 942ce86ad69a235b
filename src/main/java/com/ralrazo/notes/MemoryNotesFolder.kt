/*
 * Builds a folder tree in memory where each child folder and document gets the same clock and
 * onChange callback as the folder that made it; creating a document, writing one and deleting each
 * invoke that callback.
 */
package com.ralrazo.notes

/**
 * An in-memory tree of folders and documents.
 */
class MemoryNotesFolder(
    override val name: String,
    private val clock: () -> Long = { 0L },
    private val parent: MemoryNotesFolder? = null,
    private val onChange: () -> Unit = {},
) : NotesFolder {
    private val childFolders = LinkedHashMap<String, MemoryNotesFolder>()
    private val childDocuments = LinkedHashMap<String, MemoryNotesDocument>()

    // Sorted by name on each call, so listing order never depends on insertion order.
    override fun folders(): List<NotesFolder> = childFolders.values.sortedBy { it.name }
    override fun documents(): List<NotesDocument> = childDocuments.values.sortedBy { it.name }
    override fun folder(name: String): NotesFolder? = childFolders[name]
    override fun document(name: String): NotesDocument? = childDocuments[name]

    override fun makeFolder(name: String): NotesFolder = childFolders.getOrPut(name) {
        MemoryNotesFolder(name, clock, this, onChange)
    }

    // An existing document with this name is returned unchanged, and only a new one reports a
    // change.
    override fun makeDocument(name: String): NotesDocument = childDocuments[name]
        ?: MemoryNotesDocument(name, clock, this, onChange).also {
            childDocuments[name] = it
            onChange()
        }

    override fun delete() {
        // A root has no parent, so deleting it removes nothing but still reports a change.
        parent?.let { it.childFolders.remove(name) }
        onChange()
    }

    /** Forget a deleted document and report the change. */
    internal fun forget(document: MemoryNotesDocument) {
        childDocuments.remove(document.name)
        onChange()
    }
}
