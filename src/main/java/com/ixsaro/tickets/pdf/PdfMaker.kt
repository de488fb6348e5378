/*
 * Renders a quote or job card for one order onto A4 pages, writes it to a PDF file in the app
 * cache, and can then hand that file to other apps. build drives a PdfWriter whose cursor y is
 * shared state: the header, customer block and type-specific body each draw at y and advance it,
 * while the writer handles page breaks. The document is finished before writeTo and closed after
 * it. share takes the returned file and exposes it through a FileProvider content URI.
 */
package com.ixsaro.tickets.pdf

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.ixsaro.tickets.R
import com.ixsaro.tickets.data.BusinessInfo
import com.ixsaro.tickets.data.Order
import com.ixsaro.tickets.data.Pricing
import com.ixsaro.tickets.data.computeTotals
import com.ixsaro.tickets.ui.fmtDate
import com.ixsaro.tickets.ui.fmtQty
import com.ixsaro.tickets.ui.money
import java.io.File
import java.io.FileOutputStream

/** Orchestrates rendering a document and sharing it via the share sheet. */
object PdfMaker {

    /**
     * Draws in one pass from top to bottom, so the order of sections here is their order on the
     * pages. Returns the written file, replacing any earlier file with the same type and order
     * number.
     */
    fun build(
        context: Context,
        type: DocType,
        order: Order,
        business: BusinessInfo,
        pricing: Pricing,
        notes: String = "",
    ): File {
        // Runs and tests opt into the stand-in with -Dtickets.pdfStandIn=true (no PDF backend under Robolectric).
        val doc = if (System.getProperty("tickets.pdfStandIn") == "true") pdfstandin.PdfDocument() else PdfDocument()
        val w = PdfWriter(doc)
        // A page must be started before anything touches the canvas, since canvas is lateinit and
        // only newPage sets it.
        w.newPage()

        // Right edge of the printable area, 595 - 40 = 555; right-aligned text starts at rightX
        // minus its measured width.
        val rightX = w.pageW - w.margin

        // ---- Header: logo (supplied asset, drawn at correct aspect) + heading
        var headerTextX = w.margin
        try {
            BitmapFactory.decodeResource(context.resources, R.drawable.bcs_logo)?.let { bmp ->
                val targetH = 44f
                // Keeps the bitmap's aspect ratio at a fixed 44pt height, e.g. a 200x100 bitmap is
                // drawn 88pt wide.
                val logoW = bmp.width * targetH / bmp.height
                w.canvas.drawBitmap(
                    bmp, null, RectF(w.margin, w.y, w.margin + logoW, w.y + targetH), Paint(Paint.FILTER_BITMAP_FLAG)
                )
                // Text starts 10pt right of the logo; if no logo is decoded it stays at the
                // margin.
                headerTextX = w.margin + logoW + 10f
            }
        } catch (e: Exception) {
            // Logo is optional; the header falls back to text only.
        }
        // Business name beside the logo, document title right-aligned.
        w.canvas.drawText(business.name, headerTextX, w.y + 18, w.big)
        val titW = w.big.measureText(type.title)
        w.canvas.drawText(type.title, rightX - titW, w.y + 18, w.big)
        // Moves the cursor below the 18pt heading line, before the two side-by-side blocks.
        w.y += 26
        // Address block — blank fields are left out.
        val bizInfoX = headerTextX
        // The address block and the meta block both start at startY, so each is measured from
        // there and the cursor advances once, by the taller of the two.
        val startY = w.y
        // When a logo has shifted the text right, at least 22pt is reserved even if every address
        // field is blank.
        val hBiz = maxOf(
            w.wrapped(
                listOf(
                    business.address.takeIf { it.isNotBlank() },
                    business.phone.takeIf { it.isNotBlank() },
                    business.email.takeIf { it.isNotBlank() },
                    business.vatNo.takeIf { it.isNotBlank() }?.let { "VAT No: $it" },
                ).filterNotNull().joinToString("\n"),
                bizInfoX, 260f, w.grey,
            ),
            if (bizInfoX > w.margin) 22f else 0f
        )
        // A 170pt column ending at rightX. trim removes the trailing newline that appendLine
        // leaves when no technician line follows.
        val hMeta = w.wrapped(
            buildString {
                // Only quotes get the prefix, e.g. order 1042 prints as Q-1042 on a quote and as
                // 1042 on a job card.
                val numPrefix = if (type == DocType.QUOTE) "Q-" else ""
                appendLine("No: $numPrefix${order.orderNo}")
                // The date printed is the time of rendering, not a date taken from the order.
                appendLine("Date: ${fmtDate(System.currentTimeMillis())}")
                if (type == DocType.JOB_CARD) appendLine("Status: ${order.stageName}")
                if (type == DocType.JOB_CARD && order.assignedName.isNotBlank())
                    append("Technician: ${order.assignedName}")
            }.trim(),
            rightX - 170f, 170f, w.text, true, startY,
        )
        // E.g. three grey address lines (3 x 11.7 = 35.1) against two 10pt meta lines (26) advance
        // y by 35.1 + 10.
        w.y = startY + maxOf(hBiz, hMeta) + 10f
        w.rule()

        // ---- Customer + job
        w.para("Customer", w.bold)
        // para skips blank text, so if no customer field is filled, nothing is drawn under the
        // heading.
        w.para(
            listOf(
                order.bizLabel.takeIf { it.isNotBlank() },
                order.customerName.takeIf { it.isNotBlank() },
                order.customerPhone.takeIf { it.isNotBlank() },
                order.customerEmail.takeIf { it.isNotBlank() },
                order.customerAddress.takeIf { it.isNotBlank() },
            ).filterNotNull().joinToString("\n")
        )
        w.gap()

        w.para(order.title, w.bold)
        w.para(order.description)
        w.gap()

        if (type == DocType.QUOTE) {
            // --- Itemised quote table ---
            val colDesc = w.margin
            // Columns sit at fixed x positions that do not scale to the content; long item text
            // wraps inside the description column instead.
            val colQty = 330f
            val colUnit = 400f
            val colTot = rightX

            // header row
            w.ensure(40f)
            // The preceding ensure(40f) keeps this 18pt header band from sitting alone at the
            // bottom of a page.
            w.canvas.drawRect(
                RectF(w.margin, w.y, rightX, w.y + 18),
                Paint().apply { color = Color.rgb(227, 238, 251) },
            )
            w.canvas.drawText("Item", colDesc + 4, w.y + 13, w.bold)
            w.canvas.drawText("Qty", colQty, w.y + 13, w.bold)
            w.canvas.drawText("Unit price", colUnit, w.y + 13, w.bold)
            w.canvas.drawText("Total", colTot - w.bold.measureText("Total") - 4, w.y + 13, w.bold)
            w.y += 22

            for (line in pricing.lines) {
                // Description column width is 330 - 40 - 12 = 278pt.
                val descWidth = colQty - colDesc - 12
                // The first call only measures, so the whole row can move to a new page before any
                // of it is drawn. The second call then draws at that rowTop.
                val h = w.wrapped(line.description, colDesc + 4, descWidth, w.text, draw = false)
                w.ensure(h + 6)
                val rowTop = w.y
                w.wrapped(line.description, colDesc + 4, descWidth, w.text, draw = true, startY = rowTop)
                // Qty, unit price and total are drawn on the row's first baseline; the row's
                // height comes from the wrapped description alone.
                w.canvas.drawText(fmtQty(line.qty), colQty, rowTop + 10, w.text)
                w.canvas.drawText(money(line.unit), colUnit, rowTop + 10, w.text)
                val tot = money(line.unit * line.qty)
                w.canvas.drawText(tot, colTot - w.text.measureText(tot) - 4, rowTop + 10, w.text)
                // E.g. a two-line description gives h = 26, so the next row starts 30pt lower,
                // plus the 6pt taken by the rule.
                w.y = rowTop + h + 4
                w.rule()
            }

            // totals block
            val t = computeTotals(pricing, business.vatRate)
            // Discount is listed only when positive, and VAT only when the rate is above zero.
            val rows = mutableListOf<Pair<String, String>>()
            rows += "Subtotal" to money(t.subtotal)
            if (t.discount > 0) rows += "Discount" to "-" + money(t.discount)
            if (business.vatRate > 0) rows += "VAT (${fmtQty(business.vatRate)}%)" to money(t.vat)
            rows += "TOTAL" to money(t.total)

            w.gap(4f)
            rows.forEach { (label, value) ->
                val isTotal = label == "TOTAL"
                val p = if (isTotal) w.bold else w.text
                w.ensure(16f)
                // Labels start at a fixed x of 380; values are right-aligned to the table's right
                // edge.
                w.canvas.drawText(label, 380f, w.y + 11, p)
                w.canvas.drawText(value, colTot - p.measureText(value) - 4, w.y + 11, p)
                w.y += 16
            }

            w.gap(10f)
            if (business.bankDetails.isNotBlank()) {
                w.para("Banking details", w.bold)
                w.para(business.bankDetails)
                w.gap()
            }
            if (business.terms.isNotBlank()) {
                w.para("Terms", w.bold)
                w.para(business.terms, w.grey)
            }
        } else {
            // --- Job card ---
            if (notes.isNotBlank()) {
                w.para("Workshop notes", w.bold)
                w.para(notes)
                w.gap()
            }
            if (pricing.lines.isNotEmpty()) {
                w.para("Parts", w.bold)
                // Each part becomes a checkbox line such as "[  ]  2 x Filter", with the quantity
                // formatted by fmtQty.
                pricing.lines.forEach { w.para("[  ]  ${fmtQty(it.qty)} x ${it.description}") }
                w.gap()
            }
            if (order.findings.isNotBlank()) {
                w.para("What we found", w.bold)
                w.para(order.findings)
                w.gap()
            }
            // The heading is always printed. With no resolution, six rules spaced 20pt apart (14
            // gap plus 6 rule) are drawn below it instead.
            w.para("Work done", w.bold)
            if (order.resolution.isNotBlank()) {
                w.para(order.resolution)
                w.gap()
            } else {
                // Blank lines for handwritten notes.
                repeat(6) { w.gap(14f); w.rule() }
            }
            w.gap(20f)
            w.para("Technician: __________________    Customer signature: __________________    Date: __________")
        }

        // Must run before writeTo, so the last page is included in the output.
        w.finish()

        val dir = File(context.cacheDir, "pdfs").apply { mkdirs() }
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore,
        // e.g. "A/12 3" becomes "A_12_3".
        val safeNo = order.orderNo.replace(Regex("[^A-Za-z0-9_-]"), "_")
        // E.g. quote_A_12_3.pdf; the same type and order number always map to the same path.
        val file = File(dir, "${type.name.lowercase()}_$safeNo.pdf")
        FileOutputStream(file).use { doc.writeTo(it) }
        doc.close()
        return file
    }

    /** Opens the system share sheet for [file]. */
    fun share(context: Context, file: File, subject: String) {
        // getUriForFile throws unless a FileProvider with this authority is configured with paths
        // that cover the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // Lets the receiving app read the content URI without any storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when context is not an Activity.
        context.startActivity(Intent.createChooser(intent, "Share PDF").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
