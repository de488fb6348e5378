/*
 * Builds and shows an editable quote for one ticket order. QuoteTab holds the quote as text line
 * drafts plus a discount string and re-parses them on every recomposition into a working Pricing.
 * computeTotals turns that Pricing into the totals shown on screen. Save, WhatsApp, PDF and in-app
 * send all use that same working Pricing, so what is sent matches what is displayed. quoteText
 * renders a Pricing and the business VAT rate as a plain message, using computeTotals in the same
 * way.
 */
package com.ixsaro.tickets.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Pricing
import com.ixsaro.tickets.data.QuoteLine
import com.ixsaro.tickets.data.Repo
import com.ixsaro.tickets.data.computeTotals
import com.ixsaro.tickets.pdf.DocType

/** Shared WhatsApp text for a quote (used by the Quote tab button). */
fun quoteText(o: Order, p: Pricing, b: BusinessInfo): String {
    // Totals come from the same computeTotals call the tab uses, so the message figures match the
    // on-screen ones when QuoteTab passes its working pricing.
    val t = computeTotals(p, b.vatRate)
    // Each quote line becomes one message line; the lines are joined with newlines and followed by
    // a blank line.
    val lines = p.lines.joinToString("\n") { QuoteTextLineFormatter(it) }
    return buildString {
        append("Hi ${o.customerName}, here is your quote from ${b.name} for ticket ${o.orderNo} (${o.title}):\n\n")
        append("$lines\n\n")
        // Discount and VAT lines are added only when positive. The total line is always present,
        // wrapped in asterisks so WhatsApp shows it in bold.
        if (t.discount > 0) append("Discount: -${money(t.discount)}\n")
        if (b.vatRate > 0) append("VAT (${fmtQty(b.vatRate)}%): ${money(t.vat)}\n")
        append("*TOTAL: ${money(t.total)}*\n\n")
        append("Please reply YES to go ahead.")
    }
}

