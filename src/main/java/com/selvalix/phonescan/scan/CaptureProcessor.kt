package com.selvalix.phonescan.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 캡처(JPEG)를 받아 선택한 사각형(정규화 꼭짓점)만큼 잘라내거나 원근 보정해 세운다.
 *
 * 사각형은 "업라이트 좌표계"(회전 적용 후) 기준으로 보고,
 * 역변환으로 센서(RAW) 좌표의 점을 얻어 거기서 크롭/원근 변환을 수행한다.
 *
 * 파이프라인: 디코드(+샘플링) → 회전 → 사각형 계산 → 크롭 또는 원근 워프.
 * [process]는 축소된 업라이트 원본([Result.small])도 함께 만든다.
 */
object CaptureProcessor {

    class Result(
        /** 선택 사각형으로 잘라낸 결과 사진 */
        val bitmap: Bitmap,
        /** 선택 사각형의 4점 (업라이트 정규화 좌표) */
        val quad: Quad,
        val paperFound: Boolean,
        /** 긴 변 1600px 정도로 축소한 업라이트 원본 */
        val small: Bitmap
    )

    private const val MAX_LONG_SIDE = 4200
    private const val MAX_OUTPUT_LONG_SIDE = 4000
    private const val SMALL_LONG_SIDE = 1600

    private class Decoded(val raw: Bitmap, val rot: Int, val upW: Int, val upH: Int)

    private fun decode(jpeg: ByteArray, rotationDegrees: Int): Decoded {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        var sample = 1
        /**
         * inSampleSize stays a power of two and doubles until the long side fits 4200, so 9000 px
         * needs 4 (2250 px). If the bounds decode fails, the sizes are not positive and sample
         * stays 1.
         */
        while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_LONG_SIDE) sample *= 2
        val raw = BitmapFactory.decodeByteArray(
            jpeg, 0, jpeg.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: error("JPEG 디코딩 실패")
        /**
         * Folds any angle, negative ones included, into 0..359, so -90 becomes 270. Only 90, 180
         * and 270 count as a turn.
         */
        val rot = ((rotationDegrees % 360) + 360) % 360
        /**
         * A quarter turn swaps the sides, so a 4000×3000 raw image at 90 stands up as 3000×4000.
         */
        val upW = if (rot == 90 || rot == 270) raw.height else raw.width
        val upH = if (rot == 90 || rot == 270) raw.width else raw.height
        return Decoded(raw, rot, upW, upH)
    }

    /** 선택 사각형으로 잘라낸 결과와 축소 원본을 함께 만든다 */
    fun process(jpeg: ByteArray, rotationDegrees: Int, guide: RelRect): Result {
        val d = decode(jpeg, rotationDegrees)
        // raw is released only after every derived bitmap exists, and also when one of them
        // throws.
        try {
            return Result(
                bitmap = cropRect(d.raw, d.rot, d.upW, d.upH, guide),
                quad = Quad.fromRect(guide),
                paperFound = true,
                small = sourcePreview(d)
            )
        } finally { d.raw.recycle() }
    }

    /** 전체 사진을 업라이트로 세워 축소한 미리보기 */
    fun sourcePreview(jpeg: ByteArray, rotationDegrees: Int): Bitmap {
        val d = decode(jpeg, rotationDegrees)
        try { return sourcePreview(d) } finally { d.raw.recycle() }
    }

    private fun sourcePreview(d: Decoded): Bitmap {
        // A 3000×4000 upright image gives 0.4, so 1200×1600.
        val sf = SMALL_LONG_SIDE.toFloat() / max(d.upW, d.upH)
        val sw = (d.upW * sf).roundToInt().coerceAtLeast(16)
        val sh = (d.upH * sf).roundToInt().coerceAtLeast(16)
        val pixels = smallUpright(d.raw, d.rot, d.upW, d.upH, sw, sh)
        return Bitmap.createBitmap(pixels, sw, sh, Bitmap.Config.ARGB_8888)
    }

