/*
 * Shows the captured page for review before saving. It lets the user edit the crop quad, blend in
 * an enhanced copy, and start a retake or a save. PreviewContent lays out the title, reset chip,
 * crop area, strength slider and buttons, sends every action to the ScanViewModel, and disables
 * them all while `saving` is true. CropPreview keeps the zoom scale and pixel offset for the
 * current bitmap and draws the image, the optional enhanced layer and a canvas overlay. toScreen
 * and toRel convert between normalized image points and screen pixels through fitOf, fitOrigin and
 * a centre-based scale plus offset, clampOffset limits panning, and hitIndex chooses which of the
 * eight handles a touch grabs.
 */
package com.selvalix.phonescan.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.selvalix.phonescan.scan.Pt
import com.selvalix.phonescan.scan.Quad
import com.selvalix.phonescan.ui.theme.guideDetected
import com.selvalix.phonescan.ui.theme.textOnDark
import com.selvalix.phonescan.ui.theme.textSubOnDark
import kotlin.math.min

/**
 * Zoom applied by a double tap at about 1x; it lies inside the MIN_SCALE..MAX_SCALE range, so the
 * double-tap path sets it without coercing.
 */
private const val DOUBLE_TAP_SCALE = 2.5f
/**
 * Pinch zoom is coerced into MIN_SCALE..MAX_SCALE, and MIN_SCALE is also the value restored by a
 * double tap or a new bitmap.
 */
internal const val MIN_SCALE = 1.0f
internal const val MAX_SCALE = 5.0f

/** 감지 영역 확인 + 최종 저장. */
@Composable
fun PreviewContent(vm: ScanViewModel, s: ScanUiState.Preview) {
    // Read during composition so the save click handler can pass a Context to vm.save.
    val ctx = LocalContext.current
    // This one flag disables the reset chip, handle editing, the slider and both buttons, and it
    // also shows the dimmed progress overlay.
    val saving = s.saving

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 제목 + 자동 감지 재설정 칩
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "미리보기",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 20.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = textOnDark,
            )
            // Never shown as selected; it works as a one-shot action button that asks the view
            // model to restore the detected quad.
            FilterChip(
                selected = false,
                onClick = vm::resetQuad,
                enabled = !saving,
                label = { Text("자동 감지 재설정") },
                leadingIcon = {
                    Icon(
                        Icons.Filled.AutoFixHigh,
                        contentDescription = null,
                        tint = textOnDark,
                        modifier = Modifier.size(16.dp),
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    labelColor = textOnDark,
                    iconColor = textOnDark,
                ),
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp),
            )
        }

        // weight(1f) gives the preview all vertical space left after the title, hint, slider and
        // button rows.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // enabled only gates handle hit-testing and dragging; pinch, pan and double-tap zoom
            // do not check it and keep working while saving.
            CropPreview(
                state = s,
                enabled = !saving,
                onMove = vm::moveHandle,
                modifier = Modifier.fillMaxSize(),
            )

            // Declared after CropPreview in the same Box, so it is drawn on top of the image and
            // overlay.
            if (saving) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x80000000)),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = guideDetected) }
            }
        }

        // 편집 안내 문구
        Text(
            "초록 점을 끌어 저장할 영역을 맞추세요",
            style = MaterialTheme.typography.bodySmall,
            color = textSubOnDark,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
        )

        // 보정 강도
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                Icons.Filled.AutoFixHigh,
                contentDescription = null,
                tint = textSubOnDark,
                modifier = Modifier.size(18.dp),
            )
            Text(
                "보정",
                style = MaterialTheme.typography.labelMedium,
                color = textSubOnDark,
                modifier = Modifier.padding(start = 6.dp, end = 10.dp),
            )
            // The slider's default range is 0 to 1, and each move is sent straight to
            // vm.setStrength; the new value comes back through `s.strength`.
            Slider(
                value = s.strength,
                onValueChange = { vm.setStrength(it) },
                enabled = !saving,
                modifier = Modifier.weight(1f),
                colors = SliderDefaults.colors(
                    thumbColor = guideDetected,
                    activeTrackColor = guideDetected,
                    inactiveTrackColor = Color(0xFF3A414B),
                ),
            )
            // Shows strength as a whole percentage by truncation, e.g. 0.756 becomes 75; the fixed
            // 44dp width keeps the slider length steady as the digit count changes.
            Text(
                "${(s.strength * 100).toInt()}",
                style = MaterialTheme.typography.labelLarge,
                color = textOnDark,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.padding(start = 10.dp).width(44.dp),
            )
        }

        // 재촬영 / 저장 버튼
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedButton(
                onClick = vm::retake,
                enabled = !saving,
                modifier = Modifier.weight(1f).height(52.dp),
            ) { Text("재촬영") }
            // The label switches to the in-progress text while saving, even though the button is
            // disabled at the same time.
            Button(
                onClick = { vm.save(ctx) },
                enabled = !saving,
                colors = ButtonDefaults.buttonColors(
                    containerColor = guideDetected,
                    contentColor = Color.Black,
                ),
                modifier = Modifier.weight(1f).height(52.dp),
            ) {
                Text(
                    if (saving) "저장 중…" else "저장",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
    }
}

