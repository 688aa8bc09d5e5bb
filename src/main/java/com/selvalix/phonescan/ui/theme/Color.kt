package com.selvalix.phonescan.ui.theme

import androidx.compose.ui.graphics.Color

/** 가이드/크롭 테두리: 사진이 멈춰 있을 때, 그리고 편집 핸들 */
val guideDetected = Color(0xFF3DDC84)

/** 어두운 배경 위의 글자 */
val textOnDark = Color(0xFFF2F4F7)

/** 어두운 배경 위의 보조 글자 */
val textSubOnDark = Color(0xFFAEB6C1)