    /** 드래그/재조정: 변경된 4점 사각형으로 원근 재워프 */
    fun warpWith(jpeg: ByteArray, rotationDegrees: Int, quad: Quad): Bitmap {
        val d = decode(jpeg, rotationDegrees)
        try {
            val r = axisAlignedRect(quad)
            return if (r != null) {
                cropRect(d.raw, d.rot, d.upW, d.upH, r)   // 축정렬 = 단순 크롭
            } else {
                warp(d.raw, d.rot, d.upW, d.upH, quad)
            }
        } finally { d.raw.recycle() }
    }

    /** 네 꼭짓점이 축정렬 사각형이면 그 사각형을, 아니면 null을 반환 */
    fun axisAlignedRect(q: Quad, eps: Float = 0.002f): RelRect? {
        // Only the edges that should line up are compared, not their order. 0.002 is about 8 px on
        // a 4000 px side, and a flipped quad still crops correctly because cropRect takes min and
        // max.
        val axisAligned = abs(q.tl.y - q.tr.y) < eps &&
            abs(q.bl.y - q.br.y) < eps &&
            abs(q.tl.x - q.bl.x) < eps &&
            abs(q.tr.x - q.br.x) < eps
        return if (axisAligned) RelRect(q.tl.x, q.tl.y, q.br.x, q.br.y) else null
    }

    /** 축정렬 사각형 크롭: 두 모서리만 센서로 역변환해 잘라내고 회전한다 */
    private fun cropRect(raw: Bitmap, rot: Int, upW: Int, upH: Int, r: RelRect): Bitmap {
        val p1 = toRaw(r.left * upW, r.top * upH, rot, upW, upH)
        val p2 = toRaw(r.right * upW, r.bottom * upH, rot, upW, upH)
        // min and max make the corner order irrelevant, and the clamps keep the area inside raw
        // and at least 1 px each way. raw must be at least 2 px on each side, or the range is
        // empty and coerceIn throws.
        val x0 = min(p1.x, p2.x).roundToInt().coerceIn(0, raw.width - 2)
        val y0 = min(p1.y, p2.y).roundToInt().coerceIn(0, raw.height - 2)
        val x1 = max(p1.x, p2.x).roundToInt().coerceIn(x0 + 1, raw.width)
        val y1 = max(p1.y, p2.y).roundToInt().coerceIn(y0 + 1, raw.height)
        val w = x1 - x0
        val h = y1 - y0
        val m = Matrix()
        val longSide = max(w, h)
        // Scale is posted before rotate, so the limit applies to the crop before it turns; a
        // 5000×2000 crop is scaled by 0.8.
        if (longSide > MAX_OUTPUT_LONG_SIDE) {
            val k = MAX_OUTPUT_LONG_SIDE.toFloat() / longSide
            m.postScale(k, k)
        }
        if (rot != 0) m.postRotate(rot.toFloat())
        // For the whole of raw with no scale or turn, createBitmap hands back raw itself, which the
        // caller recycles, so that one is copied.
        val out = Bitmap.createBitmap(raw, x0, y0, w, h, m, true)
        return if (out === raw) raw.copy(Bitmap.Config.ARGB_8888, false) else out
    }

