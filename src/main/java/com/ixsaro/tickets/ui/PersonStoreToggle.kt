/*
 * Returns a callback that toggles store.id in picked: it removes the id if present and otherwise
 * appends it.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsaro.tickets.data.StoreInfo

internal fun PersonStoreToggle(
  picked: SnapshotStateList<String>,
  store: StoreInfo,
): () -> Unit = {if (picked.contains(store.id)) picked.remove(store.id) else picked.add(store.id)}
