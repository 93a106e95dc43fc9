/*
 * Runs TongueCameraActivity on the camera that CameraDevice registers, with shadows that feed a
 * synthetic scene to PreviewView.getBitmap and ImageCapture.takePicture while real CameraX binds.
 * One test checks that a capture returns a square JPEG cropped to the overlay and saved under
 * cacheDir/images with a content URI from com.obtafen.provider. The other covers a refused camera
 * permission and a capture made before the preview has produced a frame.
 */
package com.obtafen.ui.camera

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.FileProvider
import com.obtafen.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.CameraDevice
import stubs.ShadowImageCapture
import stubs.ShadowPreviewView
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPreviewView::class, ShadowImageCapture::class])
class TongueCameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // Resetting and then installing gives each test a fresh scene and registers the camera
        // with Robolectric's camera manager before any activity starts.
        CameraDevice.reset()
        CameraDevice.install(app)
        // FileProvider keeps its roots in a static cache, which outlives each test's cache dir
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun release() {
        CameraDevice.reset()
        // Shutting down the process-wide camera provider unbinds its use cases, so the next test's
        // activity binds from scratch.
        ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the camera screen with the permission granted and waits until CameraX is bound. */
    private fun startBound(): TongueCameraActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(TongueCameraActivity::class.java).setup().get()
        // Binding finishes on CameraX threads, so the loop alternates idling the main looper and
        // sleeping, up to 200 × 50 ms = 10 s, until the activity logs 相机绑定成功.
        for (i in 0 until 200) {
            idle()
            if (ShadowLog.getLogsForTag("TongueCameraActivity").any { it.msg == "相机绑定成功" }) return activity
            Thread.sleep(50)
        }
        fail("camera not bound")
        // fail always throws; the throw only satisfies the non-null return type.
        throw IllegalStateException()
    }

    /** A scene the size of the preview: blue, with a green square where the overlay's square is. */
    private fun scene(activity: TongueCameraActivity, side: Int): Bitmap {
        val preview = activity.findViewById<View>(R.id.previewView)
        val (w, h) = preview.width to preview.height
        // Pixels are row-major, so index i gives x = i % w and y = i / w. A pixel is green inside
        // the side × side square centred in the view: w = 100, h = 80 and side = 40 give x in
        // 30..69 and y in 20..59.
        val pixels = IntArray(w * h) { i ->
            val (x, y) = i % w to i / w
            if (x >= (w - side) / 2 && x < (w + side) / 2 && y >= (h - side) / 2 && y < (h + side) / 2) Color.GREEN else Color.BLUE
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }

    private fun capture(activity: TongueCameraActivity) {
        activity.findViewById<View>(R.id.captureButton).performClick()
        idle()
    }

    @Test
    fun capturedFrameComesBackCroppedToOverlaySquare() {
        val activity = startBound()
        // The test expects the overlay square to be 85% of the preview width: a 400-pixel-wide
        // preview gives a 340-pixel square.
        val side = (activity.findViewById<View>(R.id.previewView).width * 0.85f).toInt()
        CameraDevice.frame = scene(activity, side)
        // The capture is started by clicking the overlay view, not the capture button.
        activity.findViewById<View>(R.id.tongueOverlayView).performClick()
        idle()

        val result = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(result.resultIntent.getStringExtra("image_uri")!!.startsWith("content://com.obtafen.provider/"))
        val file = File(result.resultIntent.getStringExtra("image_file")!!)
        assertEquals(File(activity.cacheDir, "images"), file.parentFile)
        val photo = ImageIO.read(file)
        // One pixel of difference from side is allowed in each dimension.
        assertTrue(Math.abs(photo.width - side) <= 1 && Math.abs(photo.height - side) <= 1)
        // The probes sit 3 pixels in from each corner, so they are green only if the crop matches
        // the square; green means green channel above 200 and blue below 60, which leaves room for
        // JPEG compression.
        for ((x, y) in listOf(3 to 3, photo.width - 4 to 3, 3 to photo.height - 4, photo.width - 4 to photo.height - 4)) {
            val rgb = photo.getRGB(x, y)
            assertTrue("pixel $x,$y", (rgb shr 8 and 0xff) > 200 && (rgb and 0xff) < 60)
        }
    }

    @Test
    fun refusedPermissionAndMissingFrame() {
        // Without a granted permission the activity requests CAMERA; answering code 101 with a
        // denial must show 相机权限被拒绝 and finish the activity.
        val asking = Robolectric.buildActivity(TongueCameraActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking).lastRequestedPermission.requestedPermissions.single())
        asking.onRequestPermissionsResult(101, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("相机权限被拒绝", ShadowToast.getTextOfLatestToast())
        assertTrue(asking.isFinishing)

        val activity = startBound()
        CameraDevice.frame = scene(activity, 10)
        // With previewStreaming false getBitmap returns null, as before the first preview frame;
        // the capture must then show 获取图片失败 and keep the activity open, and it succeeds once
        // frames flow again.
        CameraDevice.previewStreaming = false
        capture(activity)
        assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        CameraDevice.previewStreaming = true
        capture(activity)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