    /** 원본과 보정본을 strength 비율(0..1, 정수 256단계)로 섞는다. 알파는 불투명으로 고정 */
    fun blend(original: Bitmap, enhanced: Bitmap, strength: Float): Bitmap {
        val w = original.width
        val h = original.height
        val n = w * h
        val source = IntArray(n)
        val target = IntArray(n)
        original.getPixels(source, 0, w, 0, 0, w, h)
        enhanced.getPixels(target, 0, w, 0, 0, w, h)
        // The two weights sum to 256, so shr 8 keeps each channel in 0..255. Strength 0.5 gives
        // 128, and 1.0 gives the enhanced image alone. enhanced must be at least as large as
        // original or getPixels throws.
        val ratio = (strength * 256f).toInt().coerceIn(0, 256)
        for (i in 0 until n) {
            val s = source[i]
            val t = target[i]
            val r = ((s shr 16 and 0xFF) * (256 - ratio) + (t shr 16 and 0xFF) * ratio) shr 8
            val g = ((s shr 8 and 0xFF) * (256 - ratio) + (t shr 8 and 0xFF) * ratio) shr 8
            val b = ((s and 0xFF) * (256 - ratio) + (t and 0xFF) * ratio) shr 8
            source[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(source, w, h, Bitmap.Config.ARGB_8888)
    }

    /** 업라이트 픽셀 좌표 → 센서(RAW) 픽셀 좌표 (회전 역변환) */
    private fun toRaw(x: Float, y: Float, rot: Int, upW: Int, upH: Int): Pt = when (rot) {
        // Undoes a clockwise turn of the raw image by rot. At 90 the upright top-left (0,0) comes
        // from raw (0, upW), the raw bottom-left.
        90 -> Pt(y, upW - x)
        180 -> Pt(upW - x, upH - y)
        270 -> Pt(upH - y, x)
        else -> Pt(x, y)
    }

    /** 전체 사진을 업라이트로 세워 sw×sh로 그린 뒤 픽셀 배열로 반환 */
    private fun smallUpright(raw: Bitmap, rot: Int, upW: Int, upH: Int, sw: Int, sh: Int): IntArray {
        val out = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
        val m = Matrix()
        val tl = toRaw(0f, 0f, rot, upW, upH)
        val tr = toRaw(upW.toFloat(), 0f, rot, upW, upH)
        val br = toRaw(upW.toFloat(), upH.toFloat(), rot, upW, upH)
        // Three point pairs give an affine map from raw to the sw×sh output, so the turn and the
        // downscale happen in one draw.
        m.setPolyToPoly(
            floatArrayOf(tl.x, tl.y, tr.x, tr.y, br.x, br.y), 0,
            floatArrayOf(0f, 0f, sw.toFloat(), 0f, sw.toFloat(), sh.toFloat()), 0, 3
        )
        Canvas(out).drawBitmap(raw, m, Paint(Paint.FILTER_BITMAP_FLAG))
        val pixels = IntArray(sw * sh)
        out.getPixels(pixels, 0, sw, 0, 0, sw, sh)
        out.recycle()
        return pixels
    }

    private fun warp(raw: Bitmap, rot: Int, upW: Int, upH: Int, q: Quad): Bitmap {
        val utl = Pt(q.tl.x * upW, q.tl.y * upH)
        val utr = Pt(q.tr.x * upW, q.tr.y * upH)
        val ubr = Pt(q.br.x * upW, q.br.y * upH)
        val ubl = Pt(q.bl.x * upW, q.bl.y * upH)
        // 펼쳐진 종이의 치수 (상·하변 평균 / 좌·우변 평균)
        var outW = ((dist(utl, utr) + dist(ubl, ubr)) / 2f).roundToInt().coerceAtLeast(2)
        var outH = ((dist(utl, ubl) + dist(utr, ubr)) / 2f).roundToInt().coerceAtLeast(2)
        // 비율을 유지한 채 축소
        val longSide = max(outW, outH)
        if (longSide > MAX_OUTPUT_LONG_SIDE) {
            val k = MAX_OUTPUT_LONG_SIDE.toFloat() / longSide
            outW = (outW * k).roundToInt().coerceAtLeast(2)
            outH = (outH * k).roundToInt().coerceAtLeast(2)
        }
        val otl = toRaw(utl.x, utl.y, rot, upW, upH)
        val otr = toRaw(utr.x, utr.y, rot, upW, upH)
        val obr = toRaw(ubr.x, ubr.y, rot, upW, upH)
        val obl = toRaw(ubl.x, ubl.y, rot, upW, upH)
        val m = Matrix()
        // Four pairs give a perspective map. It returns false for degenerate points such as three
        // in a line, and that is raised as an error.
        val ok = m.setPolyToPoly(
            floatArrayOf(otl.x, otl.y, otr.x, otr.y, obr.x, obr.y, obl.x, obl.y), 0,
            floatArrayOf(0f, 0f, outW.toFloat(), 0f, outW.toFloat(), outH.toFloat(), 0f, outH.toFloat()), 0, 4
        )
        if (!ok) error("원근 변환 행렬 계산 실패")
        val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(raw, m, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        return out
    }

    private fun dist(a: Pt, b: Pt) =
        hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()

    /** 이미지 픽셀을 복사해 문서 보정을 적용한 새 비트맵을 반환 */
    fun enhanced(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        // Works in place on the copied pixels, so images under 32 px on either side come back
        // unchanged.
        DocumentEnhancer.enhance(px, w, h)
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