/** Editable quick-quote: build a quote (spares/hardware/labour) before anything is billed. */
@Composable
fun QuoteTab(o: Order, pricing: Pricing, data: AppData, onPdf: (DocType, Pricing) -> Unit) {
    val ctx = LocalContext.current
    // Keyed on pricing, so a new stored Pricing rebuilds the drafts and drops unsaved edits.
    // Numbers are turned back into editable strings with fmtQty. An empty pricing still gets one
    // blank draft, so there is always a row to type into.
    val lines = remember(pricing) {
        mutableStateListOf<LineDraft>().apply {
            pricing.lines.forEach { add(LineDraft(it.id, it.description, fmtQty(it.qty), fmtQty(it.unit))) }
            if (isEmpty()) add(LineDraft())
        }
    }
    // A discount of zero or less shows as an empty field rather than "0".
    var discount by remember(pricing) { mutableStateOf(if (pricing.discount > 0) fmtQty(pricing.discount) else "") }
    // Not keyed on pricing, so an open confirm dialog stays open when the stored quote changes.
    var confirmSend by remember { mutableStateOf(false) }

    // Rebuilt from the drafts on every recomposition. Lines with a blank description are dropped.
    // A quantity that parses to 0 or less becomes 1, so qty "0" with price "25" counts as 1 × 25 =
    // 25.
    val working = Pricing(
        lines = lines.filter { it.description.isNotBlank() }.map {
            QuoteLine(it.id, it.description.trim(), (parseNum(it.qty).takeIf { q -> q > 0 } ?: 1.0), parseNum(it.unit))
        },
        discount = parseNum(discount),
    )
    val totals = computeTotals(working, data.business.vatRate)
    // Compares the parsed quote with the stored one using equals. Save is enabled only when they
    // differ.
    val dirty = working != pricing

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "Spares, hardware and labour – prices excl. VAT. Only admins see this.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Only these three statuses show a card; a blank or any other status shows nothing.
        when (o.quoteStatus) {
            "ACCEPTED" -> StatusCard("✔ Customer ACCEPTED the quote", Color(0xFFC8E6C9))
            "SENT"     -> StatusCard("⏳ Sent to the customer – waiting for them to accept", Color(0xFFFFF3E0))
            "DECLINED" -> StatusCard("✖ Customer DECLINED" + (if (o.quoteNote.isNotBlank()) ": ${o.quoteNote}" else ""), Color(0xFFFFCDD2))
        }

        // Each field edit replaces the draft at index i with a copy. Changing the snapshot list
        // element is what triggers recomposition.
        lines.forEachIndexed { i, ld ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = ld.description, onValueChange = { lines[i] = ld.copy(description = it) },
                            label = { Text("Description") }, modifier = Modifier.weight(1f),
                        )
                        // Removing the last row adds a blank draft back, so the list is never
                        // empty.
                        IconButton(onClick = {
                            lines.removeAt(i)
                            if (lines.isEmpty()) lines.add(LineDraft())
                        }) { Text("✕", color = BrandDanger, fontSize = 16.sp) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Uses the same fall-back-to-1 rule as working, so the per-line preview
                        // matches the totals. Rows with a blank description still show a preview
                        // even though they are left out of the totals.
                        val q = parseNum(ld.qty).takeIf { it > 0 } ?: 1.0
                        OutlinedTextField(
                            value = ld.qty, onValueChange = { lines[i] = ld.copy(qty = it) },
                            label = { Text("Qty") }, singleLine = true, modifier = Modifier.weight(0.6f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                        Spacer(Modifier.width(6.dp))
                        OutlinedTextField(
                            value = ld.unit, onValueChange = { lines[i] = ld.copy(unit = it) },
                            label = { Text("Price each") }, singleLine = true, modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(money(q * parseNum(ld.unit)), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        OutlinedButton(onClick = { lines.add(LineDraft()) }) {
            Text("+ Add line")
        }

        OutlinedTextField(
            value = discount, onValueChange = { discount = it }, label = { Text("Discount") },
            singleLine = true, modifier = Modifier.width(180.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Spacer(Modifier.height(6.dp))
        TotalRow("Subtotal", money(totals.subtotal))
        if (totals.discount > 0) TotalRow("Discount", "-${money(totals.discount)}")
        if (data.business.vatRate > 0) TotalRow("VAT (${fmtQty(data.business.vatRate)}%)", money(totals.vat))
        TotalRow("Total", money(totals.total), true)
        Spacer(Modifier.height(8.dp))

        // Writes the working quote to the stored order. The button reads "Saved" and is disabled
        // whenever nothing differs.
        Button(onClick = { Repo.savePricing(o.id, working) }, modifier = Modifier.fillMaxWidth(), enabled = dirty) {
            Text(if (dirty) "Save quote" else "Saved")
        }

        // ── Send-to-app (in-app accept/decline) ──────────────────
        val canSend = working.lines.isNotEmpty() && o.customerUid.isNotBlank()
        // Enabled only when at least one non-blank line exists and the customer has an app login.
        // Pressing it only opens the confirmation dialog; nothing is sent yet.
        Button(onClick = { confirmSend = true }, modifier = Modifier.fillMaxWidth(), enabled = canSend) {
            Text(if (o.quoteStatus.isBlank()) "Send quote to customer's app" else "Re-send quote to customer's app")
        }
        if (o.customerUid.isBlank()) {
            Text("Customer has no app login – use WhatsApp or the PDF instead.", style = MaterialTheme.typography.bodySmall)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            val canUse = working.lines.isNotEmpty()
            // Shown only when a phone number is set. It saves first so the stored quote matches
            // the message that is sent.
            if (o.customerPhone.isNotBlank()) {
                Button(
                    onClick = {
                        Repo.savePricing(o.id, working)
                        whatsappCustomer(ctx, o, data, quoteText(o, working, data.business))
                    },
                    modifier = Modifier.weight(1f), enabled = canUse,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366)),
                ) { Text("Send quote via WhatsApp") }
            }
            // Also saves first, then passes the working pricing itself to onPdf.
            OutlinedButton(
                onClick = { Repo.savePricing(o.id, working); onPdf(DocType.QUOTE, working) },
                modifier = Modifier.weight(1f), enabled = canUse,
            ) { Text("Quote to PDF") }
        }
        Text("Quick quote only – nothing is invoiced from here.", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(30.dp))
    }

    // Pressing Send calls Repo.sendQuote with the working quote, the VAT rate and the current
    // user. The trailing lambda clears confirmSend, which removes the dialog. The dialog text
    // shows the same total as the Total row.
    if (confirmSend) ConfirmDialog(
        "Send quote?",
        "Send this quote for ${money(totals.total)} to ${o.customerName}'s app? They can accept or decline it there.",
        "Send",
        { Repo.sendQuote(o, working, data.business.vatRate, data.me) },
    ) { confirmSend = false }
}

@Composable
private fun StatusCard(text: String, color: Color) {
    // The text colour is fixed dark so it stays readable on the light status colours passed in by
    // QuoteTab.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = color)) {
        Text(text, Modifier.padding(10.dp), color = Color(0xFF212121), fontWeight = FontWeight.SemiBold)
    }
}
