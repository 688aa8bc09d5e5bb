package com.selvalix.phonescan.ui

import android.graphics.Bitmap
import com.selvalix.phonescan.scan.Quad

/** Estados da tela de scan. */
sealed interface ScanUiState {
	/** câmera ao vivo */
	data class Camera(
		val autoArmed: Boolean = true,
		val locked: Boolean = false,
		val capturing: Boolean = false
	) : ScanUiState
	/** [source]/[sourceEnhanced]: a foto crua + a mesma realçada */
	data class Preview(
		val source: Bitmap,
		val sourceEnhanced: Bitmap,
		/** os 4 cantos do recorte */
		val quad: Quad,
		val strength: Float = DEFAULT_STRENGTH,
		val saving: Boolean = false
	) : ScanUiState
}
