/*
 * Returns a callback that sets confirmDeleteState to true when invoked.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal fun CompanyDeleteRequest(confirmDeleteState: MutableState<Boolean>): () -> Unit = {confirmDeleteState.value = true}
