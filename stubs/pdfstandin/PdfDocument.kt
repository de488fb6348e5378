// STAND-IN, not Android's code. android.graphics.pdf.PdfDocument has no PDF backend under Robolectric (startPage
// throws "document is closed!"), so runs and tests opt into this class with the system property
// tickets.pdfStandIn=true, read in PdfMaker.build; without it the real class is used. Each page is a Canvas over a
// white Bitmap (2 px per point); writeTo writes a plain PDF 1.4 file with each page as one JPEG image (DCTDecode).
// It extends the real class so that PdfWriter takes either; the real Page has only a private constructor, so pages
// are made through it by reflection.
package pdfstandin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument.Page
import android.graphics.pdf.PdfDocument.PageInfo
import java.io.ByteArrayOutputStream
import java.io.OutputStream

class PdfDocument : android.graphics.pdf.PdfDocument() {
    private val pages = mutableListOf<Pair<PageInfo, Bitmap>>()

    override fun startPage(pageInfo: PageInfo): Page {
        val bmp = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        pages += pageInfo to bmp
        val canvas = Canvas(bmp).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        return Page::class.java.getDeclaredConstructor(Canvas::class.java, PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, pageInfo)
    }

    // The bitmap already holds what was drawn.
    override fun finishPage(page: Page) {}

    override fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun text(s: String) = pdf.write(s.toByteArray(Charsets.ISO_8859_1))
        // Object n starts at offsets[n - 1]; a stream, when given, follows its dictionary.
        fun obj(dict: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            text("${offsets.size} 0 obj\n$dict\n")
            if (stream != null) { text("stream\n"); pdf.write(stream); text("\nendstream\n") }
            text("endobj\n")
        }
        text("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // Page i is object 3 + 3i; its content stream and its image are the two objects after it.
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${pages.size} >>")
        for ((info, bmp) in pages) {
            val n = offsets.size + 1
            val w = info.pageWidth
            val h = info.pageHeight
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>")
            val draw = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray(Charsets.ISO_8859_1)
            obj("<< /Length ${draw.size} >>", draw)
            val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width ${bmp.width} /Height ${bmp.height} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = pdf.size()
        text("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { text(it.toString().padStart(10, '0') + " 00000 n \n") }
        text("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(out)
    }

    override fun close() { pages.clear() }

    private companion object { const val SCALE = 2 }
}
