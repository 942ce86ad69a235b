package com.ralrazo.notes

/**
 * The user's notes directory: a tree of markdown files.
 */
interface NotesLocation {
    /** The daily-notes folder, created when [create] is set. Null by default. */
    fun daily(create: Boolean): NotesFolder? = null

    /** The events folder, created when [create] is set; null when unavailable. */
    fun events(create: Boolean): NotesFolder?

    /** True when a note here can be opened outside the app. False by default. */
    val isOpenableElsewhere: Boolean get() = false

    /**
     * Human label for the root. Used in the settings row.
     */
    fun displayName(): String

    /**
     * Point to a new root given as a string; null clears it.
     */
    fun setRoot(uri: String?)

    /**
     * True when the private (per-app) root holds notes.
     */
    fun hasPrivateNotes(): Boolean

    /**
     * Copy the private notes into the chosen root.
     */
    fun copyPrivateNotesToRoot()

    /** The linked note files of this location, or null when it has none. */
    val linkedNotes: LinkedNoteFiles? get() = null

    /** A key identifying this location; empty by default. */
    fun key(): String = ""

}
