/*
 * Returns a callback that sets levelState to "MANAGER" when invoked.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal fun PersonLevelManager(levelState: MutableState<String>): () -> Unit = {levelState.value = "MANAGER"}
