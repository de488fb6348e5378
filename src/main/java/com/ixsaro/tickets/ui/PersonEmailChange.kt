/*
 * Returns a text-field handler that stores each edit in emailState.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal fun PersonEmailChange(emailState: MutableState<String>): (String) -> Unit = {emailState.value = it}