/**
 * 전체 원본 + quad 오버레이 + 핀치 줌/패닝(1~MAX_SCALE) 미리보기.
 *
 * 네 모서리·네 변 중점(총 8개)을 직접 끌어 사각형을 편집한다. 줌/패닝 후에도 좌표는 항상
 * "원본 이미지 정규화([0,1] x [0,1]) 기준"으로 저장되므로, quad 값 자체는 줌 무관하게 안정적이고
 * 화면 좌표 변환(toScreen/toRel)만 scale/offset을 거친다.
 */
@Composable
private fun CropPreview(
    state: ScanUiState.Preview,
    enabled: Boolean,
    onMove: (Int, Pt) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bitmap is the key for the zoom state and for both pointerInput blocks, so a new source
    // resets zoom and restarts the gesture coroutines.
    val bmp = state.source
    // The pointer coroutines live as long as `bmp` is unchanged, so they read the latest quad,
    // enabled flag and callback through these holders instead of stale captured values.
    val quadState = rememberUpdatedState(state.quad)
    val enabledState = rememberUpdatedState(enabled)
    val onMoveState = rememberUpdatedState(onMove)

    // source가 바뀌면 줌/패닝을 초기화.
    val scale = remember(bmp) { mutableStateOf(MIN_SCALE) }
    // A translation in screen pixels added after scaling about the box centre; it is always stored
    // after clampOffset.
    val offset = remember(bmp) { mutableStateOf(Offset.Zero) }

    // Zero until the first layout pass; the canvas skips drawing while the width is 0.
    var box by remember { mutableStateOf(IntSize.Zero) }
    // Kept in state so the canvas redraws the grabbed handle in white, and reset to -1 when the
    // gesture ends.
    var dragIdx by remember { mutableIntStateOf(-1) } // 0-3 모서리(TL,TR,BR,BL), 4-7 변 중점

    val density = LocalDensity.current
    // Grab radius in pixels; hitIndex compares squared distances, so 105px at one density means a
    // threshold of 11025.
    val hitPx = with(density) { 40.dp.toPx() } // 손가락 유효 반경

    Box(
        modifier = modifier
            .onSizeChanged { box = it }
            .clipToBounds()
            .pointerInput(bmp) {
                // 더블탭: 1x <-> DOUBLE_TAP_SCALE 토글, 탭한 지점을 중심으로 확대.
                detectTapGestures(
                    onDoubleTap = { tapPos ->
                        if (scale.value > 1.01f) {
                            scale.value = MIN_SCALE
                            offset.value = Offset.Zero
                        } else {
                            scale.value = DOUBLE_TAP_SCALE
                            // Chosen so the tapped point lands at the box centre. With a 1000px
                            // box and a tap at x=700, the offset is (500-700)*2.5 = -500, which
                            // then gets clamped.
                            val newOffset = (center(box) - tapPos) * DOUBLE_TAP_SCALE
                            // For a 1000px-wide fit at 2.5x the limit is (2500-1000)/2 = 750, so
                            // -500 is kept as is.
                            offset.value = clampOffset(bmp, box, newOffset, DOUBLE_TAP_SCALE)
                        }
                    },
                )
            }
            .pointerInput(bmp) {
                awaitEachGesture {
                    // Starts one gesture per first touch; the loop below runs until every pointer
                    // is up.
                    awaitFirstDown()
                    var isDrag = false // true면 이 제스처는 핀치/패닝이 아닌 핸들 드래그

                    do {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.filter { it.pressed }
                        // No pointer is pressed any more, so the gesture ends here.
                        if (pressed.isEmpty()) break

                        // A second finger turns the gesture into zoom/pan and drops any handle
                        // drag in progress.
                        if (pressed.size >= 2) {
                            // 핀치 줌 + 패닝.
                            isDrag = false
                            dragIdx = -1
                            val gestureZoom = event.calculateZoom()
                            val pan = event.calculatePan()
                            // The zoom factor is multiplicative per event and then clamped, e.g.
                            // 4.0 × 1.5 = 6 becomes 5.
                            val newScale = (scale.value * gestureZoom).coerceIn(MIN_SCALE, MAX_SCALE)
                            scale.value = newScale
                            val newOffset = offset.value + pan
                            // Clamped with the new scale, so zooming out pulls the offset back. At
                            // 1x the fitted image is no larger than the box, the limit is 0, and
                            // the offset returns to zero.
                            offset.value = clampOffset(bmp, box, newOffset, newScale)
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                            continue
                        }

                        // With a single finger, only the first pressed pointer is tracked.
                        val change = pressed.first()
                        val pos = change.position

                        // Hit-testing repeats on every event until a handle is grabbed. A finger
                        // that starts off-handle, or that stays after a pinch, can slide onto a
                        // handle and begin dragging it.
                        if (!isDrag && dragIdx < 0) {
                            // 이 제스처가 핸들 근처에서 시작됐으면 이후 드래그는 편집만 한다.
                            val h = if (enabledState.value) {
                                hitIndex(hitPx, quadState, bmp, box, scale.value, offset.value, pos)
                            } else -1
                            if (h >= 0) {
                                isDrag = true
                                dragIdx = h
                            }
                        }

                        // enabled is checked again on every move, so a drag stops moving the quad
                        // as soon as saving starts.
                        if (isDrag && enabledState.value) {
                            if (change.positionChanged()) {
                                // Sends the finger's absolute normalized position, not a delta, so
                                // the handle snaps to the finger. toRel does not clamp, so
                                // positions beyond the image yield values outside 0..1.
                                onMoveState.value(
                                    dragIdx,
                                    toRel(bmp, box, offset.value, scale.value, pos),
                                )
                                // Only movements used for editing are consumed; other
                                // single-finger movement is left for the other handlers.
                                change.consume()
                            }
                        }
                        // 그 외엔 이벤트를 소비하지 않는다.
                    } while (event.changes.any { it.pressed })

                    // Clears the highlight once all fingers lift.
                    dragIdx = -1
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // graphicsLayer scales about the layer centre by default. The image fills the box, so that
        // centre is the box centre that toScreen and toRel use.
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = "촬영 원본",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
        )
        // 보정본 오버레이 — 슬라이더로 원본↔보정 투명도를 조절한다(줌/패닝 변환을 그대로 공유).
        if (state.strength > 0.005f) {
            // Skipped when strength is almost 0. Otherwise it is drawn with alpha equal to the
            // strength and the same transform, so its pixels sit over the original.
            Image(
                bitmap = state.sourceEnhanced.asImageBitmap(),
                contentDescription = "보정본",
                contentScale = ContentScale.Fit,
                alpha = state.strength,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = scale.value
                        scaleY = scale.value
                        translationX = offset.value.x
                        translationY = offset.value.y
                    },
            )
        }
        // The canvas itself is not transformed; every point goes through toScreen, so handles and
        // line width keep their on-screen size at any zoom.
        Canvas(modifier = Modifier.fillMaxSize()) {
            if (box.width == 0) return@Canvas
            val q = quadState.value
            val s = { p: Pt -> toScreen(bmp, box, scale.value, offset.value, p) }
            val corners = listOf(q.tl, q.tr, q.br, q.bl).map(s)

            // 사각형 바깥 반투명 오버레이 — 사각형의 네 모서리 점을 경로로 이어 그 바깥만 채운다(EvenOdd 규칙).
            val outer = Path().apply {
                // The quad lies inside the full rectangle, so its area is covered twice and stays
                // clear under EvenOdd, while the area outside the quad is dimmed.
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                moveTo(corners[0].x, corners[0].y)
                for (i in 1..3) lineTo(corners[i].x, corners[i].y)
                close()
            }
            drawPath(outer, Color(0xB3000000))

            // 현재 사각형(모서리만 연결) + 모서리/변 중점 핸들 8개
            drawPath(
                Path().apply {
                    moveTo(corners[0].x, corners[0].y)
                    for (i in 1..3) lineTo(corners[i].x, corners[i].y)
                    close()
                },
                color = guideDetected,
                style = Stroke(width = 2.dp.toPx()),
            )
            // Indices match handles() and dragIdx. Corners use an 11dp dot and midpoints an 8dp
            // dot, each on a dark ring 3dp larger.
            handles(q).forEachIndexed { idx, p ->
                val c = s(p)
                val isCorner = idx < 4
                val r = if (isCorner) 11.dp.toPx() else 8.dp.toPx()
                drawCircle(Color.Black.copy(alpha = 0.55f), r + 3.dp.toPx(), c)
                drawCircle(
                    when {
                        idx == dragIdx -> Color.White
                        isCorner -> guideDetected
                        else -> Color(0xFFBFF5D2)
                    },
                    r, c,
                )
            }
        }
    }
}

