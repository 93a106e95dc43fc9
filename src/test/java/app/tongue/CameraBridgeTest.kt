/*
 * Drives CameraBridge end to end inside a real WebViewActivity: the page's call to takeTonguePhoto
 * starts TongueCameraActivity, the test feeds back an activity result, and the JSON handed to
 * window.tonguePhotoCallback is parsed and checked. Success, cancel and unreadable-file outcomes
 * are covered.
 */
package app.tongue

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.obtafen.ui.camera.TongueCameraActivity
import com.obtafen.ui.webview.WebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraBridgeTest {
    private val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /**
     * The bridge is the object the activity registered under the JavaScript name
     * TongueCameraNative, so the test calls the same instance a page would.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("TongueCameraNative") as CameraBridge

    /** The page asks for a photo; the camera screen answers; returns what the page's callback gets. */
    private fun takePhoto(resultCode: Int, data: Intent?): JSONObject {
        bridge.takeTonguePhoto("back")
        // Idling the main looper runs whatever takeTonguePhoto posted to the main thread, so the
        // start request exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TongueCameraActivity::class.java.name, started.intent.component!!.className)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The evaluated script has the form javascript:if(...){window.tonguePhotoCallback(json);},
        // so cutting after the call's opening parenthesis and before the last ");}" leaves the
        // JSON literal.
        return JSONObject(script.substringAfter("window.tonguePhotoCallback(").substringBeforeLast(");}"))
    }

    @Test
    fun pagePhotoRequestEndsInTonguePhotoCallback() {
        assertTrue(bridge.isNativeCameraAvailable())
        val photo = File(activity.cacheDir, "tongue.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val result = takePhoto(Activity.RESULT_OK, Intent().putExtra("image_file", photo.path))
        assertEquals("back", bridge.cameraFacing)
        assertTrue(result.getBoolean("success"))
        // The three bytes 1, 2, 3 encode to AQID in Base64.
        assertEquals("data:image/jpeg;base64,AQID", result.getString("imageData"))
    }

    @Test
    fun cancelOrUnreadablePhotoReportsError() {
        val cancelled = takePhoto(Activity.RESULT_CANCELED, null)
        assertEquals(false, cancelled.getBoolean("success"))
        // Errors reach the page through the same callback, with success false and the message
        // under error.
        assertEquals("拍照已取消", cancelled.getString("error"))
        // A path to a missing file makes the read fail, which takes the read-failure branch
        // instead of the cancel branch.
        val unreadable = takePhoto(Activity.RESULT_OK, Intent().putExtra("image_file", "/nonexistent/tongue.jpg"))
        assertEquals("读取照片失败", unreadable.getString("error"))
    }
}
