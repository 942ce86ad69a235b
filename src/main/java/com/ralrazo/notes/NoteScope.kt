/*
 * Enumerates the three scopes a note file can belong to.
 */
package com.ralrazo.notes

enum class NoteScope { DESCRIPTION, EVENT, OCCURRENCE }
