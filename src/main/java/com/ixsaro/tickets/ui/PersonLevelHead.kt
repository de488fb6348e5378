/*
 * Returns a callback that sets levelState to "HEAD" when invoked.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal fun PersonLevelHead(levelState: MutableState<String>): () -> Unit = {levelState.value = "HEAD"}
