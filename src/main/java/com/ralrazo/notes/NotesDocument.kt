package com.ralrazo.notes

/**
 * One notes document — a markdown file. Content is read and written whole.
 */
interface NotesDocument {
    /**
     * documentsBelow appends this directly to its parent's path prefix.
     */
    val name: String

    /** Last-modified time (epoch millis). */
    val modifiedAtEpochMillis: Long

    fun read(): String
    fun write(text: String)
    fun delete()

    /** Address of this document outside the app, when it has one. Null by default. */
    val address: String? get() = null
}
