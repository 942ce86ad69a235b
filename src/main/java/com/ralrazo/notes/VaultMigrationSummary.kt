/*
 * Immutable record of four integer counts, each zero unless set; data-class equality compares all
 * four.
 */
package com.ralrazo.notes

data class VaultMigrationSummary(
    val eventFolders: Int = 0,
    val notes: Int = 0,
    val keptBoth: Int = 0,
    val leftBehind: Int = 0,
)
