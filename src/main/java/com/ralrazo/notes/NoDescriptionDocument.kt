package com.ralrazo.notes

/** Thrown when an event has no notes folder or description document. */
internal class NoDescriptionDocument(event: NotesEvent) :
    IllegalStateException("No notes folder or description document for \"${event.title}\"")
