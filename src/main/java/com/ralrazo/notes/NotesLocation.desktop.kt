/*
 * Supplies the desktop notes location, built from an optional File context.
 */
package com.ralrazo.notes

import java.io.File

/**
 * Any context that is not a File is passed on as null.
 */
fun platformNotesLocation(context: Any?): NotesLocation =
    DesktopNotesLocation(context as? File)

internal fun appSupportNotes(): File =
    File(System.getProperty("user.home"), "Library/Application Support/Calendite/Notes")
