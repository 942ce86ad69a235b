package com.ralrazo.notes

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Something for an open screen to listen to: notes being saved or opened,
 * and a counter that moves whenever the files change.
 */
object NotesWatch {

    /**
     * With DROP_OLDEST, tryEmit never fails. Past 16 waiting events the oldest is lost, and late
     * listeners get no replay.
     */
    private val _checks = MutableSharedFlow<NotesEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val checks: SharedFlow<NotesEvent> get() = _checks

    /**
     * Bumped each time the files change, so listeners know to reload.
     */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> get() = _revision

    /**
     * Reports that a note was saved.
     */
    fun saved(event: NotesEvent) {
        _checks.tryEmit(event)
    }

    /**
     * Reports that a note was opened.
     */
    fun opened(event: NotesEvent) {
        _checks.tryEmit(event)
    }

    fun filesChanged() {
        // Each call gives a new value, so a listener sees a change, though quick calls may be
        // merged into one.
        _revision.value += 1
    }
}
