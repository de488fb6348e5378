/*
 * Each call yields a fresh mutable boolean state, initially false.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MineOnlyDefault : () -> MutableState<Boolean> { override fun invoke() = mutableStateOf(false) }
