package com.ralrazo.notes

/**
 * The generated notes: a map from a relative path to its text. See [GeneratedNote].
 *
 * Implementations may commit writes right away, or hold them until [flush] is called.
 */
interface GeneratedNotes {

    /** The text stored at a path, or null when there is none. */
    fun text(path: String): String?

    /** Record note text at a path. A null text removes it. */
    fun set(path: String, text: String?)

    /** Paths of generated notes. */
    fun paths(): Set<String>

    /**
     * Commit any writes made since this method was last called. Does nothing by default.
     */
    fun flush() {}
}
