package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsaro.tickets.data.StoreInfo

/**
 * Trims every field and lowercases the email before copying. Manager ids go out as a Set, so
 * duplicates collapse. Blank fields are saved as empty strings.
 */
internal fun StoreDialogSave(
  onSave: (com.ixsaro.tickets.data.StoreInfo, Set<String>) -> Unit,
  store: com.ixsaro.tickets.data.StoreInfo,
  managerIds: SnapshotStateList<String>,
  townState: MutableState<String>,
  nameState: MutableState<String>,
  addressState: MutableState<String>,
  contactState: MutableState<String>,
  phoneState: MutableState<String>,
  emailState: MutableState<String>,
): () -> Unit = {val town = townState.value.trim(); val name = nameState.value.trim(); val address = addressState.value.trim(); val contact = contactState.value.trim(); val phone = phoneState.value.trim(); val email = emailState.value.trim().lowercase(); onSave(store.copy(name = name, town = town, address = address, contactName = contact, phone = phone, email = email), managerIds.toSet())}
