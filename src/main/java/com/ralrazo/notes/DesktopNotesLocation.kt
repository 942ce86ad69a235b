package com.ralrazo.notes

import java.io.File

/**
 * The desktop notes location: a plain folder on disk, `Events/` and `Daily/` under it.
 *
 * `picked` is the folder the user chose, or null when they haven't picked one —
 * in which case notes live in the app's support folder.
 */
class DesktopNotesLocation(
    @Volatile private var picked: File?,
    private val defaultRoot: File = appSupportNotes(),
) : NotesLocation {
    private val root: File get() = picked ?: defaultRoot

    /** True once the user has picked a folder of their own. */
    override val isOpenableElsewhere: Boolean get() = picked != null

    /** The links of the current root, kept in its own folder; they follow [setRoot]. */
    override val linkedNotes: LinkedNoteFiles = FolderLinkedNoteFiles { FileNotesFolder(root) }

    override fun events(create: Boolean) = folderIn(root, "Events", create)
    override fun daily(create: Boolean) = folderIn(root, "Daily", create)

    private fun folderIn(parent: File, name: String, create: Boolean): NotesFolder? {
        val dir = parent.resolve(name)
        if (create) dir.mkdirs()
        // Null when `mkdirs` failed or the path is an existing plain file.
        return if (dir.isDirectory) FileNotesFolder(dir) else null
    }

    /** The folder to show the user — the picked one, or a name for the app-private default. */
    override fun displayName(): String = picked?.name ?: "App private"

    /** Point notes at a folder the user picked (null → back to the default). */
    override fun setRoot(uri: String?) {
        picked = uri?.let(::File)
    }

    /** True when the default app-private folder still holds notes. */
    override fun hasPrivateNotes(): Boolean {
        // Looks at `defaultRoot`, not `root`, so this still answers for the private folder after
        // one is picked. Nothing is created here.
        return NotesMerge.holdsNotes(folderIn(defaultRoot, "Events", false)) ||
            NotesMerge.holdsNotes(folderIn(defaultRoot, "Daily", false))
    }

    /**
     * Copy the default app-private folder's Events/ and Daily/ into the picked folder.
     * No-op when nothing is picked yet.
     */
    override fun copyPrivateNotesToRoot() {
        // Read once into a local so a concurrent `setRoot` cannot change the target partway
        // through.
        val target = picked ?: return
        for (name in listOf("Events", "Daily")) {
            // A missing private subfolder is skipped, and the other one is still copied.
            val from = folderIn(defaultRoot, name, create = false) ?: continue
            val to = folderIn(target, name, create = true) ?: continue
            NotesMerge.copyInto(from, to)
        }
    }
}
