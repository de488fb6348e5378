/*
 * Tests ticket photos through the UI and through the Photos codec. The file helper writes raw
 * bytes or a red JPEG of a given size into the cache directory. The size helper reads only an
 * image's dimensions. The UI test sends files through the picker's activity result and checks
 * their order on screen, their stored size and format, the viewer, deletion, and a photo whose
 * bytes are not an image. The codec test checks scaling down, sampled decoding, and null on bad
 * input.
 */
package com.ixsaro.tickets.staff

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Photos
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.ui.compressPhotoBytes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// A file of the given bytes, or a w×h JPEG, as the picker would hand it over.
private fun file(name: String, w: Int = 0, h: Int = 0, bytes: ByteArray? = null): Uri {
    // Placed in the app's cache directory, so the file can be handed over as a file Uri.
    val f = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name)
    // When bytes is given they are written as they are, and w and h are ignored.
    f.outputStream().use { out -> bytes?.let { out.write(it) }
        ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, out) }
    return Uri.fromFile(f)
}
/**
 * Decodes bounds only; bytes that are not an image give [-1, -1].
 */
private fun size(b: ByteArray) = BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeByteArray(b, 0, b.size, this) }
    .let { listOf(it.outWidth, it.outHeight) }

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosUiTest : AppTest() {
    /**
     * Stores bytes that are not a picture, captioned Smudged, so the grid has a photo that cannot
     * be decoded.
     */
    override suspend fun seed() { owner(); Repo.addPhoto(ticket("Water damage"), "not a picture".toByteArray(), "After", "Smudged", me) }

    private fun add(uri: Uri, caption: String = "") {
        if (caption.isNotEmpty()) type("Caption", caption)
        tap("Add photo")
        val a = shadowOf(rule.activity)
        // Answers the picker launched by Add photo as if the user chose uri.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
        // Waits for the caption in the grid, not in the caption field.
        if (caption.isNotEmpty()) rule.waitUntil(5_000) { rule.onAllNodes(cell(caption), true).fetchSemanticsNodes().isNotEmpty() }
    }
    /**
     * Leaves out the editable caption field that may hold the same text.
     */
    private fun cell(caption: String) = hasText(caption) and !hasSetTextAction()
    /**
     * Row outweighs column, so a smaller value means higher up, or further left on the same row.
     */
    private fun top(text: String) = rule.onAllNodes(cell(text), true).onFirst().fetchSemanticsNode().boundsInRoot.let { it.top * 10_000 + it.left }

    @Test fun addShowOpenDelete() {
        tap("Water damage", true); tap("Photos")
        add(file("a.jpg", 2000, 1500), "Cracked corner")
        tap("Before"); tap("Fault"); add(file("b.jpg", 600, 800), "Burnt chip")
        // The photo added later is shown first.
        assertTrue(top("Burnt chip") < top("Cracked corner"))
        val stored = Repo.orders.get().result.documents.single().reference.collection("photos").get().result.documents
            .map { it.getBlob("data")!!.toBytes() }
        // 2000×1500 is scaled to 1280 wide, and 1500 × 1280 / 2000 gives 960; 600×800 is kept as
        // it is, and the seeded bytes stay undecodable.
        assertEquals(setOf(listOf(1280, 960), listOf(600, 800), listOf(-1, -1)), stored.map { size(it) }.toSet())
        // Every decodable photo was stored as JPEG, which starts with the bytes FF D8.
        assertTrue(stored.filter { size(it)[0] > 0 }.all { it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() })
        // The viewer shows the photo, so its caption now appears as a content description twice.
        tap("Burnt chip"); waitFor("Close"); rule.onAllNodes(hasContentDescription("Burnt chip")).assertCountEquals(2); tap("Delete")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Burnt chip"), true).fetchSemanticsNodes().isEmpty() }
        // Smudged comes after the remaining photo.
        waitFor("Cracked corner"); assertTrue(top("Cracked corner") < top("Smudged"))
        // Undecodable bytes open with a message instead of a picture.
        tap("Smudged"); waitFor("This photo can't be shown.")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosCodecTest {
    /**
     * The wide 3000×1000 image has its longer side cut to 1280, and 1000 × 1280 / 3000 = 426.67 is
     * cut to 426; the small image is not enlarged.
     */
    @Test fun compressScalesDownOnlyAndDecodeSamples() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val big = Photos.compress(ctx, file("big.jpg", 3000, 1000))
        assertEquals(listOf(1280, 426), size(big))
        assertEquals(listOf(200, 100), size(Photos.compress(ctx, file("small.jpg", 200, 100))))
        // Asking for 300 returns the 1280-wide image at 320, a quarter of its width.
        assertEquals(320, Photos.decode(big, 300)!!.width)
        assertNull(Photos.decode("text".toByteArray(), 300))
        // A file that is not an image gives null.
        assertNull(runBlocking { compressPhotoBytes(ctx, file("x.txt", bytes = byteArrayOf(1, 2))) })
    }
}
