/*
 * Renders one cell of a lazy photo grid from a shared item list, reading the entry at the given
 * index as an OrderPhoto. It decodes a thumbnail from the photo's bytes, shows it cropped inside a
 * rounded grey square, and lists the kind and an optional caption below. A tap stores the photo in
 * the shared MutableState, so whoever observes that state learns which photo was picked.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixsaro.tickets.data.OrderPhoto
import com.ixsaro.tickets.data.Photos

/** Photo grid cell: thumbnail, kind and caption; a tap opens the photo. */
internal class ItemContent(private val items: List<Any?>, private val viewing: MutableState<OrderPhoto?>) {
    @Composable fun LazyGridItemScope.Item(index: Int) {
        // The index must lie within items, and the entry must be an OrderPhoto, or the cast
        // throws.
        val p = items[index] as OrderPhoto
        // Decoding reruns only when the photo id or the byte count changes; a null result leaves
        // no image.
        val bmp = remember(p.id, p.bytes.size) { Photos.decode(p.bytes, 300)?.asImageBitmap() }
        Column(
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            modifier = Modifier.clickable { viewing.value = p },
        ) {
            // The aspect ratio of 1 keeps every cell square, and the grey background shows when
            // there is no bitmap.
            Box(
                Modifier.fillMaxWidth().aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp)).background(Color.LightGray)
            ) {
                if (bmp != null) Image(
                    bmp, contentDescription = p.caption,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Text(p.kind, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            // A blank caption adds no line; a long caption is cut to one line with an ellipsis.
            if (p.caption.isNotBlank()) Text(
                p.caption, style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
