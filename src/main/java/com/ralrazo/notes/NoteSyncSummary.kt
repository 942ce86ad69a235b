package com.ralrazo.notes

/**
 * Aggregate result of writing note files out to the on-disk mirror;
 * [isNoOp] says whether anything is worth mentioning.
 */
data class NoteSyncSummary(
    val written: Int = 0,
    val removed: Int = 0,
    val published: Int = 0,
    val conflicts: Int = 0,
    val merged: Int = 0
) {
    /**
     * A publish-only summary is not a no-op, yet changedFiles stays false for it.
     */
    val isNoOp: Boolean get() =
        written == 0 && removed == 0 && published == 0 && conflicts == 0 && merged == 0

    /** Did any file actually change? Publishing alone does not count. */
    val changedFiles: Boolean get() = written > 0 || removed > 0 || conflicts > 0 || merged > 0
}
