package com.ixsaro.tickets.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Grid span of the item at the given index. */
private class ItemSpanAt(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Span is chosen per item by looking it up at this index; index must be within items.
     */
    override fun invoke(sc: LazyGridItemSpanScope, idx: Int): GridItemSpan = span(sc, items[idx])
}
