/*
 * Returns a save callback that builds a copy of person from the dialog states. Name and phone are
 * trimmed, email is trimmed and lowercased, and level is used as is. Store ids are emptied when
 * the level is "HEAD"; otherwise they are copied from picked as it stands at save time.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsaro.tickets.data.AccountPerson

internal fun PersonDialogSave(
  onSave: (AccountPerson) -> Unit,
  person: AccountPerson,
  picked: SnapshotStateList<String>,
  nameState: MutableState<String>,
  emailState: MutableState<String>,
  phoneState: MutableState<String>,
  levelState: MutableState<String>,
): () -> Unit = {onSave(person.copy(
        name = nameState.value.trim(),
        email = emailState.value.trim().lowercase(),
        phone = phoneState.value.trim(),
        level = levelState.value,
        storeIds = if (levelState.value == "HEAD") emptyList() else picked.toList()))}
