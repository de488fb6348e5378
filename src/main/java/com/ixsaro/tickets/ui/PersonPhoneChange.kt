/*
 * Returns a text-field handler that stores each edit in phoneState.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

internal fun PersonPhoneChange(phoneState: MutableState<String>): (String) -> Unit = {phoneState.value = it}
