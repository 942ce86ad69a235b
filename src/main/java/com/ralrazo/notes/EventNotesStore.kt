package com.ralrazo.notes

import com.ralrazo.models.EventSeries
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.spanEndDateFor
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Reads and writes an event's notes under the events folder of a [NotesLocation].
 *
 * **The folder an event's notes live in follows the event id, not the title.** Each adopted
 * event folder carries the event's id in an id file ([ID_FILE]). When the event is renamed,
 * its folder is moved to the new title ([followTitle]).
 *
 * An event without an id falls back to the unclaimed folder bearing its title.
 *
 * Repeating masters live in the event's `.templates/` subfolder; occurrence folders hold
 * notes for that occurrence only. Only markdown files are surfaced as notes — anything else
 * in the tree (e.g. the per-event id file) is ignored.
 *
 * @param location where the notes live for this platform.
 * @param today the calendar day, injectable for tests. Defaults to the system day.
 */
class EventNotesStore(
    private val location: NotesLocation,
    private val today: () -> LocalDate = {
        Clock.System.todayIn(TimeZone.currentSystemDefault())
    },
) {
    /** Event id → folder name under the events folder, as last seen. */
    private val folderNames = mutableMapOf<String, String>()

    /** For callers that haven't resolved a [NotesLocation]: uses the platform's location. */
    constructor(context: Any?) : this(platformNotesLocation(context))

    /** Creates this event's folder and its `Description.md` if they don't exist yet. */
    fun ensureFolder(event: NotesEvent) {
        ensuredFolderName(event)
    }

    /** [ensureFolder], returning the event folder's name, or null when no folder could be
     *  found or made. */
    fun ensuredFolderName(event: NotesEvent): String? {
        val folder = eventFolderOrMake(event) ?: return null
        // An existing description is left untouched; only a missing one is made.
        if (folder.document("Description.md") == null) {
            folder.makeDocument("Description.md")
        }
        return folder.name
    }

    /** The raw markdown of this event's own `Description.md`, or "" if none exists. */
    fun readDescription(event: NotesEvent): String =
        findEventFolder(event)?.document("Description.md")?.read().orEmpty()

    /** Writes this event's `Description.md`; false when the event has no folder or the write failed. */
    fun writeDescription(event: NotesEvent, raw: String): Boolean =
        writeDescriptionResult(event, raw).isSuccess

    /** [writeDescription], reporting *why* it failed instead of a bare `false`. */
    fun writeDescriptionResult(event: NotesEvent, raw: String): Result<Unit> =
        runCatching {
            // A missing folder becomes [NoDescriptionDocument] in the result, and a write that
            // throws is caught the same way. [NotesWatch] hears only of a success.
            val document = findEventFolder(event)?.makeDocument("Description.md")
                ?: throw NoDescriptionDocument(event)
            document.write(raw)
        }.onSuccess {
            NotesWatch.saved(event)
        }

    /** Note files (`.md` documents) in this event's `.templates/` folder — the
     *  event's repeating masters. */
    fun listEventNotes(event: NotesEvent): List<NoteFile> =
        findEventFolder(event)?.folder(".templates")?.markdown()
            ?.map { it.toNoteFile(".templates/${it.name}", NoteScope.EVENT, true) }
            .orEmpty()

    /** Note files (`.md` documents) in the event folder's root, except `Description.md`, plus
     *  the event-scope links. */
    fun listWholeEventNotes(event: NotesEvent): List<NoteFile> {
        val root = findEventFolder(event)?.markdown()
            ?.filter { it.name != "Description.md" } // Description.md is read and written on its own
            ?.map { it.toNoteFile(it.name, NoteScope.EVENT) }
            .orEmpty()
        // A path without a slash is filed at event level: "Agenda.md" matches,
        // "<occurrence>/Agenda.md" does not.
        return root + linkedNoteFiles(event, NoteScope.EVENT) { path -> '/' !in path }
    }

    /** Note files in one occurrence's folder (or in an inner event's folder within it), plus
     *  the links filed directly under that occurrence when no inner event is given. */
    fun listOccurrenceNotes(
        event: NotesEvent,
        occurrence: OccurrenceFolder,
        innerEventName: String?,
    ): List<NoteFile> {
        val occurrenceDir = occurrence.folderName
        val linked =
            if (innerEventName == null) {
                // Exactly one slash keeps links filed directly under this occurrence, such as
                // "<occurrence>/Agenda.md", and leaves out deeper paths.
                linkedNoteFiles(event, NoteScope.OCCURRENCE) { path ->
                    path.startsWith("$occurrenceDir/") && path.count { it == '/' } == 1
                }
            } else {
                // [linkFile] files links only at event or occurrence level, so an inner event's
                // folder holds none.
                emptyList()
            }
        // A missing occurrence folder still shows that occurrence's links.
        val folder = findEventFolder(event)?.folder(occurrenceDir) ?: return linked
        val targetFolder =
            if (innerEventName == null) folder
            else folder.folder(NotesLayout.sanitise(innerEventName)) ?: return emptyList()
        val relativeDir =
            if (innerEventName == null) occurrenceDir
            else "$occurrenceDir/${NotesLayout.sanitise(innerEventName)}"
        val local = targetFolder.markdown()
            // Blank generated notes are left out.
            .filterNot { NotesWindow.isBlankGenerated(it.read()) }
            .map { it.toNoteFile("$relativeDir/${it.name}", NoteScope.OCCURRENCE) }
        return local + linked
    }

    /** The event's repeating master notes. */
    fun listRepeatingMasters(event: NotesEvent): List<NoteFile> =
        listEventNotes(event).filter { it.isRepeatingMaster }

    /**
     * Occurrence folders within this event's folder that end today or later, sorted by
     * start date.
     */
    fun listForwardOccurrences(event: NotesEvent): List<OccurrenceFolder> {
        val eventFolder = findEventFolder(event) ?: return emptyList()
        // An occurrence ending today is still listed, because the comparison with [today] is
        // inclusive.
        return occurrenceFoldersIn(eventFolder)
            .mapNotNull { folder -> VaultLayout.occurrenceOf(folder.name) }
            .filter { it.end >= today() }
            .sortedBy { it.start }
    }

    /**
     * Creates a new markdown note. A `null` [occurrence] targets the event folder; an
     * occurrence (optionally plus an inner event) targets that occurrence's folder or the
     * inner event's folder within it. Repeating masters are created via [createRepeatingMaster].
     */
    fun createSingleNote(
        event: NotesEvent,
        occurrence: OccurrenceFolder?,
        innerEventName: String?,
        title: String,
        body: String,
        /** Whether to tell [NotesWatch] about the new note. */
        announce: Boolean = true,
    ): NoteFile {
        val eventFolder = eventFolderOrMake(event)
        // An inner event name counts only together with an occurrence. The prefix, e.g.
        // ["<occurrence>", "<inner>"], names both the folder made and the note's path.
        val prefix =
            listOfNotNull(
                occurrence?.folderName,
                innerEventName?.takeIf { occurrence != null }?.let(NotesLayout::sanitise),
            )
        // When no event folder can be made, parent is null and [writeNew] returns a note that was
        // never saved.
        val parent = eventFolder?.let { makeFolderAt(it, prefix) }
        val scope = if (occurrence == null) NoteScope.EVENT else NoteScope.OCCURRENCE
        val cleanTitle = NotesLayout.sanitise(title)
        val created = writeNew(parent, prefix, cleanTitle, body, scope)
        if (announce) NotesWatch.saved(event)
        return created
    }

    /** Adds a new repeating-master note. Masters belong to the event as a whole. */
    fun createRepeatingMaster(
        event: NotesEvent,
        title: String,
        body: String,
        /** Whether to tell [NotesWatch] about the new note. */
        announce: Boolean = true,
    ): NoteFile {
        val eventFolder = eventFolderOrMake(event)
        val templatesFolder = eventFolder?.makeFolder(".templates")
        val cleanTitle = NotesLayout.sanitise(title)
        val created = writeNew(
            templatesFolder,
            listOf(".templates"),
            cleanTitle,
            body,
            NoteScope.EVENT,
            isRepeatingMaster = true,
        )
        if (announce) NotesWatch.saved(event)
        return created
    }

    /**
     * Seeds a note into one occurrence's folder if absent. Existing notes win: returns null
     * when a note of that name is already there or no folder could be made.
     */
    fun seedNoteIntoOccurrence(
        event: NotesEvent,
        title: String,
        renderedBody: String,
        occurrence: OccurrenceFolder,
        /** Whether to tell [NotesWatch] about the seeded note. */
        announce: Boolean = true,
    ): NoteFile? {
        val eventFolder = eventFolderOrMake(event) ?: return null
        val occurrenceFolder = eventFolder.makeFolder(occurrence.folderName) ?: return null
        val cleanTitle = NotesLayout.sanitise(title)
        // An existing note of the same sanitised name wins and nothing is written. Without this
        // check, [writeNew] would add a numbered copy.
        if (occurrenceFolder.document("$cleanTitle.md") != null) return null
        val created = writeNew(
            occurrenceFolder, listOf(occurrence.folderName),
            cleanTitle, renderedBody, NoteScope.OCCURRENCE,
        )
        if (announce) NotesWatch.saved(event)
        return created
    }

    /** Reads a note by path relative to the event folder; "" if missing. */
    fun readNote(event: NotesEvent, relativePath: String): String =
        documentAt(event, relativePath)?.read().orEmpty()

    /** Writes a note by path relative to the event folder, creating folders as needed. As in
     *  [readNote], a bare name is the master in `.templates/` when one exists. */
    fun writeNote(event: NotesEvent, relativePath: String, raw: String) {
        documentAt(event, relativePath)?.write(raw) ?: writeAt(event, relativePath, raw)
        NotesWatch.saved(event)
    }

    /** Deletes the note at [relativePath] — unlinks a linked file (the external document itself
     *  stays with its owner); a missing target is a no-op. */
    fun deleteNote(event: NotesEvent, relativePath: String) {
        // The link is checked before any file. When a link and a vault document share a path, only
        // the link is removed.
        if (linkAt(event, relativePath) != null) unlink(event, relativePath)
        else documentAt(event, relativePath)?.delete()
        NotesWatch.saved(event)
    }

    /** The address the note at [relativePath] can be opened by — a linked file's own address,
     *  or, where documents are openable elsewhere, the document's address — or null. */
    fun addressOf(event: NotesEvent, relativePath: String): String? =
        linkAt(event, relativePath)?.address
            ?: if (location.isOpenableElsewhere) documentAt(event, relativePath)?.address else null

    // ─── Linked external files ───────────────────────────────────────────────────

    /** Whether this location can hold linked external files. */
    val canLinkFiles: Boolean get() = location.linkedNotes != null

    /** Links the file at [address] as a note, at [occurrence] scope or event scope when null.
     *  Returns the linked note file, or null when linking isn't available, the event has no
     *  id, or the address yields no name. No file is created in the vault. */
    fun linkFile(event: NotesEvent, occurrence: OccurrenceFolder?, address: String): NoteFile? {
        val store = location.linkedNotes ?: return null
        val id = event.id ?: return null
        val name = store.nameOf(address)
            // Drop the file's extension; the note path gets `.md` of its own.
            ?.removeSuffix(".md")
            ?.removeSuffix(".markdown")
            ?.removeSuffix(".txt")
            ?.let(NotesLayout::sanitise)
            ?: return null
        val prefix = occurrence?.folderName?.let { "$it/" }.orEmpty()
        val stem = freeNotePath(event, prefix, name)
        val path = "$prefix$stem"
        store.add(NoteLink(id, path, address))
        NotesWatch.saved(event)
        val scope = if (occurrence == null) NoteScope.EVENT else NoteScope.OCCURRENCE
        // The link is read back through [linkedNoteFiles], so the returned note carries content
        // and reachability like a listed one.
        return linkedNoteFiles(event, scope) { it == path }.firstOrNull()
    }

    /** True when the note at [path] is a link whose file can no longer be opened. */
    fun isUnreachableLink(event: NotesEvent, path: String): Boolean {
        val link = linkAt(event, path) ?: return false
        return location.linkedNotes?.open(link.address) == null
    }

    private fun linkAt(event: NotesEvent, path: String): NoteLink? {
        val id = event.id ?: return null
        return location.linkedNotes?.links(id)?.firstOrNull { it.path == path }
    }

    private fun unlink(event: NotesEvent, path: String) {
        val id = event.id ?: return
        location.linkedNotes?.remove(id, path)
    }

    /** This event's linked notes whose path matches [where], as note files of [scope]. */
    private fun linkedNoteFiles(
        event: NotesEvent,
        scope: NoteScope,
        where: (path: String) -> Boolean,
    ): List<NoteFile> {
        val store = location.linkedNotes ?: return emptyList()
        val id = event.id ?: return emptyList()
        return store.links(id)
            .filter { where(it.path) }
            .map { link ->
                val document = store.open(link.address)
                // An unopenable link is still listed, with empty content, modified time 0, and not
                // writable.
                NoteFile(
                    filename = link.path.substringAfterLast('/'),
                    scope = scope,
                    rawMarkdown = document?.read().orEmpty(),
                    modifiedAtEpochMillis = document?.modifiedAtEpochMillis ?: 0L,
                    path = link.path,
                    link = LinkInfo(
                        link.address,
                        document != null,
                        document != null && store.canWrite(link.address),
                    ),
                )
            }
    }

    /** Linked documents that can be opened, keyed by note path. */
    private fun linkedDocuments(event: NotesEvent): List<Pair<String, NotesDocument>> {
        val store = location.linkedNotes ?: return emptyList()
        val id = event.id ?: return emptyList()
        return store.links(id).mapNotNull { link -> store.open(link.address)?.let { link.path to it } }
    }

    /** A `.md` file name for [base] that is free among the linked notes and the folder's own
     *  documents under [prefix], using the usual " (2)" numbering. */
    private fun freeNotePath(event: NotesEvent, prefix: String, base: String): String {
        // Prefix is either "" or an occurrence folder name with a trailing slash.
        val eventFolder = findEventFolder(event)
        val directory =
            eventFolder?.let {
                // An empty prefix gives no segments and so the event folder itself.
                folderAt(it, prefix.trimEnd('/').split('/').filter(String::isNotEmpty))
            }
        // Links are compared by full path, so [collides] puts the prefix in front of each
        // candidate name.
        val taken = event.id?.let { id -> location.linkedNotes?.links(id)?.map { it.path }.orEmpty() }.orEmpty().toSet()
        fun collides(name: String): Boolean =
            directory?.document(name) != null || taken.contains("$prefix$name")
        // The numbering skips past both vault documents and linked paths. With "Agenda.md" linked
        // and "Agenda (2).md" in the folder, the result is "Agenda (3).md".
        if (!collides("$base.md")) return "$base.md"
        var n = 2
        while (collides("$base ($n).md")) n += 1
        return "$base ($n).md"
    }

    /** Whether this location's documents can be opened elsewhere by their address. */
    val isOpenableElsewhere: Boolean get() = location.isOpenableElsewhere

    /** All of the event's notes — folder root, `.templates/`, occurrence folders and linked
     *  files — as path → raw content. */
    fun notesOf(event: NotesEvent): Map<String, String> =
        (findEventFolder(event)?.let(::eventNotesIn).orEmpty() + linkedDocuments(event))
            .associate { (path, document) -> path to document.read() }

    /** Reads the note at [path]; null when it doesn't exist. */
    fun readAt(event: NotesEvent, path: String): String? =
        documentAt(event, path, mastersFirst = false)?.read()

    /** Writes the note at [path], creating it and its folders when absent. A linked note is
     *  written through its address only. */
    fun writeAt(event: NotesEvent, path: String, text: String) {
        // A linked note is only ever written through its own document. When that can't be opened,
        // nothing is written and no vault file is made at the link's path.
        if (linkAt(event, path) != null) {
            documentAt(event, path)?.write(text)
            return
        }
        val segments = path.split('/')
        // As in [readAt], a bare name is the root file, never a master in `.templates/`.
        val document =
            documentAt(event, path, mastersFirst = false)
                ?: eventFolderOrMake(event)
                    ?.let { makeFolderAt(it, segments.dropLast(1)) }
                    ?.makeDocument(segments.last())
        document?.write(text)
    }

    /** Deletes the note at [path], or unlinks it when it is a link. A missing note is a no-op. */
    fun removeAt(event: NotesEvent, path: String) {
        if (linkAt(event, path) != null) {
            unlink(event, path)
            return
        }
        // Unlike [deleteNote], a bare name here means the root file, never a master in
        // `.templates/`.
        documentAt(event, path, mastersFirst = false)?.delete()
    }

    // ─── Vault migration ─────────────────────────────────────────────────────────

    /**
     * Runs a pending vault migration on the events folder. [events] supply, by sanitised
     * title, the end dates of date-span events. Returns true when there is nothing (left) to
     * migrate, false while another migration is running or this one left work behind.
     */
    fun migrateIfNeeded(events: List<EventSeries>): Boolean {
        // Without an events folder there are no notes to migrate. Passing false checks without
        // creating one.
        val root = location.events(false) ?: return true
        // Spans are keyed by the same sanitised title the folders use. When several share a title,
        // the first one's end date is used.
        val spans =
            events
                .filter { it.kind.isDateSpan }
                .groupBy { NotesLayout.sanitise(it.title) }
        val migration =
            VaultMigration(root) { title, start ->
                spans[title]?.firstOrNull()?.spanEndDateFor(start)
            }
        if (!migration.isNeeded()) return true
        // Only one migration runs at a time; callers that find it taken try again later.
        if (!MIGRATING.tryLock()) return false
        try {
            migration.run()
            // Migration may rename folders; re-adoption reads the fresh tree.
            folderNames.clear()
        } finally {
            MIGRATING.unlock()
        }
        // The check runs again after [run]: a run that left work behind returns false and can be
        // retried.
        return !migration.isNeeded()
    }

    /** The name of the current storage location, for display. */
    val storageDisplayName: String get() = location.displayName()

    /** Points the notes at [uri]. Cached folder names belong to the old root, so they are
     *  dropped. */
    fun setStorageRoot(uri: String?) {
        folderNames.clear()
        location.setRoot(uri)
    }

    /** Whether notes still live in the app's own storage. Gates [copyPrivateNotesToRoot]. */
    fun hasPrivateNotes(): Boolean = location.hasPrivateNotes()

    /** Copies the on-device notes into the current storage root. */
    fun copyPrivateNotesToRoot() = location.copyPrivateNotesToRoot()

    /** Whether the current root's events or daily-notes folder holds notes. */
    fun currentRootHasNotes(): Boolean =
        NotesMerge.holdsNotes(location.events(false)) || NotesMerge.holdsNotes(location.daily(false))

    /**
     * Points the notes at [uri]. With [copyNotes], the old root's events and daily-notes
     * folders are copied into the new root's ([NotesMerge.copyInto]); the old root is left
     * as it is.
     */
    fun switchStorageRoot(uri: String?, copyNotes: Boolean) {
        // The old folders must be taken before the root changes, because afterwards [location]
        // answers for the new root.
        val oldEvents = if (copyNotes) location.events(false) else null
        val oldDaily = if (copyNotes) location.daily(false) else null
        setStorageRoot(uri)
        if (oldEvents != null) {
            // events(true) creates the new root's folder so there is somewhere to copy into.
            location.events(true)?.let { NotesMerge.copyInto(oldEvents, it) }
        }
        if (oldDaily != null) {
            location.daily(true)?.let { NotesMerge.copyInto(oldDaily, it) }
        }
    }

    /** A key identifying the current storage location. */
    fun locationKey(): String = location.key()

    // ─── Internals ──────────────────────────────────────────────────────────────

    /**
     * The event's folder: the one claimed by its id (moved along to a changed title), else
     * an unclaimed folder bearing its title, which is then claimed. Without an id only the
     * title lookup applies.
     */
    private fun findEventFolder(event: NotesEvent): NotesFolder? {
        val events = location.events(false) ?: return null
        val title = NotesLayout.sanitise(event.title)
        // Without an id, the title-named folder is used as is and never claimed, so it does not
        // follow a rename. The title lookup stops at the first missing name: with "Trip" and "Trip
        // (2)" present but no "Trip (3)", a "Trip (4)" is never considered.
        val id = event.id ?: return unclaimedFolderNamed(events, title)
        folderOf(events, id, title)?.let { return followTitle(events, it, event) }
        // Claiming writes the id file, so later lookups follow this folder through renames.
        return unclaimedFolderNamed(events, title)?.also { claim(it, id) }
    }

    private fun eventFolderOrMake(event: NotesEvent): NotesFolder? {
        findEventFolder(event)?.let { return it }
        val events = location.events(true) ?: return null
        // Making the events folder may have brought the event's folder within reach.
        findEventFolder(event)?.let { return it }
        // The title's folder name may belong to another event: with "Trip" and "Trip (2)" taken,
        // the new folder is "Trip (3)".
        val made = events.makeFolder(freeName(events, NotesLayout.sanitise(event.title))) ?: return null
        // An event without an id gets a plain folder, found later by title only.
        val id = event.id ?: return made
        claim(made, id)
        // Another folder may already claim this id. Merging here leaves one folder per id, so a
        // lookup by id has one answer.
        return oneFolderFor(events, id, made)
    }

    /**
     * When several folders claim [id], keeps the first one with a non-blank description
     * (else [made]), copies the others' documents into it where it has no non-blank one of
     * its own, and deletes the others.
     */
    private fun oneFolderFor(events: NotesFolder, id: String, made: NotesFolder): NotesFolder {
        val claimed = events.folders().filter { idIn(it) == id }
        if (claimed.size < 2) return made
        // The first claimed folder with a non-blank description wins, else the one just made.
        // Folder names are unique within [events], so comparing by name picks out the rest.
        val kept = claimed.firstOrNull { !it.document("Description.md")?.read().orEmpty().isBlank() } ?: made
        for (other in claimed.filter { it.name != kept.name }) {
            val documents = documentsBelow(other).filter { (path, _) -> path.split('/').none { it.isBlank() } }
            for ((path, document) in documents) {
                val segments = path.split('/')
                val there = folderAt(kept, segments.dropLast(1))?.document(segments.last())
                // A non-blank document already in the kept folder wins. Blank or missing ones take
                // the other folder's text.
                if (there != null && !there.read().isBlank()) continue
                val text = document.read()
                makeFolderAt(kept, segments.dropLast(1))?.makeDocument(segments.last())?.write(text)
            }
            // Each duplicate is deleted once its documents are merged, so it no longer claims the
            // id.
            other.delete()
        }
        folderNames[id] = kept.name
        return kept
    }

    /** The first folder without an id among `base`, `base (2)`, `base (3)`, … up to the first
     *  missing name. */
    private fun unclaimedFolderNamed(events: NotesFolder, base: String): NotesFolder? =
        generateSequence(1) { it + 1 }
            .map { n -> events.folder(if (n == 1) base else "$base ($n)") }
            .takeWhile { it != null }
            .filterNotNull()
            .firstOrNull { idIn(it) == null }

    /** The folder claimed by [id]: tries the cached name and [likelyName] first, then every
     *  folder. */
    private fun folderOf(events: NotesFolder, id: String, likelyName: String): NotesFolder? {
        // The cached name and then the title-named folder are checked first, each only while its
        // id file still matches. A hit refreshes the cache.
        for (name in listOfNotNull(folderNames[id], likelyName)) {
            events.folder(name)?.takeIf { idIn(it) == id }?.let {
                folderNames[id] = it.name
                return it
            }
        }
        // Both quick guesses missed, so the stale cache entry goes before every folder is scanned.
        folderNames.remove(id)
        val found = events.folders().firstOrNull { idIn(it) == id } ?: return null
        folderNames[id] = found.name
        return found
    }

    /** Moves [folder] to the event's current title when that name is free; otherwise, or when
     *  the move fails, keeps the folder where it is. */
    private fun followTitle(events: NotesFolder, folder: NotesFolder, event: NotesEvent): NotesFolder {
        val wanted = NotesLayout.sanitise(event.title)
        // Already named after the title, possibly with a " (n)" suffix.
        if (folder.name == wanted || folder.name == wanted.withSuffixOf(folder.name)) return folder
        // A blank title gives no name to move to, and a taken name would collide, so in both cases
        // the folder stays put.
        if (wanted.isBlank() || events.folder(wanted) != null) return folder
        val moved =
            try {
                moveFolder(folder, events, wanted)
            } catch (e: Exception) {
                null
            } ?: return event.id?.let { folderOf(events, it, wanted) } ?: folder
        event.id?.let { folderNames[it] = moved.name }
        return moved
    }

    /** This name with [other]'s " (n)" suffix, or null when [other] has none. */
    private fun String.withSuffixOf(other: String): String? =
        SUFFIX.find(other)?.let { "$this (${it.groupValues[1]})" }

    /** Copies [folder]'s documents into a new folder [name] and deletes [folder] only once
     *  every copy reads back the same. */
    private fun moveFolder(folder: NotesFolder, events: NotesFolder, name: String): NotesFolder? {
        val destination = events.makeFolder(name) ?: return null
        // Paths with an empty segment, as from a leading, trailing or doubled slash, are skipped,
        // since they name no folder and file to copy into.
        val documents = documentsBelow(folder).filter { (path, _) -> path.split('/').none { it.isBlank() } }
        for ((path, document) in documents) {
            val segments = path.split('/')
            val text = document.read()
            makeFolderAt(destination, segments.dropLast(1))?.makeDocument(segments.last())?.write(text)
        }
        // The source folder is deleted only when every copied document reads back identical.
        // Otherwise it stays, so a copy that fell short never costs any text. The new folder is
        // returned either way.
        val arrived = documents.all { (path, document) ->
            val segments = path.split('/')
            folderAt(destination, segments.dropLast(1))?.document(segments.last())?.read() == document.read()
        }
        if (arrived) folder.delete()
        return destination
    }

    private fun freeName(events: NotesFolder, base: String): String {
        if (events.folder(base) == null) return base
        var n = 2
        while (events.folder("$base ($n)") != null) n += 1
        return "$base ($n)"
    }

    /** The event id stamped in [folder]'s id file, or null. */
    private fun idIn(folder: NotesFolder): String? =
        folder.document(ID_FILE)?.read()
            ?.lineSequence()
            ?.firstOrNull { it.startsWith(ID_KEY) }
            ?.removePrefix(ID_KEY)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    private fun claim(folder: NotesFolder, id: String) {
        // [idIn] parses this line back: "event_id: 42" yields "42". A blank value reads as
        // unclaimed.
        folder.makeDocument(ID_FILE)?.write("$ID_KEY $id\n")
        folderNames[id] = folder.name
    }

    private fun occurrenceFoldersIn(eventFolder: NotesFolder): List<NotesFolder> =
        eventFolder.folders().filter { VaultLayout.occurrenceOf(it.name) != null }

    private fun eventNotesIn(eventFolder: NotesFolder): List<Pair<String, NotesDocument>> {
        // Root notes keep bare names, masters get ".templates/" in front and occurrence notes
        // their folder name, matching the paths [readAt] resolves.
        val root = eventFolder.markdown().map { it.name to it }
        val templates = eventFolder.folder(".templates")?.markdown().orEmpty()
            .map { ".templates/${it.name}" to it }
        val occurrences = occurrenceFoldersIn(eventFolder).flatMap { folder ->
            documentsBelow(folder, "${folder.name}/").filter { (path, _) -> path.endsWith(".md") }
        }
        return root + templates + occurrences
    }

    /** The document at [path] — a linked file's document, or one below the event folder. With
     *  [mastersFirst], a bare file name is looked up in `.templates/` first. */
    private fun documentAt(event: NotesEvent, path: String, mastersFirst: Boolean = true): NotesDocument? {
        // A linked path resolves only to its external document, or null when that can't be opened,
        // never to a vault file.
        linkAt(event, path)?.let { return location.linkedNotes?.open(it.address) }
        val eventFolder = findEventFolder(event) ?: return null
        // A bare name is tried in `.templates/` first, so a master shadows a root note of the same
        // name.
        if (mastersFirst && '/' !in path) {
            eventFolder.folder(".templates")?.document(path)?.let { return it }
        }
        val segments = path.split('/')
        return folderAt(eventFolder, segments.dropLast(1))?.document(segments.last())
    }

    private fun writeNew(
        parent: NotesFolder?,
        prefix: List<String>,
        baseName: String,
        body: String,
        scope: NoteScope,
        isRepeatingMaster: Boolean = false,
    ): NoteFile {
        // Without a folder nothing is written. The note keeps its body in memory only, its name is
        // the plain "<title>.md" and its modified time is 0.
        val name = parent?.let { uniqueName(it, baseName) } ?: "$baseName.md"
        val path = (prefix + name).joinToString("/")
        val document = parent?.makeDocument(name)
        document?.write(body)
        return document?.toNoteFile(path, scope, isRepeatingMaster)
            ?: NoteFile(name, scope, body, 0L, isRepeatingMaster, path)
    }

    private fun uniqueName(folder: NotesFolder, baseName: String): String {
        val candidate = "$baseName.md"
        if (folder.document(candidate) == null) return candidate
        var n = 2
        // With "Agenda.md" and "Agenda (2).md" taken, this yields "Agenda (3).md".
        while (folder.document("$baseName ($n).md") != null) n += 1
        return "$baseName ($n).md"
    }

    private fun NotesFolder.markdown(): List<NotesDocument> =
        documents().filter { it.name.endsWith(".md") }

    private fun NotesDocument.toNoteFile(
        path: String,
        scope: NoteScope,
        isRepeatingMaster: Boolean = false,
    ): NoteFile = NoteFile(name, scope, read(), modifiedAtEpochMillis, isRepeatingMaster, path)

    companion object {
        /** The file in an event folder that holds the event's id. */
        const val ID_FILE = ".calendite-event"
        // [idIn] trims what follows this key, so extra spaces after the colon are tolerated.
        private const val ID_KEY = "event_id:"

        /** A trailing " (n)" on a folder name. */
        private val SUFFIX = Regex(" \\((\\d+)\\)$")

        // This lock lives in the companion object, so every store in the process shares it.
        // [tryLock] never waits, which is why a busy migration returns false instead of blocking.
        private val MIGRATING = Mutex()
    }
}