/** fit 크기 계산(bitmap을 box 안에 비율 유지로 맞춘다). */
private fun fitOf(bitmap: Bitmap, box: IntSize): Size {
    // Takes the smaller of the two ratios. A 3000x4000 bitmap in a 1080x1600 box uses 0.36 and
    // fits to 1080x1440.
    val s = min(box.width.toFloat() / bitmap.width, box.height.toFloat() / bitmap.height)
    return Size(bitmap.width * s, bitmap.height * s)
}

/** fit된 이미지의 왼쪽 위 좌표(box 기준). */
private fun fitOrigin(bitmap: Bitmap, box: IntSize): Offset {
    val s = fitOf(bitmap, box)
    // Centres the fitted image; for the example above the origin is (0, 80).
    return Offset((box.width - s.width) / 2f, (box.height - s.height) / 2f)
}

internal fun center(box: IntSize): Offset = Offset(box.width / 2f, box.height / 2f)

/**
 * 정규화 좌표(원본 이미지 기준, 0~1)를 화면 좌표로 변환한다. box 중심을 기준으로
 * 확대/축소한 뒤 translation을 더한다.
 */
internal fun toScreen(bitmap: Bitmap, box: IntSize, scale: Float, offset: Offset, p: Pt): Offset {
    // With that example, p=(0.5, 0.25) gives base (540, 440); at scale 2 about the centre (540,
    // 800) this becomes (540, 80) plus the offset.
    val origin = fitOrigin(bitmap, box)
    val size = fitOf(bitmap, box)
    val base = Offset(origin.x + p.x * size.width, origin.y + p.y * size.height)
    val c = center(box)
    return c + (base - c) * scale + offset
}

