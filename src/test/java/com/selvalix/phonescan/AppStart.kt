package com.selvalix.phonescan

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's start in its host (README): MainActivity launched under Robolectric as Android
 * launches it, camera permission granted, left on its first screen, which is written to
 * target/phonescan.png. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            // Gives the update check and CameraX a few seconds to answer.
            val until = System.currentTimeMillis() + (System.getProperty("phonescan.start.wait") ?: "4000").toLong()
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(shot)
            root.draw(canvas)
            // Dialogs have windows of their own: drawn centred over the screen.
            for (dialog in ShadowDialog.getShownDialogs()) {
                val v = dialog.window!!.decorView
                canvas.save()
                canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
            File("target/phonescan.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("PhoneScan started: screen written to target/phonescan.png")
        }
    }
}
