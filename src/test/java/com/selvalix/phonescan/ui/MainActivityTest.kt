package com.selvalix.phonescan.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import com.google.android.gms.ads.AdView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selvalix.phonescan.MainActivity
import com.selvalix.phonescan.scan.BatchStore
import com.selvalix.phonescan.scan.Guide
import com.selvalix.phonescan.scan.forgetFileProviderRoots
import com.selvalix.phonescan.scan.halves
import com.selvalix.phonescan.update.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import updateserver.UpdateServer
import java.nio.ByteBuffer

/** Stands in for the camera device: a picture of one plane, as CameraX hands it over. */
class FakeImage(
    private val w: Int,
    private val h: Int,
    private val bytes: ByteArray,
    private val stride: Int = w,
    private val format: Int = ImageFormat.YUV_420_888,
) : ImageProxy {
    var closed = false
    override fun close() { closed = true }
    override fun getCropRect() = Rect(0, 0, w, h)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = format
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    })
    override fun getImageInfo() = object : ImageInfo {
        override fun getTagBundle() = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
    override fun getImage() = null
}

private fun View.find(type: Class<*>): View? =
    if (type.isInstance(this)) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(type) }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity
    private val vm get() = ViewModelProvider(activity)[ScanViewModel::class.java]

    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    @After
    fun close() { scenario?.close() }

    private fun started(): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun cameraScreenDrawsTheGuideAndItsShutterAsksForAPicture() {
        launch()
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val box = compose.onNodeWithContentDescription("촬영 가이드").fetchSemanticsNode().boundsInWindow
        val g = Guide.rect(3f, 4f)
        assertEquals(Color.WHITE, shot.getPixel((box.left + g.left * box.width).toInt(), box.center.y.toInt()))
        assertEquals(Color.BLACK, shot.getPixel((box.left + g.left * box.width).toInt() + 12, box.center.y.toInt()))

        val requests = vm.captureRequests.record()
        compose.onNodeWithText("촬영").performClick()
        assertEquals(listOf(false), requests)
        // No camera is bound under Robolectric, so CameraX answers with an error.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("촬영 실패") == true }
        compose.onNodeWithText("다음 장으로 움직이면 자동 촬영").assertExists()
        // The ad banner sits at the bottom of the camera screen.
        assertTrue(root.find(AdView::class.java) != null)
    }

    @Test
    fun analysisFramesReachTheViewModelAndHoldingStillFiresACapture() {
        launch()
        val small = FakeImage(2, 2, byteArrayOf(10, 20, 0, 30, 40), stride = 3).toGrayFrame()
        assertEquals(listOf(10, 20, 30, 40), listOf(small.at(0, 0), small.at(1, 0), small.at(0, 1), small.at(1, 1)))

        val requests = vm.captureRequests.record()
        val frames = List(2) { FakeImage(96, 128, ByteArray(96 * 128) { 90 }) }
        FrameAnalyzer(vm).analyze(frames[0])
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        FrameAnalyzer(vm).analyze(frames[1])
        assertEquals(listOf(true), requests)
        assertTrue(frames.all { it.closed })
    }

    @Test
    fun aCapturedJpegOpensThePreviewAndItsSaveLeavesAThumbnailThatOpensThePicture() {
        launch()
        CaptureCallback(vm).onCaptureSuccess(FakeImage(300, 400, halves(300, 400), format = ImageFormat.JPEG))
        waitFor { vm.state.value is ScanUiState.Preview }
        compose.onNodeWithText("미리보기").assertExists()
        // Drags the top-left handle up and left, then turns the strength slider to full.
        val p = vm.state.value as ScanUiState.Preview
        val box = compose.onNodeWithContentDescription("촬영 원본").fetchSemanticsNode().size
        val tl = toScreen(p.source, box, 1f, Offset.Zero, p.quad.tl)
        compose.onNodeWithContentDescription("촬영 원본").performTouchInput {
            down(tl)
            for (i in 1..4) moveTo(tl - Offset(5f * i, 5f * i))
            up()
        }
        assertTrue((vm.state.value as ScanUiState.Preview).quad.tl.x < p.quad.tl.x)
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        assertEquals(1f, (vm.state.value as ScanUiState.Preview).strength)
        compose.onNodeWithText("저장").performClick()
        waitFor { vm.lastSaved.value != null }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("최근 저장한 사진").performClick()
        val view = started()
        assertEquals(Intent.ACTION_VIEW to vm.lastSaved.value, view.action to view.data)
    }

    @Test
    fun pagesListExportsSharesRemovesAndClears() {
        forgetFileProviderRoots()
        BatchStore(app).apply { add(halves(40, 60)); add(halves(60, 40)) }
        launch()
        compose.onNodeWithText("묶음 2").performClick()
        compose.onNodeWithText("묶음 2장").assertExists()
        compose.onNodeWithText("PDF 저장").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "PDF 를 저장했습니다 (Download/PhoneScan, 2장)" }
        compose.waitForIdle()
        compose.onNodeWithText("공유").performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)

        compose.onAllNodesWithText("삭제")[0].performClick()
        compose.onNodeWithText("묶음 1장").assertExists()
        compose.onNodeWithText("모두 지우기").performClick()
        compose.onNodeWithText("묶음 0장").assertExists()
        compose.onNodeWithContentDescription("닫기").performClick()
        compose.onNodeWithText("묶음 0").assertExists()
    }

    @Test
    fun updateDialogShowsTheStandInsVersionOpensItsLinkAndDismisses() {
        val server = UpdateServer.start(0, UpdateServer.VERSION_JSON)
        val before = System.getProperty(UpdateChecker.URL_PROPERTY)
        System.setProperty(UpdateChecker.URL_PROPERTY, "http://127.0.0.1:${server.address.port}/version.json")
        try {
            launch()
            waitFor { vm.update.value != null }
            compose.onNodeWithText("새 버전 1.3.0").assertExists()
            compose.onNodeWithText("묶음 PDF 공유가 빨라졌습니다.").assertExists()
            compose.onNodeWithText("다운로드").performClick()
            assertEquals("https://www.vendor.example/phonescan/download/1.3.0", started().data.toString())
            compose.onNodeWithText("나중에").performClick()
            compose.onNodeWithText("새 버전 1.3.0").assertDoesNotExist()
        } finally {
            server.stop(0)
            System.setProperty(UpdateChecker.URL_PROPERTY, before)
        }
    }

    @Test
    fun torchToggles() {
        launch()
        compose.onNodeWithContentDescription("플래시 켜기").performClick()
        assertTrue(vm.torch.value)
        compose.onNodeWithContentDescription("플래시 끄기").performClick()
        assertTrue(!vm.torch.value)
    }
}
