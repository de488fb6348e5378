/*
 * Shows each collected string as a snackbar; emit suspends until that snackbar is dismissed.
 */
package com.ixsaro.tickets.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
