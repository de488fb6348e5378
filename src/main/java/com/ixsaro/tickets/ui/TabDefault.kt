/*
 * Each call yields a fresh mutable integer state that starts at 0.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object TabDefault : () -> MutableState<Int> { override fun invoke() = mutableStateOf(0) }
