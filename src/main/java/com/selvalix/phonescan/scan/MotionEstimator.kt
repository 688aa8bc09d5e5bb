package com.selvalix.phonescan.scan

import kotlin.math.abs

/**
 * 연속 두 프레임의 픽셀 차이로 "기기 움직임"을 추정.
 * 전체 픽셀 대신 작은 그리드(셀 평균)만 비교 → 충분히 가벼움.
 */
class MotionEstimator(private val cols: Int = 24, private val rows: Int = 32) {

    private var prev: IntArray? = null

    fun update(frame: GrayFrame): Float {
        val grid = grid(frame)
        val p = prev
        prev = grid
        // The first call after creation or reset returns 0. The grid is still stored, so the next
        // call has something to compare against.
        if (p == null || p.size != grid.size) return 0f
        var acc = 0L
        for (i in grid.indices) acc += abs(grid[i] - p[i])
        return acc.toFloat() / grid.size  // 셀당 평균 절대 차이
    }

    fun reset() { prev = null }

    private fun grid(f: GrayFrame): IntArray {
        val out = IntArray(cols * rows)
        // Leftover edge pixels are ignored. For example, width 100 with 24 columns gives cw 4, so
        // the last 4 columns are never sampled.
        val cw = f.width / cols
        val ch = f.height / rows
        // A frame narrower or shorter than the grid gives all-zero cells, which avoids dividing by
        // n = 0.
        if (cw == 0 || ch == 0) return out
        for (gy in 0 until rows) {
            for (gx in 0 until cols) {
                // 셀 내부 평균을 2px 간격으로 샘플(연산량 ↓)
                var sum = 0
                var n = 0
                var y = gy * ch
                val ye = y + ch
                while (y < ye) {
                    var x = gx * cw
                    val xe = x + cw
                    while (x < xe) { sum += f.at(x, y); n++; x += 2 }
                    y += 2
                }
                out[gy * cols + gx] = sum / n
            }
        }
        return out
    }
}
