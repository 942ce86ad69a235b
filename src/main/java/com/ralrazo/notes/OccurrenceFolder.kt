/*
 * Holds an occurrence's date span and variant; folderName is recomputed by VaultLayout on every
 * access.
 */
package com.ralrazo.notes

import kotlinx.datetime.LocalDate

data class OccurrenceFolder(
    val start: LocalDate,
    val end: LocalDate = start,
    val variantName: String? = null,
) {
    val folderName: String get() = VaultLayout.occurrenceFolder(start, end, variantName)
}
