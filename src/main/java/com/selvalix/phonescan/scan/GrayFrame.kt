package com.selvalix.phonescan.scan

/**
 * 카메라 프레임의 휘도(Y 평면). [data]의 한 줄은 [rowStride] 바이트이고 앞의 [width]개만 쓴다.
 */
class GrayFrame(
    val width: Int,
    val height: Int,
    private val data: ByteArray,
    private val rowStride: Int = width
) {
    /** (x, y) 픽셀의 휘도 0..255 */
    fun at(x: Int, y: Int): Int = data[y * rowStride + x].toInt() and 0xFF
}
