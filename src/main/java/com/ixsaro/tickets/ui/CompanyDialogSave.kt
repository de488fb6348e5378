/*
 * Returns a save callback that copies account with the trimmed name, address and notes from the
 * dialog states, keeps its other fields, and passes the copy to onSave.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import com.ixsaro.tickets.data.Account

internal fun CompanyDialogSave(
  onSave: (Account) -> Unit,
  account: Account,
  nameState: MutableState<String>,
  addressState: MutableState<String>,
  notesState: MutableState<String>,
): () -> Unit = {onSave(account.copy(
        name = nameState.value.trim(),
        address = addressState.value.trim(),
        notes = notesState.value.trim()))}
