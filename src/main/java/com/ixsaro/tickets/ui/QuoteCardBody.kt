/*
 * Renders a quote snapshot as a card body: one row per quoted line, then discount, VAT and total
 * rows, then a status area chosen by the order's quote status. The class only reads the snapshot
 * and order. Its buttons write to two caller-owned flags, setting them to true and never resetting
 * them.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.QuoteSnap

/**
 * Body of the quote card on the customer ticket screen: the quoted lines, the totals
 * and, while the quote is still open, the accept and decline buttons.
 */
internal class QuoteCardBody(
    private val snap: QuoteSnap,
    private val order: Order,
    private val accepting: MutableState<Boolean>,
    private val declining: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            SectionTitle("Quote")
            snap.lines.forEach { l ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The weight makes the description fill the leftover width, which pushes the
                    // amount to the row's right edge.
                    Text(text = "${fmtQty(l.qty)} × ${l.description}", modifier = Modifier.weight(1f))
                    // The amount is recomputed from quantity times unit price rather than read
                    // from the line: for example, quantity 2 at unit 15 shows money(30).
                    Text(text = money(l.qty * l.unit))
                }
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp))
            // Only a positive discount gets a row, and the minus sign is prefixed to the formatted
            // amount, so a zero or negative discount shows nothing.
            if (snap.discount > 0) TotalRow("Discount", "-" + money(snap.discount))
            if (snap.vat > 0) TotalRow("VAT", money(snap.vat))
            // The total row is always shown, even when it is zero.
            TotalRow("Total", money(snap.total), true)
            Spacer(modifier = Modifier.height(8.dp))
            // The status is matched as an exact string, so any value other than these three shows
            // neither a message nor buttons.
            when (order.quoteStatus) {
                "ACCEPTED" -> Text(text = "✔ You accepted this quote", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold)
                "DECLINED" -> Text(text = "✖ You declined this quote", color = MaterialTheme.colorScheme.error)
                "SENT" -> {
                    // The quote is still open: the customer can accept or decline it.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // remember keeps one click lambda across recompositions, so a click only
                        // sets the shared flag and leaves any follow-up to whoever observes it.
                        Button(onClick = remember { { accepting.value = true } }, modifier = Modifier.weight(1f)) {
                            Text("Accept")
                        }
                        OutlinedButton(onClick = remember { { declining.value = true } }, modifier = Modifier.weight(1f)) {
                            Text("Decline")
                        }
                    }
                }
            }
        }
    }
}
