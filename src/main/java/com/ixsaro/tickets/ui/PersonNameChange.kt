/*
 * Returns a text-field handler that stores each edit in nameState.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal fun PersonNameChange(nameState: MutableState<String>): (String) -> Unit = {nameState.value = it}
