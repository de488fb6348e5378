package com.ixsaro.tickets.ui

import java.util.UUID

/** A line being edited in the Quote tab. */
internal data class LineDraft(
    val id: String = UUID.randomUUID().toString().take(8),
    val description: String = "",
    val qty: String = "1",
    val unit: String = "",
)
