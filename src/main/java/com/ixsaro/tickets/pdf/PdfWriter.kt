/*
 * Lays out text and rules down A4 pages using one cursor, y, which callers read and move directly.
 * newPage finishes any open page and starts the next one; ensure breaks to a new page when a block
 * of a given height would cross the bottom margin; finish closes the last page. newPage must be
 * called before any drawing, because canvas is unset until then. wrapped both measures and draws,
 * so callers measure with draw=false, call ensure, then draw.
 */
package com.ixsaro.tickets.pdf

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument

/** Minimal A4 text composer with word-wrap and page breaks. Coordinates are PDF points
 *  (top-left origin, y grows downward) — which matches android.graphics.Canvas. */
internal class PdfWriter(private val doc: PdfDocument) {

    val pageW = 595   // A4 width in points
    val pageH = 842   // A4 height in points
    val margin = 40f

    lateinit var canvas: Canvas
    var y = 0f
    private var page: PdfDocument.Page? = null
    private var pageNo = 0

    val text = Paint().apply { textSize = 10f; color = Color.BLACK; isAntiAlias = true }
    /**
     * Each derived paint copies text's settings: bold is 10pt bold, big is 18pt bold, grey is 9pt
     * dark grey.
     */
    val bold = Paint(text).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    val big = Paint(bold).apply { textSize = 18f }
    val grey = Paint(text).apply { color = Color.DKGRAY; textSize = 9f }
    val line = Paint().apply { color = Color.LTGRAY; strokeWidth = 1f }

    fun newPage() {
        page?.let { doc.finishPage(it) }
        pageNo++
        val p = doc.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNo).create())
        page = p
        canvas = p.canvas
        y = margin
    }

    fun ensure(h: Float) {
        // The usable bottom is 842 - 40 = 802; a block that would cross it starts on a fresh page.
        if (y + h > pageH - margin) newPage()
    }

    fun finish() {
        page?.let { doc.finishPage(it) }
        page = null
    }

    /** Word-wraps [s] at [width] and draws it. Returns the height consumed. */
    fun wrapped(
        s: String,
        x: Float,
        width: Float,
        paint: Paint,
        draw: Boolean = true,
        startY: Float = y,
    ): Float {
        // Line height is 1.3 times the text size, e.g. 13pt for 10pt text.
        val lh = paint.textSize * 1.3f
        var lines = 0
        var yy = startY
        for (para in s.split("\n")) {
            var rest = para
            // An empty paragraph, such as two newlines in a row, still takes one line height.
            if (rest.isEmpty()) { lines++; yy += lh; continue }
            while (rest.isNotEmpty()) {
                var n = paint.breakText(rest, true, width, null)
                if (n < rest.length) {
                    // Backs up to the last space at or before the cut so words stay whole. A word
                    // wider than the column has no earlier space, so it is split mid-word.
                    val sp = rest.lastIndexOf(' ', n)
                    if (sp > 0) n = sp + 1
                }
                // Ensures progress when not even one character fits, so the loop always ends.
                if (n <= 0) n = 1
                // The baseline sits textSize below the top of the line; trailing spaces left by
                // the break are trimmed.
                if (draw) canvas.drawText(rest.substring(0, n).trimEnd(), x, yy + paint.textSize, paint)
                rest = rest.substring(n)
                yy += lh
                lines++
            }
        }
        // The height is the same whether or not the text is drawn, e.g. three 10pt lines give
        // 39pt.
        return lines * lh
    }

    fun para(s: String, paint: Paint = text, x: Float = margin, width: Float = pageW - 2 * margin) {
        if (s.isBlank()) return
        val h = wrapped(s, x, width, paint, draw = false)
        // The whole paragraph moves to the next page if it does not fit below the cursor.
        ensure(h)
        y += wrapped(s, x, width, paint)
    }

    fun gap(h: Float = 8f) { y += h }

    fun rule() {
        // Each rule takes 6pt, with the line drawn 2pt below the cursor.
        ensure(6f)
        canvas.drawLine(margin, y + 2, pageW - margin, y + 2, line)
        y += 6f
    }
}
