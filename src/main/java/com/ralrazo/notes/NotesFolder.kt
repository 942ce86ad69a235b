package com.ralrazo.notes

/**
 * One folder in the notes tree.
 */
interface NotesFolder {
    /**
     * documentsBelow joins this name with '/' to build relative paths, so a name containing '/'
     * would add a segment there.
     */
    val name: String

    /** Direct child folder with this name, or null. Never creates. */
    fun folder(name: String): NotesFolder?
    /** Direct child document with this name, or null. Never creates. */
    fun document(name: String): NotesDocument?
    /** Direct child folders. Order is the backend's; callers sort if they care. */
    fun folders(): List<NotesFolder>
    /** Direct child documents. */
    fun documents(): List<NotesDocument>

    /**
     * Create a direct child folder, or return the existing one with that
     * name. Null when the backend refuses.
     */
    fun makeFolder(name: String): NotesFolder?
    /** Create an empty child document with this name; null on refusal. */
    fun makeDocument(name: String): NotesDocument?

    /** Remove this folder and everything in it. */
    fun delete()
}
