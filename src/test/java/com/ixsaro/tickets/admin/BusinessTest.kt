/*
 * Checks that the business name and VAT rate saved under Business details reach a ticket's quote
 * screen and its PDF. TextCanvas collects every string drawn on a canvas, so the PDF's text can be
 * checked as a list of strings.
 */
package com.ixsaro.tickets.admin

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.test.*
import com.ixsaro.tickets.AppTest
import com.ixsaro.tickets.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLegacyCanvas

/** Keeps every string drawn on a canvas, so the PDF's text can be read. */
@Implements(Canvas::class)
class TextCanvas : ShadowLegacyCanvas() {
    /**
     * Only records the text; nothing is actually drawn.
     */
    @Implementation override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
    /**
     * Shared across every test in the process and never cleared.
     */
    companion object { val drawn = mutableListOf<String>() }
}

@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [TextCanvas::class])
class BusinessTest : AppTest() {
    override suspend fun seed() {
        owner(); ticket("T1", "new")
        Repo.db.collection("pricing").document("T1").set(mapOf("lines" to listOf(mapOf("id" to "a", "description" to "Screen", "qty" to 1, "unit" to 100))))
    }

    @Test fun nameAndVatRateReachQuoteTotalsAndPdf() {
        menu("Business details")
        type("Business name", "Fix-It Ltd"); type("VAT rate (%)", "20"); click("Save")
        assertEquals("Fix-It Ltd" to 20.0, doc("settings/business").let { it.getString("name") to it.get("vatRate") })
        click("T1 – Job T1"); click("Quote")
        // The seeded line is 1 × 100, so VAT at 20% is 20.00 and the total is 120.00.
        waitFor("VAT (20%)"); waitFor("R 20.00"); waitFor("R 120.00")
        // Set before the export is started, so it is in place when the PDF code runs.
        System.setProperty("tickets.pdfStandIn", "true")
        click("Quote to PDF")
        assertTrue(TextCanvas.drawn.containsAll(listOf("Fix-It Ltd", "VAT (20%)", "R 120.00")))
    }
}
