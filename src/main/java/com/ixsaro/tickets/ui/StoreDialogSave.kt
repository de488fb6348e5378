/*
 * Returns a save callback that copies store with its name, town, address, contact name and phone
 * trimmed and its email trimmed and lowercased. It passes that copy to onSave along with a set
 * copy of managerIds, so duplicate ids collapse and later list edits don't change the passed set.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsaro.tickets.data.StoreInfo

internal fun StoreDialogSave(
  onSave: (StoreInfo, Set<String>) -> Unit,
  store: StoreInfo,
  managerIds: SnapshotStateList<String>,
  townState: MutableState<String>,
  nameState: MutableState<String>,
  addressState: MutableState<String>,
  contactState: MutableState<String>,
  phoneState: MutableState<String>,
  emailState: MutableState<String>,
): () -> Unit = {onSave(store.copy(name = nameState.value.trim(), town = townState.value.trim(), address = addressState.value.trim(), contactName = contactState.value.trim(), phone = phoneState.value.trim(), email = emailState.value.trim().lowercase()), managerIds.toSet())}