/** [toScreen]의 역변환(화면 좌표 → 정규화 좌표). */
internal fun toRel(bitmap: Bitmap, box: IntSize, offset: Offset, scale: Float, p: Offset): Pt {
    val origin = fitOrigin(bitmap, box)
    val s = fitOf(bitmap, box)
    val c = center(box)
    // Undoes the offset and then the scaling; scale is at least 1, so the division is defined. For
    // (540, 80) at scale 2 with no offset, y becomes 800 + (80-800)/2 = 440, which normalizes to
    // (440-80)/1440 = 0.25.
    val unscaled = c + (p - offset - c) / scale
    return Pt(
        (unscaled.x - origin.x) / s.width,
        (unscaled.y - origin.y) / s.height,
    )
}

/**
 * 확대된 뷰가 이미지 밖으로 비어 보이지 않도록 offset을 제한한다.
 * 확대 배율 [scale]로 커진 이미지가 box보다 클 때만 그 차이의 절반만큼 이동을 허용한다(예:
 * box가 1000px이고 이미지가 1600px으로 커졌다면 좌우로 최대 300px씩만 움직일 수 있다).
 */
internal fun clampOffset(bitmap: Bitmap, box: IntSize, offset: Offset, scale: Float): Offset {
    val fit = fitOf(bitmap, box)
    // coerceAtLeast(0) stops the range from turning negative when the scaled image is smaller than
    // the box, which pins that axis to 0.
    val xMax = ((fit.width * scale - box.width) / 2f).coerceAtLeast(0f)
    val yMax = ((fit.height * scale - box.height) / 2f).coerceAtLeast(0f)
    return Offset(
        offset.x.coerceIn(-xMax, xMax),
        offset.y.coerceIn(-yMax, yMax),
    )
}

/**
 * Plain average of two points, used for the edge-midpoint handles.
 */
private fun midPoint(a: Pt, b: Pt): Pt = Pt((a.x + b.x) / 2f, (a.y + b.y) / 2f)

/** quad를 편집 가능한 8개 핸들로 펼친다 — 0-3 모서리(TL,TR,BR,BL), 4-7 변 중점(상/우/하/좌). */
internal fun handles(q: Quad): List<Pt> = listOf(
    q.tl, q.tr, q.br, q.bl,
    midPoint(q.tl, q.tr), // 4 상
    midPoint(q.tr, q.br), // 5 우
    midPoint(q.bl, q.br), // 6 하
    midPoint(q.tl, q.bl), // 7 좌
)

/** 화면 좌표 [point]에서 가장 가까운 핸들 인덱스를 찾는다(정의된 반경 밖이면 -1). */
internal fun hitIndex(
    hitPx: Float,
    quadState: State<Quad>,
    bitmap: Bitmap,
    box: IntSize,
    scale: Float,
    offset: Offset,
    point: Offset,
): Int {
    // Starts at the squared radius, so only handles strictly inside it can win. The list order and
    // the strict comparison mean that on a tie the earlier index wins, which puts corners ahead of
    // midpoints.
    var best = hitPx * hitPx
    var bestI = -1
    handles(quadState.value).forEachIndexed { i, p ->
        val d = (toScreen(bitmap, box, scale, offset, p) - point).getDistanceSquared()
        if (d < best) { best = d; bestI = i }
    }
    return bestI
}
