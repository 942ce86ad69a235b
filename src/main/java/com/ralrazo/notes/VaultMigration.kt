package com.ralrazo.notes

import kotlinx.datetime.LocalDate

/**
 * Moves event folders filed under the old bucket folders (`{bucket}` inside
 * [events], either flat or by year and month) up into [events] directly.
 *
 * If any note of an event fails to arrive in its new place, the old event
 * folder is left where it is and counted as left behind.
 *
 * [spanEnd] gives an event's last day for an occurrence start, so that a
 * single-day occurrence folder can be widened to the event's whole range.
 */
class VaultMigration(
    private val events: NotesFolder,
    private val spanEnd: (eventTitle: String, start: LocalDate) -> LocalDate? = { _, _ -> null },
) {

    /** Whether any bucket folder is left to migrate. */
    fun isNeeded(): Boolean = buckets().isNotEmpty()

    /**
     * Moves every event folder out of every bucket, prunes what is left empty,
     * and sums up what was moved.
     */
    fun run(): VaultMigrationSummary {
        var summary = VaultMigrationSummary()
        for (bucket in buckets()) {
            // All event folders in a bucket are moved before pruning, so pruning sees only what
            // was left behind.
            for (source in eventFoldersIn(bucket)) summary += moveEvent(source)
            pruneEmpty(bucket)
        }
        return summary
    }

    /** Bucket folders still to migrate: those without the event marker, or with year folders inside. */
    private fun buckets(): List<NotesFolder> =
        NotesLayout.BUCKETS.mapNotNull { events.folder(it) }.filter { bucket ->
            bucket.document(".calendite-event") == null || bucket.folders().any { NotesLayout.isYearFolder(it.name) }
        }

    /**
     * The event folders in a bucket: those directly in it, and those filed
     * under a year folder and a month folder.
     */
    private fun eventFoldersIn(bucket: NotesFolder): List<NotesFolder> =
        bucket.folders().filterNot { NotesLayout.isYearFolder(it.name) } +
            bucket.folders()
                .filter { NotesLayout.isYearFolder(it.name) }
                .flatMap { it.folders() }
                .flatMap { it.folders() }

    private fun moveEvent(source: NotesFolder): VaultMigrationSummary {
        // When the target cannot be made, nothing is copied and the source stays.
        val target = events.makeFolder(source.name)
            ?: return VaultMigrationSummary(leftBehind = 1)
        // Newest first, so when two notes share a new place, the newer one is placed first.
        val moves = placementsOf(source)
        val keptBoth = moves.sumOf { copy(it, target) }

        // This checks every note, including those whose folder could not be made, before anything
        // is deleted. A partly filled target is kept in that case.
        if (!moves.all { arrived(it, target) }) return VaultMigrationSummary(leftBehind = 1)
        source.delete()
        return VaultMigrationSummary(eventFolders = 1, notes = moves.size, keptBoth = keptBoth)
    }

    /** One note, the folder it goes to relative to its event folder, and its name. */
    private class Placement(val document: NotesDocument, val folder: List<String>, val name: String)

    /** Every note below an event folder with its new place, most recently modified first. */
    private fun placementsOf(source: NotesFolder): List<Placement> =
        documentsBelow(source)
            .map { (path, document) -> placement(source.name, path, document) }
            .sortedByDescending { it.document.modifiedAtEpochMillis }

    /** Where a note goes: its folder path rewritten by [newFolderOf], its file name kept. */
    private fun placement(title: String, path: String, document: NotesDocument): Placement {
        val source = path.split('/')
        val folder = newFolderOf(title, source.dropLast(1))
        return Placement(document, folder, source.last())
    }

    /**
     * The folder a note lands in, given the one it left: a leading year and
     * month folder is dropped, and a single-day occurrence folder is widened
     * to the event's range when [spanEnd] knows a later last day.
     */
    private fun newFolderOf(title: String, path: List<String>): List<String> {
        // The year and month folders are dropped only when at least one more segment follows them.
        // A year-named first segment with fewer segments after it keeps its path unchanged.
        val occurrence = path.takeIf { it.size >= 3 && NotesLayout.isYearFolder(it[0]) }
            ?.drop(2) ?: path
        // A note directly in the event folder keeps its empty path.
        val first = occurrence.firstOrNull() ?: return occurrence
        val single = VaultLayout.occurrenceOf(first) ?: return occurrence

        // A folder that already names a range is not widened again.
        if (single.end > single.start) return occurrence
        val end = spanEnd(title, single.start) ?: return occurrence
        // The single-day name is kept when no last day is known or when it does not fall after the
        // start.
        if (end <= single.start) return occurrence

        val carried = VaultLayout.occurrenceFolder(single.start, end, single.variantName)
        return listOf(carried) + occurrence.drop(1)
    }

    /** Places a note in its new folder below [target]; 0 when that folder cannot be made. */
    private fun copy(move: Placement, target: NotesFolder): Int {
        val folder = makeFolderAt(target, move.folder) ?: return 0
        return NotesMerge.place(move.document.read(), folder, move.name)
    }

    /** Whether the note's content is now held in its new folder. */
    private fun arrived(move: Placement, target: NotesFolder): Boolean =
        folderAt(target, move.folder)?.let { NotesMerge.holds(it, move.document.read()) } ?: false

    /** Deletes the empty month and year folders in a bucket, then the bucket itself if empty. */
    private fun pruneEmpty(bucket: NotesFolder) {
        // Month folders are removed first, so a year left empty by this can go too, and then the
        // bucket.
        for (year in bucket.folders().filter { NotesLayout.isYearFolder(it.name) }) {
            year.folders().filter(::isEmpty).forEach(NotesFolder::delete)
            if (isEmpty(year)) year.delete()
        }
        if (isEmpty(bucket)) bucket.delete()
    }

    // A folder counts as empty only with no subfolders and no documents.
    private fun isEmpty(folder: NotesFolder): Boolean =
        folder.folders().isEmpty() && folder.documents().isEmpty()

    private operator fun VaultMigrationSummary.plus(other: VaultMigrationSummary): VaultMigrationSummary =
        VaultMigrationSummary(
            eventFolders + other.eventFolders,
            notes + other.notes,
            keptBoth + other.keptBoth,
            leftBehind + other.leftBehind,
        )

}
