/*
 * Drives the scan screen as a state machine that moves between Camera and Preview. Analysis frames
 * fed to onFrame measure motion, and a steady phone fires an auto capture through captureRequests.
 * A manual tap fires the same request. The camera layer answers with onCaptured or
 * onCaptureFailed, and onCaptured stores the JPEG and switches to Preview, where the user moves
 * the crop corners and sets the enhancement strength. save warps that stored JPEG, writes it to
 * the gallery and to the page batch, and then returns to Camera. Separate flows cover exporting or
 * sharing the batch as a PDF, the update notice, and one-shot messages.
 */
package com.selvalix.phonescan.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.selvalix.phonescan.scan.BatchStore
import com.selvalix.phonescan.scan.CaptureProcessor
import com.selvalix.phonescan.scan.GallerySaver
import com.selvalix.phonescan.scan.GrayFrame
import com.selvalix.phonescan.scan.Guide
import com.selvalix.phonescan.scan.MotionEstimator
import com.selvalix.phonescan.scan.Pt
import com.selvalix.phonescan.scan.Quad
import com.selvalix.phonescan.update.UpdateChecker
import com.selvalix.phonescan.update.UpdateInfo

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** força padrão do realce (40%). */
const val DEFAULT_STRENGTH = 0.4f

class ScanViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The screen starts in live camera mode with auto capture armed.
     */
    private val _state = MutableStateFlow<ScanUiState>(ScanUiState.Camera())
    val state: StateFlow<ScanUiState> = _state.asStateFlow()

    /** Batch store holding the saved pages. */
    private val batch = BatchStore(app)
    /**
     * Seeded from the batch store at construction, then re-read after every batch change (open,
     * remove, clear, save) so the list mirrors storage.
     */
    private val _pages = MutableStateFlow(batch.pages())
    val pages: StateFlow<List<File>> = _pages.asStateFlow()
    private val _pagesOpen = MutableStateFlow(false)
    val pagesOpen: StateFlow<Boolean> = _pagesOpen.asStateFlow()
    private val _exporting = MutableStateFlow(false)
    val exporting: StateFlow<Boolean> = _exporting.asStateFlow()
    /** One-shot: a PDF is ready to hand to the share sheet. */
    private val _shareRequests = MutableSharedFlow<Uri>(extraBufferCapacity = 1)
    val shareRequests: SharedFlow<Uri> = _shareRequests.asSharedFlow()

    /** Non-null when a newer version is available. */
    private val _update = MutableStateFlow<UpdateInfo?>(null)
    val update: StateFlow<UpdateInfo?> = _update.asStateFlow()

    init {
        // Check for updates in the background.
        viewModelScope.launch(Dispatchers.IO) {
            // A non-null result also pauses auto capture, because onFrame checks _update.
            _update.value = UpdateChecker.check(12)
        }
    }

    /** One-shot capture signals (true = auto capture after holding still, false = manual). */
    private val _captureRequests = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)
    val captureRequests: SharedFlow<Boolean> = _captureRequests.asSharedFlow()

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** Last successful save — shown as a "recent" thumbnail chip. */
    private val _lastSaved = MutableStateFlow<Uri?>(null)
    val lastSaved: StateFlow<Uri?> = _lastSaved.asStateFlow()

    private val _lastThumb = MutableStateFlow<Bitmap?>(null)
    val lastThumb: StateFlow<Bitmap?> = _lastThumb.asStateFlow()

    /** Torch toggle (UI state). */
    private val _torch = MutableStateFlow(false)
    val torch: StateFlow<Boolean> = _torch.asStateFlow()

    private val motion = MotionEstimator()
    /**
     * Cleared when a capture fires. Set again by strong motion or retake, so each arm cycle yields
     * at most one auto capture.
     */
    private var armed = true            // arm-on-move re-arm flag
    /**
     * 0 means "not currently still". Otherwise it holds the elapsedRealtime at which stillness
     * began.
     */
    private var stillSince = 0L

    /**
     * Volatile because onFrame may run on the analysis thread. It stays true from the capture
     * request until backToCamera, which blocks a second capture.
     */
    @Volatile private var busy = false
    /**
     * Holds the captured camera bytes between onCaptured and save. save returns early if this is
     * null.
     */
    private var jpeg: ByteArray? = null
    private var jpegRotation = 0

    /** Frames arriving before this time are ignored (post-capture cooldown). */
    @Volatile private var ignoreFramesUntil = 0L

    companion object {
        private const val TAG = "PhoneScan"
        const val STILL_MS = 1000L      // hold still this long -> fire
        const val MOTION_THRESHOLD = 4f // motion above this resets the still timer
        const val REARM_MOTION = 10f    // stronger motion re-arms auto shutter
        const val RESUME_DELAY_MS = 700L // cooldown before watching frames again
        const val THUMB_PX = 160
        /**
         * Each crop edge must span more than 8% of the normalized 0..1 image. See isValid.
         */
        const val MIN_QUAD = 0.08f      // normalized min edge / height
    }

    fun dismissUpdate() { _update.value = null }

    // ── Batch / multi-page ──

    fun openPages() { _pages.value = batch.pages(); _pagesOpen.value = true }
    fun closePages() { _pagesOpen.value = false }
    /**
     * Re-reads the list from the store instead of removing f locally, so the flow matches what the
     * store actually kept.
     */
    fun removePage(f: File) { batch.remove(f); _pages.value = batch.pages() }
    fun clearPages() { batch.clear(); _pages.value = batch.pages() }
    fun pageThumbnail(f: File): Bitmap? = batch.thumbnail(f)

    /** Assemble all pending pages into one PDF in Downloads/PhoneScan. */
    fun exportPdf() {
        // Rejects a second export while one is running, and an empty batch. Export and share share
        // the same flag.
        if (_exporting.value || _pages.value.isEmpty()) return
        _exporting.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val bytes = batch.buildPdf()
                batch.savePdfToDownloads(bytes)
                // The count is read from _pages when the message is built, not from the pages that
                // were passed to the PDF.
                _messages.tryEmit("PDF 를 저장했습니다 (Download/PhoneScan, ${_pages.value.size}장)")
            } catch (e: Exception) {
                Log.e(TAG, "PDF 저장 실패", e)
                _messages.tryEmit("PDF 저장 실패: ${e.message}")
            } finally {
                // Runs on success and failure alike, so the buttons are always re-enabled.
                _exporting.value = false
            }
        }
    }

    /** Build the PDF from pending pages and request the system share sheet. */
    fun sharePdf() {
        if (_exporting.value || _pages.value.isEmpty()) return
        _exporting.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val bytes = batch.buildPdf()
                _shareRequests.tryEmit(batch.pdfForShare(bytes))
            } catch (e: Exception) {
                Log.e(TAG, "PDF 공유 실패", e)
                _messages.tryEmit("PDF 만들기 실패: ${e.message}")
            } finally {
                _exporting.value = false
            }
        }
    }

    /** Feed each analysis frame. */
    fun onFrame(frame: GrayFrame) {
        // Frames are ignored while a capture is pending or while the preview is showing.
        if (busy || _state.value !is ScanUiState.Camera) return
        // Drop stale frames queued before a resume so old motion can't re-trigger.
        val now = SystemClock.elapsedRealtime()
        // The estimator is fed before the cooldown check, so frames whose result is discarded
        // still reach it.
        val m = motion.update(frame)
        if (now < ignoreFramesUntil) return
        // With the update notice or the pages panel open, the still timer is held at zero and the
        // state is left unchanged.
        if (_update.value != null || _pagesOpen.value) { stillSince = 0; return }

        // For example, m=6 resets the timer but does not re-arm. m=12 does both. m=3 starts the
        // timer if it is not already running.
        if (m > MOTION_THRESHOLD) {
            stillSince = 0
            if (m > REARM_MOTION) armed = true   // explicit new-page motion
        } else if (stillSince == 0L) {
            stillSince = now
        }

        // For example, stillSince=5000 and now=6000 give 1000 ≥ STILL_MS, so the frame counts as
        // stable.
        val stable = stillSince != 0L && now - stillSince >= STILL_MS
        if (armed && stable) {
            busy = true
            armed = false                         // fire once per arm cycle
            _state.value = ScanUiState.Camera(autoArmed = false, locked = true, capturing = true)
            _captureRequests.tryEmit(true)        // true = auto capture
        } else {
            // locked shows that the still timer is running, even before it reaches STILL_MS.
            _state.value = ScanUiState.Camera(
                autoArmed = armed,
                locked = stillSince != 0L,
                capturing = false
            )
        }
    }

    /** Manual shutter tap. */
    fun requestManualCapture() {
        // The same guards and state as an auto capture, but the request carries false.
        if (busy || _state.value !is ScanUiState.Camera) return
        busy = true
        armed = false
        _state.value = ScanUiState.Camera(autoArmed = false, locked = true, capturing = true)
        _captureRequests.tryEmit(false)
    }

    /** Full-res JPEG captured -> enhance preview, then wait for user to crop-save. */
    fun onCaptured(bytes: ByteArray, rotationDegrees: Int) {
        // Stored before the coroutine starts, so save later warps the full JPEG with its rotation
        // rather than the preview bitmap.
        jpeg = bytes
        jpegRotation = rotationDegrees
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val source = CaptureProcessor.sourcePreview(bytes, rotationDegrees)
                val enhanced = CaptureProcessor.enhanced(source)
                // The crop starts from the same guide rectangle that resetQuad restores.
                _state.value = ScanUiState.Preview(source, enhanced, Quad.fromRect(Guide.rect(3f, 4f)))
            } catch (e: Exception) {
                Log.e(TAG, "촬영 후처리 실패", e)
                _messages.tryEmit("사진 처리 실패: ${e.message}")
                // On failure the preview is skipped and busy is cleared through backToCamera.
                backToCamera()
            }
        }
    }

    fun onCaptureFailed(message: String?) {
        Log.e(TAG, "촬영 실패: $message")
        _messages.tryEmit("촬영 실패: ${message ?: "알 수 없는 오류"}")
        backToCamera()
    }

    fun retake() {
        releasePreview()
        // Re-arms directly, so auto capture can fire again without the strong re-arm motion.
        armed = true
        backToCamera()
    }

    fun setStrength(v: Float) {
        val cur = _state.value as? ScanUiState.Preview ?: return
        // Out-of-range input is clamped, so 1.3 becomes 1 and -0.2 becomes 0.
        _state.value = cur.copy(strength = v.coerceIn(0f, 1f))
    }

    fun resetQuad() {
        val cur = _state.value as? ScanUiState.Preview ?: return
        // Edits are refused while saving, because save works from the quad it read at the start.
        if (cur.saving) return
        _state.value = cur.copy(quad = Quad.fromRect(Guide.rect(3f, 4f)))
    }

    /** Move one corner/edge handle (0..7), drags clamped/validated. */
    fun moveHandle(index: Int, pt: Pt) {
        val cur = _state.value as? ScanUiState.Preview ?: return
        if (cur.saving) return
        val q = cur.quad
        val moved = when (index) {
            0 -> q.copy(tl = clampPt(pt.x, pt.y))
            1 -> q.copy(tr = clampPt(pt.x, pt.y))
            2 -> q.copy(br = clampPt(pt.x, pt.y))
            3 -> q.copy(bl = clampPt(pt.x, pt.y))
            4 -> { // top-edge midpoint: move both TL/TR vertically (keeps each corner's x)
                val dy = pt.y - (q.tl.y + q.tr.y) / 2
                q.copy(tl = clampPt(q.tl.x, q.tl.y + dy), tr = clampPt(q.tr.x, q.tr.y + dy))
            }
            5 -> { // right-edge midpoint: move both TR/BR horizontally
                val dx = pt.x - (q.tr.x + q.br.x) / 2
                q.copy(tr = clampPt(q.tr.x + dx, q.tr.y), br = clampPt(q.br.x + dx, q.br.y))
            }
            6 -> { // bottom-edge midpoint: move both BL/BR vertically
                val dy = pt.y - (q.bl.y + q.br.y) / 2
                q.copy(bl = clampPt(q.bl.x, q.bl.y + dy), br = clampPt(q.br.x, q.br.y + dy))
            }
            7 -> { // left-edge midpoint: move both TL/BL horizontally
                val dx = pt.x - (q.tl.x + q.bl.x) / 2
                q.copy(tl = clampPt(q.tl.x + dx, q.tl.y), bl = clampPt(q.bl.x + dx, q.bl.y))
            }
            else -> return
        }
        // A move that fails validation is dropped, and the previous quad stays in place.
        if (isValid(moved)) {
            _state.value = cur.copy(quad = moved)
        }
    }

    private fun clampPt(x: Float, y: Float) =
        Pt(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))

    /**
     * Checks the top and bottom widths and the left and right heights. For example, tl.x=0.50 and
     * tr.x=0.55 give 0.05, which fails. Crossed corners give negative spans, which also fail.
     */
    private fun isValid(q: Quad): Boolean =
        (q.tr.x - q.tl.x) > MIN_QUAD && (q.br.x - q.bl.x) > MIN_QUAD &&
            (q.bl.y - q.tl.y) > MIN_QUAD && (q.br.y - q.tr.y) > MIN_QUAD

    fun save(context: Context) {
        val cur = _state.value as? ScanUiState.Preview ?: return
        val data = jpeg ?: return
        if (cur.saving) return
        // cur is a snapshot taken before the flag is set. The quad and strength come from it, and
        // it is restored on failure.
        _state.value = cur.copy(saving = true)
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // Warp straight from the camera JPEG and its rotation using the preview quad.
                val warped = CaptureProcessor.warpWith(data, jpegRotation, cur.quad)
                // Strength at or below 0.005 counts as 0 and at or above 0.995 counts as 1.
                // Anything between, such as the default 0.4, is blended.
                val final = if (cur.strength <= 0.005f) {
                    warped // Original: straight perspective-corrected photo
                } else {
                    val enhanced = CaptureProcessor.enhanced(warped)
                    when {
                        cur.strength >= 0.995f -> {
                            // Intermediate bitmaps that are not returned are recycled here. Only
                            // final survives to the thumbnail step.
                            warped.recycle()
                            enhanced
                        }
                        else -> {
                            val mixed = CaptureProcessor.blend(warped, enhanced, cur.strength)
                            warped.recycle()
                            enhanced.recycle()
                            mixed
                        }
                    }
                }
                // Encode the result to JPEG, then save to the gallery and add to the batch.
                val finalJpeg = GallerySaver.encode(final)
                // Passes the application context, not the one given to save, into the save work.
                val uri = GallerySaver.save(context.applicationContext, finalJpeg)
                batch.add(finalJpeg)
                _pages.value = batch.pages()
                _lastSaved.value = uri
                // The thumbnail must be made before final is recycled on the next line, because it
                // reads final's pixels.
                _lastThumb.value = thumbnailOf(final)
                final.recycle()
                _messages.tryEmit("갤러리에 저장했습니다 · 묶음 ${_pages.value.size}장")
                // Returns to the camera first and then drops the stored JPEG, since the saved page
                // no longer needs it.
                backToCamera()
                releasePreview()
            } catch (e: Exception) {
                Log.e(TAG, "갤러리 저장 실패", e)
                _messages.tryEmit("저장 실패: ${e.message}")
                // Restores the pre-save snapshot with saving=false and the JPEG kept, so the user
                // can try saving again.
                _state.value = cur
            }
        }
    }

    fun toggleTorch() { _torch.value = !_torch.value }

    private fun releasePreview() {
        jpeg = null
    }

    private fun backToCamera() {
        // Clears the still timer and motion history and starts a 700 ms cooldown, so leftover
        // motion cannot fire a capture right away. busy is cleared last, after the new state is
        // published.
        stillSince = 0L
        motion.reset()
        ignoreFramesUntil = SystemClock.elapsedRealtime() + RESUME_DELAY_MS
        _state.value = ScanUiState.Camera(autoArmed = armed)
        busy = false
    }

    private fun thumbnailOf(src: Bitmap): Bitmap {
        // The longer side is scaled to THUMB_PX. For example, 3000×4000 gives a scale of 0.04 and
        // a 120×160 thumbnail. Each side is at least 1 px.
        val scale = THUMB_PX.toFloat() / maxOf(src.width, src.height)
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    override fun onCleared() {
        // Only the stored JPEG reference is dropped here. The flows end with the ViewModel.
        releasePreview()
    }
}
