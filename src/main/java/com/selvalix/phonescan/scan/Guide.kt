package com.selvalix.phonescan.scan

/**
 * 촬영 가이드: 세로로 세운 카메라 사진(가로:세로 = 3:4) 가운데 놓인 사각형.
 * 카메라 화면이 그리는 가이드와 미리보기의 첫 크롭 영역이 같은 값을 쓴다.
 */
object Guide {

    private const val PICTURE_ASPECT = 3f / 4f
    /** 가이드의 긴 쪽이 사진에서 차지하는 비율 */
    private const val FILL = 0.86f

    /** 가로:세로 = [w]:[h] 인 가이드 사각형 (업라이트 정규화 좌표) */
    fun rect(w: Float, h: Float): RelRect {
        // The guide's aspect in normalised units: 3:4 on a 3:4 picture is 1, so both sides get FILL.
        val rel = (w / h) / PICTURE_ASPECT
        val gw = if (rel <= 1f) FILL * rel else FILL
        val gh = if (rel <= 1f) FILL else FILL / rel
        return RelRect((1f - gw) / 2f, (1f - gh) / 2f, (1f + gw) / 2f, (1f + gh) / 2f)
    }
}
