package com.selvalix.phonescan.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize
import com.selvalix.phonescan.scan.Pt
import com.selvalix.phonescan.scan.Quad

/**
 * Gestos da moldura de recorte (ver `CropPreview`): um toque sobre um canto arrasta esse
 * canto; fora dos cantos, pinça e arraste aplicam zoom (1×–5×) e pan até todos os dedos
 * saírem da tela.
 */
internal suspend fun AwaitPointerEventScope.cropPreviewGestures(
	canEdit: State<Boolean>,
	grabRadius: Float,
	quad: State<Quad>,
	src: Bitmap,
	box: MutableState<IntSize>,
	scale: MutableState<Float>,
	offset: MutableState<Offset>,
	dragging: MutableIntState,
	move: State<(Int, Pt) -> Unit>
) {
	// requireUnconsumed = false lets the gesture start even if another handler already consumed
	// the press.
	val down = awaitFirstDown(requireUnconsumed = false)
	// When editing is off, every touch goes to zoom and pan.
	val handleIdx = if (canEdit.value) {
		hitIndex(
			grabRadius,
			quad,
			src,
			box.value,
			scale.value,
			offset.value,
			down.position
		)
	} else {
		-1
	}
	if (handleIdx >= 0) {
		dragging.intValue = handleIdx
		// guarda a distância toque→canto pra o canto não pular para baixo do dedo
		val delta = toScreen(
			src,
			box.value,
			scale.value,
			offset.value,
			handles(quad.value)[handleIdx]
		) - down.position
		// Consuming the down and each move keeps outer gestures from also reacting. The drag lasts
		// until this pointer lifts.
		down.consume()
		drag(down.id) { change ->
			move.value(handleIdx, toRel(src, box.value, offset.value, scale.value, change.position + delta))
			change.consume()
		}
		// -1 means no corner is being dragged.
		dragging.intValue = -1
	} else {
		while (true) {
			val event = awaitPointerEvent()
			val zoom = event.calculateZoom()
			val pan = event.calculatePan()
			if (zoom != 1f || pan != Offset.Zero) {
				val c = event.calculateCentroid(useCurrent = false)
				val newScale = (scale.value * zoom).coerceIn(MIN_SCALE, MAX_SCALE)
				val center = center(box.value)
				// mantém o ponto da imagem sob o centroide parado enquanto pinça; + pan
				val newOffset = (offset.value - (c - center)) * (newScale / scale.value) + (c - center) + pan
				scale.value = newScale
				// At 1×, the image is recentered.
				offset.value = if (newScale <= MIN_SCALE) {
					Offset.Zero
				} else {
					clampOffset(src, box.value, newOffset, newScale)
				}
				for (input in event.changes) { if (input.positionChanged()) input.consume() }
			}
			// Zoom and pan continue until every finger is up.
			if (event.changes.none { it.pressed }) break
		}
	}
}
