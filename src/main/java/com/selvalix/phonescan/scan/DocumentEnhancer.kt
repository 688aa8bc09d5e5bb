package com.selvalix.phonescan.scan

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * 색을 보존하는 문서 보정.
 *
 * 알고리즘:
 *  1. 블록별 배경(종이) 추정: 블록마다 채널별 히스토그램의 85% 지점을 종이값으로 보고,
 *     이웃 블록 최대값 → 평균으로 다듬는다. 그림자/조도 편차 보정용.
 *  2. 채널비 = 픽셀 / 종이값. 비율의 휘도를 감마 LUT로 매핑하고, 그 배율로 R,G,B를 곱한다.
 *  3. 채도 부스트: 채도가 일정 이상인 픽셀은 휘도 차이를 증폭한 색으로 부드럽게 섞는다.
 */
object DocumentEnhancer {

    private const val BLOCK = 32                    // 배경 추정 블록 크기 (픽셀)
    private const val BLACK_POINT = 0.4f            // 이 비율 이하는 검정
    private const val WHITE_POINT = 0.85f           // 이 비율 이상은 흰색
    private const val GAMMA = 1.35f                 // 중간톤 살짝 어둡게
    private const val PAPER_PERCENTILE = 0.85f      // 히스토그램의 85% 지점을 종이값으로 간주
    private const val MIN_NEUTRAL_FRAC = 0.1f       // 중립색 픽셀이 이 비율 미만이면 전체 분포 사용
    private const val NEUTRAL_SPREAD = 60           // 채널 최대-최소 차가 이보다 작으면 중립색
    private const val MIN_PAPER = 64f               // 종이 추정 하한 → 어두운 영역의 과도한 증폭 방지
    private const val CHROMA_LOW = 0.03f            // 채도 부스트 시작 채도
    private const val CHROMA_HIGH = 0.12f           // 채도 부스트 최대 채도

    private const val CHROMA_BOOST = 1.8f           // 휘도 대비 채널 차이 증폭 배율

    fun enhance(px: IntArray, w: Int, h: Int) {
        // An image smaller than one block is left unchanged.
        if (w < BLOCK || h < BLOCK) return
        val blocksX = (w + BLOCK - 1) / BLOCK
        val blocksY = (h + BLOCK - 1) / BLOCK

        val (pr, pg, pb) = estimateBackground(px, w, h)

        // 감마 LUT: 비율 휘도(0..512, 256 = 종이) → 출력 휘도(0..255)
        val gammaLut = IntArray(513)
        // u=1 (paper) gives 255, u ≤ 0.4 gives 0, and u=0.625 gives 0.5^1.35 ≈ 0.392, so 100.
        for (i in 0..512) {
            val u = i / 256f
            val nrm = ((u - BLACK_POINT) / (WHITE_POINT - BLACK_POINT)).coerceIn(0f, 1f)
            val nv = nrm.toDouble().pow(GAMMA.toDouble()).toFloat()
            gammaLut[i] = (nv * 255f + 0.5f).toInt()
        }

        val invB = 1f / BLOCK
        for (y in 0 until h) {
            // Block centers sit at (k+0.5)·32, so this is the pixel's fractional block index,
            // clamped so border pixels use only the nearest block. y=48 gives 1.016: block 1 with
            // weight 0.016 toward block 2.
            val fy = ((y + 0.5f) * invB - 0.5f).coerceIn(0f, (blocksY - 1).toFloat())
            val ya = fy.toInt()
            val yb = min(ya + 1, blocksY - 1)
            val ty = fy - ya
            val rowBase = y * w
            for (x in 0 until w) {
                val fx = ((x + 0.5f) * invB - 0.5f).coerceIn(0f, (blocksX - 1).toFloat())
                val xa = fx.toInt()
                val xb = min(xa + 1, blocksX - 1)
                val tx = fx - xa
                val i = rowBase + x
                val p = px[i]
                val r = p shr 16 and 0xFF
                val g = p shr 8 and 0xFF
                val bl = p and 0xFF

                // 채널별 보간된 종이값
                val pRn = bil(pr, blocksX, xa, xb, ya, yb, tx, ty)
                val pGn = bil(pg, blocksX, xa, xb, ya, yb, tx, ty)
                val pBn = bil(pb, blocksX, xa, xb, ya, yb, tx, ty)

                // 채널비 = 픽셀 / 종이값 (256 = 종이와 같음)
                val rr = ratio(r, pRn)
                val rg = ratio(g, pGn)
                val rb = ratio(bl, pBn)
                // The weights sum to 256, so y1 is a weighted average on the same 0..512 scale as
                // the ratios.
                val y1 = (rr * 77 + rg * 150 + rb * 29) shr 8
                // Zero luminance becomes black with alpha kept, which also avoids dividing by zero
                // below.
                if (y1 == 0) { px[i] = p and 0xFF000000.toInt(); continue }

                // One factor for all three channels keeps their ratios, so only luminance follows
                // the curve.
                val scale = gammaLut[y1.coerceAtMost(512)].toFloat() / y1
                var ro = rr * scale
                var go = rg * scale
                var bo = rb * scale

                // 채도에 따라 smoothstep으로 부스트된 색을 섞는다
                val chroma = ((max(rr, max(rg, rb)) - min(rr, min(rg, rb))) / 256f - CHROMA_LOW) / (CHROMA_HIGH - CHROMA_LOW)
                val t = chroma.coerceIn(0f, 1f)
                val factor = t * t * (3f - 2f * t)
                if (factor > 0f) {
                    val y1f = y1.coerceAtMost(256)
                    // The boosted color is a gray at the lower of the ratio luminance and the
                    // curve output, plus 1.8× each channel's deviation. The 255/256 factor turns
                    // ratio units into 0..255.
                    val maxOut = min(y1f * (255f / 256f), gammaLut[y1.coerceAtMost(512)].toFloat())
                    ro += factor * (maxOut + CHROMA_BOOST * (255f / 256f) * (rr - y1) - ro)
                    go += factor * (maxOut + CHROMA_BOOST * (255f / 256f) * (rg - y1) - go)
                    bo += factor * (maxOut + CHROMA_BOOST * (255f / 256f) * (rb - y1) - bo)
                }

                px[i] = p and 0xFF000000.toInt() or
                    (ro.toInt().coerceIn(0, 255) shl 16) or
                    (go.toInt().coerceIn(0, 255) shl 8) or
                    bo.toInt().coerceIn(0, 255)
            }
        }
    }

