package com.ralrazo.notes

import kotlinx.datetime.LocalDate

/**
 * Folder and file names of the notes tree: the Today/Past/Future buckets,
 * month, occurrence and year folders, and name sanitising.
 */
object NotesLayout {
    const val TODAY: String = "Today"
    const val PAST: String = "Past"
    const val FUTURE: String = "Future"
    val BUCKETS: List<String> = listOf(TODAY, PAST, FUTURE)
    const val DESCRIPTION: String = "Description.md"
    /** The per-notes-root folder of custom note templates. */
    const val TEMPLATES: String = ".templates"

    /**
     * Indexed by Month.ordinal, so the order must stay January to December; May gives "05 - May".
     */
    private val MONTHS = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )
    // kotlinx-datetime's DayOfWeek.ordinal is Monday-based (MONDAY=0).
    private val DAYS = listOf(
        "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    )

    /**
     * Make a name safe as a single path segment. Reserved characters become
     * `_`; surrounding whitespace is trimmed; the result is capped to
     * [MAX_NAME_BYTES] UTF-8 bytes.
     */
    fun sanitise(name: String): String =
        name.replace(UNSAFE, "_").trim().cappedToBytes(MAX_NAME_BYTES)

    /**
     * Cut [this] to at most [max] UTF-8 bytes without splitting a character.
     */
    private fun String.cappedToBytes(max: Int): String {
        // Names already within the budget return unchanged, with no trailing trim.
        if (encodeToByteArray().size <= max) return this
        var end = length
        // Drops one UTF-16 unit per step until the prefix fits in max bytes; the final trimEnd may
        // shorten it further.
        while (end > 0 && substring(0, end).encodeToByteArray().size > max) end--
        // Never leave a lone high surrogate at the cut.
        if (end > 0 && this[end - 1].isHighSurrogate()) end--
        return substring(0, end).trimEnd()
    }

    /** Byte budget for a sanitised name. */
    const val MAX_NAME_BYTES: Int = 120

    /** A date's month folder: "MM - Month", e.g. "05 - May". */
    fun monthFolder(date: LocalDate): String =
        "${(date.month.ordinal + 1).toString().padStart(2, '0')} - ${MONTHS[date.month.ordinal]}"

    /** An occurrence's folder name: "YYYY-MM-DD -- DayName", with any
     *  sanitised variant name appended. */
    fun occurrenceFolder(date: LocalDate, variantName: String?): String {
        // LocalDate prints as ISO YYYY-MM-DD, so these folders sort chronologically by name.
        val base = "$date -- ${DAYS[date.dayOfWeek.ordinal]}"
        return if (variantName == null) base else "$base -- ${sanitise(variantName)}"
    }

    /** A year-folder name: four digits. */
    fun isYearFolder(name: String): Boolean = YEAR.matches(name)

    /**
     * Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe all
     * become '_'.
     */
    private val UNSAFE = Regex("[\\\\/:*?\"<>|]")
    private val YEAR = Regex("^\\d{4}$")
}
