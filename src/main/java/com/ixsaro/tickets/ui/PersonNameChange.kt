package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState

/**
 * Stores the raw text untrimmed; trimming happens only on save.
 */
private fun PersonNameChange(nameState: MutableState<String>): (String) -> Unit = {nameState.value = it}