    /**
     * Blends the four surrounding block values; at the last block xb and yb equal xa and ya.
     */
    private fun bil(g: FloatArray, bw: Int, xa: Int, xb: Int, ya: Int, yb: Int, tx: Float, ty: Float): Float {
        val r0 = ya * bw
        val r1 = yb * bw
        val top = g[r0 + xa] * (1f - tx) + g[r0 + xb] * tx
        val bot = g[r1 + xa] * (1f - tx) + g[r1 + xb] * tx
        return top * (1f - ty) + bot * ty
    }

    // 채널값 / 종이값을 256 기준으로 환산 (0..512로 제한, 종이값은 MIN_PAPER 이상)
    private fun ratio(v: Int, paper: Float): Int =
        (v * 256f / paper.coerceAtLeast(MIN_PAPER)).toInt().coerceIn(0, 512)

    private fun estimateBackground(px: IntArray, w: Int, h: Int): Triple<FloatArray, FloatArray, FloatArray> {
        val bx = (w + BLOCK - 1) / BLOCK
        val by = (h + BLOCK - 1) / BLOCK
        val paper = Array(3) { FloatArray(bx * by) }
        val hist = Array(3) { IntArray(256) }   // 중립색 분포
        val fhist = Array(3) { IntArray(256) }  // 전체 분포 (폴백)

        for (j in 0 until by) {
            for (i in 0 until bx) {
                for (ch in 0..2) { hist[ch].fill(0); fhist[ch].fill(0) }
                val y1 = min((j + 1) * BLOCK, h)
                val x1 = min((i + 1) * BLOCK, w)
                var neutralPx = 0
                var totalPx = 0
                for (y in j * BLOCK until y1) {
                    val rb = y * w
                    for (x in i * BLOCK until x1) {
                        val p = px[rb + x]
                        val r = p shr 16 and 0xFF
                        val g = p shr 8 and 0xFF
                        val b = p and 0xFF
                        fhist[0][r]++; fhist[1][g]++; fhist[2][b]++
                        totalPx++
                        val mx = max(r, max(g, b))
                        val mn = min(r, min(g, b))
                        if (mx - mn < NEUTRAL_SPREAD) {
                            hist[0][r]++; hist[1][g]++; hist[2][b]++
                            neutralPx++
                        }
                    }
                }
                // When fewer than 10% of the pixels are near gray, as in a colored area, all
                // pixels are used instead.
                val useNeutral = neutralPx >= totalPx * MIN_NEUTRAL_FRAC
                for (ch in 0..2) {
                    val counts = if (useNeutral) hist[ch] else fhist[ch]
                    // The paper value is the first level where the cumulative count reaches 85%;
                    // with 1024 pixels that is the 870th darkest.
                    val thr = ((if (useNeutral) neutralPx else totalPx) * PAPER_PERCENTILE).toInt()
                    var acc = 0
                    var v = 255
                    for (k in 0..255) { acc += counts[k]; if (acc >= thr) { v = k; break } }
                    paper[ch][j * bx + i] = v.toFloat()
                }
            }
        }
        return Triple(smooth(paper[0], bx, by), smooth(paper[1], bx, by), smooth(paper[2], bx, by))
    }

    // 3×3 최대값 필터 후 3×3 평균 필터
    private fun smooth(raw: FloatArray, bw: Int, bh: Int): FloatArray {
        // The max filter lets a block full of text take the paper level of a lighter neighbor, and
        // the mean then softens steps between blocks. Edge cells average only the neighbors inside
        // the grid.
        val r = FloatArray(bw * bh)
        for (y in 0 until bh) for (x in 0 until bw) {
            var m = 0f
            for (dy in -1..1) for (dx in -1..1) {
                val sx = x + dx; val sy = y + dy
                if (sx in 0 until bw && sy in 0 until bh) {
                    m = max(m, raw[sy * bw + sx])
                }
            }
            r[y * bw + x] = m
        }
        val s = FloatArray(bw * bh)
        for (y in 0 until bh) for (x in 0 until bw) {
            var sum = 0f; var n = 0
            for (dy in -1..1) for (dx in -1..1) {
                val sx = x + dx; val sy = y + dy
                if (sx in 0 until bw && sy in 0 until bh) { sum += r[sy * bw + sx]; n++ }
            }
            s[y * bw + x] = sum / n
        }
        return s
    }
}
