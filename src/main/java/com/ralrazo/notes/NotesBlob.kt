package com.ralrazo.notes

/**
 * The tiniest possible notes backend: one named blob of text.
 */
interface NotesBlob {
    /** The stored text, or `null` when nothing has been saved yet. */
    fun read(): String?
    fun write(text: String)
}
