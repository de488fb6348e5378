/*
 * Returns a select-all callback. When all is true, it removes every listed store id from picked.
 * Otherwise it adds each missing id once, so the ids in picked stay unique.
 */
package com.ixsaro.tickets.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ixsaro.tickets.data.StoreInfo

internal fun PersonStoresToggleAll(
  all: Boolean,
  picked: SnapshotStateList<String>,
  stores: List<StoreInfo>,
): () -> Unit = { if (all) picked.removeAll(stores.map { it.id }) else stores.forEach { if (!picked.contains(it.id)) picked.add(it.id) } }
