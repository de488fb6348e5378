package com.ixsaro.tickets.data

/** A photo on a ticket; bytes hold the JPEG. */
class OrderPhoto(
    val id: String,
    val kind: String,
    val caption: String,
    val bytes: ByteArray,
    val byName: String,
    val createdAt: Long,
)
