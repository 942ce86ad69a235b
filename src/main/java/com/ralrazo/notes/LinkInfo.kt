package com.ralrazo.notes

/**
 * A link address, with whether it can be reached and whether it can be written to.
 */
data class LinkInfo(val address: String, val reachable: Boolean, val writable: Boolean)
