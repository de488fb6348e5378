/*
 * Returns a text-field handler that stores each edit in townState.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal fun StoreTownChange(townState: MutableState<String>): (String) -> Unit = {townState.value = it}
