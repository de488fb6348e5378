/*
 * Builds the body of a lazy list for the company address book: a header row with company and
 * people totals, one clickable card per account, and a placeholder card when there are no
 * accounts. It returns a LazyListScope extension lambda instead of emitting UI itself, so the
 * caller runs it inside a lazy list. Tapping a card passes that account's id to onOpen. Cards are
 * keyed by account id, which lets the list keep each item's identity when accounts are reordered.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun BusinessClientsListContent(
    data: AppData,
    onOpen: (String) -> Unit,
  ): LazyListScope.() -> Unit = {
    item {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the leftover width, which pushes the totals text to
            // the right edge.
            Text("Company's address book", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                "${data.accounts.size} companies · ${data.people.size} people",
                fontSize = 11.sp, color = InkMuted
            )
        }
    }
    items(data.accounts, key = { it.id }) { a ->
        val count = data.people.count { it.accountId == a.id && !it.isArchived }
        // The card's person count includes only unarchived people whose accountId matches this
        // account. The header total instead counts every entry in data.people.
        Surface(
            Modifier.fillMaxWidth().clickable { onOpen(a.id) },
            shape = RoundedCornerShape(14.dp),
            color = Surface1, border = BorderStroke(1.dp, Stroke)
        ) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(38.dp).clip(CircleShape).background(BlackSoft),
                    contentAlignment = Alignment.Center
                ) {
                    // The initials badge uses the first two characters of the name, uppercased.
                    // For example, "acme" shows "AC", a one-character name shows one letter, and
                    // an empty name leaves the badge blank.
                    Text(
                        a.name.take(2).uppercase(), fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold, color = Color(0xFFF6F7FF)
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The weighted column fills the rest of the row, so long names and subtitles are
                // cut off with an ellipsis instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(
                        a.name, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // Non-null parts are joined with " · ", and takeIf turns a blank address or
                    // blank notes into null so they are dropped. For example, count 1, address
                    // "Main St" and notes "" give "1 person · Main St". Count 0 with no address or
                    // notes gives just "0 people".
                    val sub = listOfNotNull(
                        if (count == 1) "1 person" else "$count people",
                        a.address?.takeIf { it.isNotBlank() },
                        a.notes?.takeIf { it.isNotBlank() }
                    ).joinToString(" · ")
                    Text(sub, fontSize = 11.sp, color = InkMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
    if (data.accounts.isEmpty()) item {
        // This placeholder is added only when there are no accounts, so in that case it appears
        // right below the header.
        Surface(
            Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
            color = Surface1, border = BorderStroke(1.dp, Stroke)
        ) {
            Column(
                Modifier.padding(26.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("No companies yet. Tap + to add one.", color = InkMuted, fontSize = 12.sp)
            }
        }
    }
}
