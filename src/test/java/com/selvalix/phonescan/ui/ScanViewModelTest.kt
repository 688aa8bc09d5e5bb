/*
 * Drives the scan view model under Robolectric the way the camera screen would. Grayscale frames
 * go in through onFrame, and capture requests, messages and share requests come back through flows
 * that record() copies into lists. Work the view model sends off the main thread is awaited with
 * waitFor, which keeps idling the main looper so that results posted back to it land. JUnit makes
 * a new instance for each test, so every test gets a fresh view model and empty recorders, and
 * preview() must run before the preview-only calls.
 */
package com.selvalix.phonescan.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selvalix.phonescan.scan.GrayFrame
import com.selvalix.phonescan.scan.Guide
import com.selvalix.phonescan.scan.Pt
import com.selvalix.phonescan.scan.Quad
import com.selvalix.phonescan.scan.forgetFileProviderRoots
import com.selvalix.phonescan.scan.halves
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Runs the main looper until [done], for work the view model hands to other threads. */
fun waitFor(done: () -> Boolean) {
    // Gives up after 20 seconds through check's IllegalStateException, so a state that never
    // arrives fails the test instead of hanging it.
    val until = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        // Idling runs whatever the other threads posted to the main looper, and the 20 ms sleep
        // gives those threads time to progress between polls.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * An unconfined launch starts collecting at once in the calling thread, so values emitted later
 * are appended without any dispatcher having to run. The collector is never cancelled.
 */
fun <T> Flow<T>.record(): MutableList<T> =
    mutableListOf<T>().also { seen -> CoroutineScope(Dispatchers.Unconfined).launch { collect { seen += it } } }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanViewModelTest {

    private val vm = ScanViewModel(ApplicationProvider.getApplicationContext<Application>())
    private val captures = vm.captureRequests.record()
    private val messages = vm.messages.record()
    /**
     * Both frames are 96×128. In movedPage the pixels whose column (i % 96) is below 48 drop from
     * 100 to 20, so the left half is darker and the picture differs from page.
     */
    private val page = GrayFrame(96, 128, ByteArray(96 * 128) { 100 })
    private val movedPage = GrayFrame(96, 128, ByteArray(96 * 128) { i -> if (i % 96 < 48) 20 else 100 })

    private fun frame(f: GrayFrame, afterMs: Long) {
        // Advances the main-looper clock by afterMs before the frame, so the view model sees that
        // gap. For example, frame(page, 1100) after frame(page, 0) is 1.1 s of holding still.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs))
        vm.onFrame(f)
    }

    private fun preview(): ScanUiState.Preview {
        // The preview is built off the main thread, so the state is polled until it turns into
        // Preview.
        vm.onCaptured(halves(300, 400), 0)
        waitFor { vm.state.value is ScanUiState.Preview }
        return vm.state.value as ScanUiState.Preview
    }

    @Test
    fun holdingStillFiresOneAutoCaptureAndTheNextOnlyAfterThePageMoves() {
        // The first still frame arms auto capture and locks. After 1.1 s more of the same frame,
        // one auto request (true) is emitted and auto is disarmed while capturing.
        frame(page, 0)
        assertEquals(ScanUiState.Camera(autoArmed = true, locked = true), vm.state.value)
        frame(page, 1100)
        assertEquals(listOf(true), captures)
        assertEquals(ScanUiState.Camera(autoArmed = false, locked = true, capturing = true), vm.state.value)

        // A failed capture only posts a message. Five more still frames, 800 ms apart, emit
        // nothing, because auto stays disarmed while the page has not changed.
        vm.onCaptureFailed("test")
        assertEquals("촬영 실패: test", messages.last())
        for (t in 1..5) frame(page, 800)
        assertEquals(listOf(true), captures)
        // Two short frames of the changed page, then 1.1 s more of it, fire the second auto
        // capture.
        frame(movedPage, 100)
        frame(movedPage, 100)
        frame(movedPage, 1100)
        assertEquals(listOf(true, true), captures)
    }

    @Test
    fun shutterRequestsOneManualCapture() {
        // The second press arrives while capturing is still true and is dropped, so only one
        // manual request (false) is emitted.
        vm.requestManualCapture()
        vm.requestManualCapture()
        assertEquals(listOf(false), captures)
        assertEquals(true, (vm.state.value as ScanUiState.Camera).capturing)
    }

    @Test
    fun capturedPictureOpensThePreviewOnTheGuideForCropAndStrength() {
        val p = preview()
        // The initial crop is the guide rectangle for a 3:4 picture.
        assertEquals(Quad.fromRect(Guide.rect(3f, 4f)), p.quad)
        assertEquals(1200 to 1600, p.source.width to p.source.height)

        vm.moveHandle(0, Pt(0.02f, 0.03f))
        assertEquals(Pt(0.02f, 0.03f), (vm.state.value as ScanUiState.Preview).quad.tl)
        // Too narrow: the right edge dragged next to the left one is refused.
        vm.moveHandle(5, Pt(0.06f, 0.5f))
        assertEquals(Pt(0.02f, 0.03f), (vm.state.value as ScanUiState.Preview).quad.tl)
        assertEquals(p.quad.tr.x, (vm.state.value as ScanUiState.Preview).quad.tr.x)
        // resetQuad brings the crop back to that guide rectangle.
        vm.resetQuad()
        assertEquals(p.quad, (vm.state.value as ScanUiState.Preview).quad)

        // Strength is clamped to 0..1, so 1.7 becomes 1 and −1 becomes 0.
        vm.setStrength(1.7f)
        assertEquals(1f, (vm.state.value as ScanUiState.Preview).strength)
        vm.setStrength(-1f)
        assertEquals(0f, (vm.state.value as ScanUiState.Preview).strength)

        // Retaking leaves the preview and returns to an armed camera state.
        vm.retake()
        assertEquals(ScanUiState.Camera(autoArmed = true), vm.state.value)
    }

    @Test
    fun saveAddsABatchPageThenExportAndShareMakeThePdf() {
        forgetFileProviderRoots()
        preview()
        vm.setStrength(0.5f)
        // Saving runs off the main thread and ends back on the camera. The message counts the
        // pages in the batch, and the thumbnail is 160 pixels high.
        vm.save(ApplicationProvider.getApplicationContext())
        waitFor { vm.state.value is ScanUiState.Camera }
        assertEquals("갤러리에 저장했습니다 · 묶음 1장", messages.last())
        assertEquals(1, vm.pages.value.size)
        assertNotNull(vm.lastSaved.value)
        assertEquals(160, vm.lastThumb.value!!.height)

        vm.exportPdf()
        // Export is done once a second message arrives; it names the folder and the page count.
        waitFor { messages.size == 2 }
        assertEquals("PDF 를 저장했습니다 (Download/PhoneScan, 1장)", messages.last())
        // Recording starts just before sharing, so only this request is seen. The content scheme
        // shows the PDF is handed out as a content URI, and exporting is false again afterwards.
        val shared = vm.shareRequests.record()
        vm.sharePdf()
        waitFor { shared.isNotEmpty() }
        assertEquals("content", shared[0].scheme)
        assertTrue(!vm.exporting.value)
    }
}
