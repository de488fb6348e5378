/*
 * Each invoke creates a new, independent mutable text state that starts empty.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AccFilterDefault : () -> MutableState<String> { override fun invoke() = mutableStateOf("") }
