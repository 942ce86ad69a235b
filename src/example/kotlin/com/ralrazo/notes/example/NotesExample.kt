/*
 * Demonstrates the notes store on a folder named by the first command-line argument: it prints the
 * event's folder name, writes a description and one whole-event note, then reads the description
 * back and prints every whole-event note with its path.
 */
package com.ralrazo.notes.example

import com.ralrazo.notes.DesktopNotesLocation
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NotesEvent
import java.io.File

/** Keeps an event's notes in the folder named on the command line and prints them. */
fun main(args: Array<String>) {
    // With no argument, error() throws before any store is made.
    val folder = File(args.firstOrNull() ?: error("Usage: NotesExample <notes folder>"))
    val store = EventNotesStore(DesktopNotesLocation(folder))
    val event = NotesEvent(id = "team-offsite", title = "Team offsite")

    println("Event folder: ${store.ensuredFolderName(event)}")
    store.writeDescription(event, "Two days of planning.\n")
    store.createSingleNote(event, null, null, "Agenda", "- goals\n- budget\n")

    println("Description: ${store.readDescription(event).trim()}")
    for (note in store.listWholeEventNotes(event)) {
        println("${note.path}:\n${note.rawMarkdown.trimEnd()}")
    }
}
