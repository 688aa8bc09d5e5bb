/*
 * Describes a four-cornered shape in normalized coordinates, with helpers to get its bounding box,
 * compare two shapes within a tolerance, build one from a box and blend toward another shape.
 */
package com.selvalix.phonescan.scan

import kotlin.math.abs

/**
 * 네 꼭짓점(tl, tr, br, bl)으로 이루어진 사각형.
 */
data class Quad(val tl: Pt, val tr: Pt, val br: Pt, val bl: Pt) {

    /**
     * Uses only the corners on each side, so it relies on tl/tr/br/bl being in their named
     * positions.
     */
    val bounds: RelRect
        get() = RelRect(
            minOf(tl.x, bl.x), minOf(tl.y, tr.y),
            maxOf(tr.x, br.x), maxOf(bl.y, br.y)
        )

    fun points(): List<Pt> = listOf(tl, tr, br, bl)

    /**
     * Corners are matched in order, and each axis must differ by strictly less than tol.
     */
    fun isClose(o: Quad, tol: Float): Boolean =
        points().zip(o.points()).all { (a, b) -> abs(a.x - b.x) < tol && abs(a.y - b.y) < tol }

    companion object {
        fun fromRect(r: RelRect) = Quad(
            Pt(r.left, r.top), Pt(r.right, r.top),
            Pt(r.right, r.bottom), Pt(r.left, r.bottom)
        )
    }

    /**
     * For example, an x of 0.2 moving toward 0.6 with alpha 0.5 gives 0.4.
     */
    fun lerp(target: Quad, alpha: Float): Quad {
        fun l(a: Pt, b: Pt) = Pt(a.x + (b.x - a.x) * alpha, a.y + (b.y - a.y) * alpha)
        return Quad(l(tl, target.tl), l(tr, target.tr), l(br, target.br), l(bl, target.bl))
    }
}

/** 정규화(0..1) 좌표의 점 */
data class Pt(val x: Float, val y: Float)

/** 정규화(0..1) 좌표의 축정렬 사각형 */
data class RelRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
