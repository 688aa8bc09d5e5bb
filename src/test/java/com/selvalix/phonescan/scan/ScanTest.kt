package com.selvalix.phonescan.scan

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A w×h JPEG: left half red, right half blue. */
fun halves(w: Int, h: Int): ByteArray {
    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    Canvas(b).apply {
        drawColor(Color.BLUE)
        drawRect(0f, 0f, w / 2f, h.toFloat(), Paint().apply { color = Color.RED })
    }
    return GallerySaver.encode(b)
}

/** FileProvider keeps its roots in a static map, which outlives each test's own app folders. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

private fun Int.isRed() = Color.red(this) > 200 && Color.blue(this) < 60

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {

    @Test
    fun warpWithCropsAnAxisAlignedQuadAndWarpsATiltedOneToItsSize() {
        val crop = CaptureProcessor.warpWith(halves(400, 300), 0, Quad.fromRect(RelRect(0f, 0f, 0.5f, 1f)))
        assertEquals(200 to 300, crop.width to crop.height)
        assertTrue(crop.getPixel(190, 150).isRed())
        // The whole frame, unturned and within the output limit, still comes back as its own bitmap.
        val whole = CaptureProcessor.warpWith(halves(400, 300), 0, Quad.fromRect(RelRect(0f, 0f, 1f, 1f)))
        assertTrue(!whole.isRecycled && whole.getPixel(10, 10).isRed())

        val tilted = Quad(Pt(0.1f, 0.1f), Pt(0.9f, 0.2f), Pt(0.9f, 0.9f), Pt(0.1f, 0.8f))
        val warped = CaptureProcessor.warpWith(halves(400, 400), 0, tilted)
        assertEquals(322 to 280, warped.width to warped.height)
        assertTrue(warped.getPixel(20, 140).isRed())
        assertTrue(Color.blue(warped.getPixel(300, 140)) > 200)
    }

    @Test
    fun aQuarterTurnStandsThePictureUp() {
        // Raw 400×300 turned by 90: the raw left (red) becomes the upright top.
        val up = CaptureProcessor.sourcePreview(halves(400, 300), 90)
        assertEquals(1200 to 1600, up.width to up.height)
        assertTrue(up.getPixel(600, 200).isRed())
        assertTrue(!up.getPixel(600, 1400).isRed())
    }

    @Test
    fun processCropsTheGuideAndKeepsASmallUprightCopy() {
        val guide = Guide.rect(3f, 4f)
        val r = CaptureProcessor.process(halves(300, 400), 0, guide)
        assertEquals(Quad.fromRect(guide), r.quad)
        assertEquals(Math.round(300 * (guide.right - guide.left)).toFloat(), r.bitmap.width.toFloat(), 1f)
        assertEquals(Math.round(400 * (guide.bottom - guide.top)).toFloat(), r.bitmap.height.toFloat(), 1f)
        assertEquals(1200 to 1600, r.small.width to r.small.height)
        val whole = CaptureProcessor.process(halves(300, 400), 0, RelRect(0f, 0f, 1f, 1f)).bitmap
        assertTrue(!whole.isRecycled && whole.getPixel(10, 10).isRed())
    }

    @Test
    fun blendMixesByStrength() {
        val black = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val white = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        assertEquals(Color.BLACK, CaptureProcessor.blend(black, white, 0f).getPixel(1, 1))
        assertEquals(Color.rgb(127, 127, 127), CaptureProcessor.blend(black, white, 0.5f).getPixel(1, 1))
        assertEquals(Color.WHITE, CaptureProcessor.blend(black, white, 1f).getPixel(1, 1))
    }

    @Test
    fun enhancedWhitensShadedPaperAndKeepsInkDarkAndColoured() {
        val w = 128
        val page = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
        // Paper shaded from grey 180 on the left to 220 on the right, a black and a red stroke.
        for (x in 0 until w) for (y in 0 until w) {
            val v = 180 + 40 * x / w
            page.setPixel(x, y, when (y) {
                in 40..44 -> Color.rgb(v / 6, v / 6, v / 6)
                in 80..84 -> Color.rgb(v, v / 5, v / 5)
                else -> Color.rgb(v, v, v)
            })
        }
        val out = CaptureProcessor.enhanced(page)
        for (x in listOf(5, 120)) {
            assertTrue(Color.red(out.getPixel(x, 10)) > 240)
            assertTrue(Color.red(out.getPixel(x, 42)) < 40)
            val red = out.getPixel(x, 82)
            assertTrue(Color.red(red) > 150 && Color.green(red) < 80 && Color.blue(red) < 80)
        }
    }

    @Test
    fun pdfXrefPointsAtItsObjectsAndNoPagesIsRefused() {
        val jpeg = halves(40, 60)
        val out = java.io.ByteArrayOutputStream()
        PdfWriter.write(listOf(PdfWriter.Page(jpeg, 40, 60), PdfWriter.Page(jpeg, 40, 60)), out)
        val pdf = String(out.toByteArray(), Charsets.ISO_8859_1)
        val xref = pdf.substringAfterLast("startxref\n").substringBefore('\n').toInt()
        assertTrue(pdf.startsWith("xref\n0 9\n", xref))
        pdf.substring(xref).lines().drop(3).take(8).forEachIndexed { i, entry ->
            assertTrue(pdf.startsWith("${i + 1} 0 obj", entry.take(10).toInt()))
        }
        assertEquals(2, "/Type /Page ".toRegex().findAll(pdf).count())
        assertTrue(runCatching { PdfWriter.write(emptyList(), out) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun motionIsZeroForStillFramesAndGrowsWithChange() {
        val still = GrayFrame(96, 128, ByteArray(96 * 128) { 100 })
        val moved = GrayFrame(96, 128, ByteArray(96 * 128) { i -> if (i % 96 < 48) 20 else 100 })
        val m = MotionEstimator()
        assertEquals(0f, m.update(still))
        assertEquals(0f, m.update(still))
        assertEquals(40f, m.update(moved))
    }

    @Test
    fun batchKeepsPagesInOrderAndBuildsAndSharesThePdf() {
        forgetFileProviderRoots()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val store = BatchStore(app)
        val a = store.add(halves(40, 60))
        val b = store.add(halves(60, 40))
        val c = store.add(halves(40, 40))
        assertEquals(listOf(a, b, c), store.pages())
        assertEquals(60 to 40, store.thumbnail(b)!!.let { it.width to it.height })
        store.remove(b)
        assertEquals(listOf(a, c), store.pages())
        assertNull(store.thumbnail(java.io.File(app.filesDir, "x.jpg").apply { writeText("not a picture") }))

        val pdf = store.buildPdf()
        assertEquals(2, "/Type /Page ".toRegex().findAll(String(pdf, Charsets.ISO_8859_1)).count())
        val uri = store.pdfForShare(pdf)
        assertEquals("content", uri.scheme)
        assertTrue(pdf.contentEquals(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))

        store.clear()
        assertEquals(emptyList<java.io.File>(), store.pages())
    }
}
