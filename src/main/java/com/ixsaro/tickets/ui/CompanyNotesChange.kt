/*
 * Returns a text-field handler that stores each edit in notesState.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal fun CompanyNotesChange(notesState: MutableState<String>): (String) -> Unit = {notesState.value = it}
