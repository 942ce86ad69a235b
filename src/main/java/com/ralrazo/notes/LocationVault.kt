package com.ralrazo.notes

/**
 * A [NotesLocation] seen as a folder holding its "Events" and "Daily" roots. It has no
 * documents and no other folders.
 */
class LocationVault(private val location: NotesLocation) : NotesFolder {

    override val name = ""
    /**
     * Listing passes create = false, so it never creates a root. A root that does not exist yet is
     * left out of the list.
     */
    override fun folders(): List<NotesFolder> = listOfNotNull(folder("Events"), folder("Daily"))
    override fun documents(): List<NotesDocument> = emptyList()
    override fun folder(name: String): NotesFolder? = when (name) {
        "Events" -> location.events(create = false)
        "Daily" -> location.daily(create = false)
        else -> null
    }
    override fun document(name: String): NotesDocument? = null
    /**
     * Only "Events" and "Daily" can be made here; any other name gives null.
     */
    override fun makeFolder(name: String): NotesFolder? = when (name) {
        "Events" -> location.events(create = true)
        "Daily" -> location.daily(create = true)
        else -> null
    }
    override fun makeDocument(name: String): NotesDocument? = null
    override fun delete() = Unit
}
