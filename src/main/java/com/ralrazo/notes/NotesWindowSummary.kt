/*
 * Counts of documents created, refreshed, deleted or kept by one run.
 */
package com.ralrazo.notes

data class NotesWindowSummary(
    val created: Int = 0,
    val refreshed: Int = 0,
    val deleted: Int = 0,
    val keptAsUsed: Int = 0,
)
