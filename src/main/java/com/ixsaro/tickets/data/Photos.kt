package com.ixsaro.tickets.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/** Picked images made into small JPEGs for a ticket, and decoded downsampled for showing. */
object Photos {
    /** Longest side of a stored photo, in pixels. */
    const val MAX_PX = 1280

    /** The picked image as a JPEG whose longest side is at most MAX_PX; throws when it is not an image. */
    fun compress(context: Context, uri: Uri): ByteArray {
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val bmp = decode(bytes, MAX_PX) ?: throw IllegalArgumentException("Not an image")
        val scale = MAX_PX.toFloat() / maxOf(bmp.width, bmp.height)
        val out = if (scale >= 1f) bmp else Bitmap.createScaledBitmap(
            bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true
        )
        return ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    }

    /** Decoded with a power-of-two sample size that keeps the longest side at least maxPx; null when not an image. */
    fun decode(bytes: ByteArray, maxPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
