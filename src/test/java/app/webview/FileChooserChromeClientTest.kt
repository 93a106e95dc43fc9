/*
 * Exercises the WebChromeClient that WebViewActivity installs: the chooser a page's file input
 * opens, gallery, camera and cancel results delivered to the page's ValueCallback, the toasts for
 * camera and storage permission answers, and which page origins get camera access through
 * onPermissionRequest. Each case builds a fresh activity and reads the started chooser intent from
 * its Robolectric shadow.
 */
package app.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.obtafen.ui.webview.WebViewActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileChooserChromeClientTest {
    /**
     * Fixed chooser parameters: single-file open mode accepting only images, with capture turned
     * off.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }
    /**
     * Starts as an empty array instead of null, so a result that delivers null is told apart from
     * no result at all.
     */
    private var received: Array<Uri>? = arrayOf()

    /** Opens the chooser as a page's file input would; returns the activity and the chooser intent. */
    private fun openChooser(cameraApp: Boolean): Pair<WebViewActivity, Intent> {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        // With cameraApp the CAMERA permission is granted and an app answering
        // ACTION_IMAGE_CAPTURE is registered, so a capture intent can be offered; without it the
        // activity asks for the permission instead, as the second test checks.
        if (cameraApp) {
            shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
            val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } }
            shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        }
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // The client comes from the WebView's shadow, so it is the one the activity actually set;
        // the lambda stores whatever the page would receive.
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, ValueCallback { received = it }, params)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The request code ties the later result back to the activity's file-chooser handling.
        assertEquals(activity.FILE_CHOOSER_REQUEST_CODE, started.requestCode)
        return activity to started.intent
    }

    @Test
    fun pickedGalleryImageReachesThePage() {
        val (activity, chooser) = openChooser(cameraApp = false)
        val gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        assertEquals("image/*", gallery.type)
        val picked = Uri.parse("content://media/external/images/1")
        // A picked image comes back as the result intent's data and reaches the page as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received)
    }

    @Test
    fun cameraPhotoCancelAndPermissionAnswers() {
        val (asking, first) = openChooser(cameraApp = false)
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking).lastRequestedPermission.requestedPermissions.single())
        // Cancelling delivers null to the page, replacing the initial empty array.
        shadowOf(asking).receiveResult(first, Activity.RESULT_CANCELED, null)
        assertNull(received)

        val (again, chooser) = openChooser(cameraApp = true)
        // With a camera app present, the capture intent is the first of EXTRA_INITIAL_INTENTS and
        // its EXTRA_OUTPUT URI uses the com.obtafen.fileprovider authority.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.obtafen.fileprovider", output.authority)
        // A camera result comes without a data intent, so the page must receive the URI the
        // activity kept in cameraImageUri, whose last segment matches the EXTRA_OUTPUT URI.
        shadowOf(again).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(again.cameraImageUri, received!!.single().toString())
        assertTrue(again.cameraImageUri!!.endsWith(output.lastPathSegment!!))

        // Request codes 100 and 101 map to the camera and storage answers here; each of the four
        // grant or denial cases must leave its own toast.
        val answers = mapOf(
            intArrayOf(100, PackageManager.PERMISSION_GRANTED) to "已授予相机权限",
            intArrayOf(100, PackageManager.PERMISSION_DENIED) to "需要相机权限才能拍照",
            intArrayOf(101, PackageManager.PERMISSION_GRANTED) to "已授予存储权限",
            intArrayOf(101, PackageManager.PERMISSION_DENIED) to "需要存储权限才能选择图片")
        for ((answer, toast) in answers) {
            // The test varies only the request code and the grant result; the permission name
            // stays the same placeholder.
            again.onRequestPermissionsResult(answer[0], arrayOf("p"), intArrayOf(answer[1]))
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun pageCameraRequestIsGrantedOnlyToThePortalOrigin() {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        val client = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).webChromeClient!!
        val answers = mutableListOf<String>()
        // Each request appends either grant with the granted resources or deny, so the list keeps
        // the order of the calls.
        fun ask(origin: String, vararg resources: String) = client.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(*resources)
            override fun grant(granted: Array<String>) { answers += "grant " + granted.joinToString() }
            override fun deny() { answers += "deny" }
        })
        // The https portal origin receives only the video capture resource even though audio is
        // requested as well; another host, plain http on the same host, or a resource other than
        // video capture is denied outright.
        ask("https://portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        ask("https://other.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        ask("http://portal.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        ask("https://portal.example/", PermissionRequest.RESOURCE_MIDI_SYSEX)
        assertEquals(listOf("grant ${PermissionRequest.RESOURCE_VIDEO_CAPTURE}", "deny", "deny", "deny"), answers)
    }
}
