package com.ixsaro.tickets.ui

import android.content.Context
import android.net.Uri

import com.ixsaro.tickets.data.Photos

/** Compresses the picked photo; null if that fails. */
internal suspend fun compressPhotoBytes(context: Context, uri: Uri): ByteArray? =
    try {
        // Any exception from compression becomes null, so callers only check for null.
        Photos.compress(context, uri)
    } catch (e: Exception) {
        null
    }
