/*
 * Bridges page JavaScript to native photo capture and sends results back into the WebView. The
 * page calls takeTonguePhoto, which records the requested facing and posts a TakePhotoRunnable to
 * the UI thread. Capture results come back through photoLauncher's PhotoResultCallback, and errors
 * return through reportError as a JSON payload that JsEvalRunnable evaluates.
 */
package app.tongue

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import com.obtafen.ui.webview.WebViewActivity
import handlers.PhotoResultCallback
import org.json.JSONObject
import shared.TakePhotoRunnable
import java.lang.ref.WeakReference

class CameraBridge(
    val activity: WebViewActivity,
    private val webViewRef: WeakReference<WebView>
) {
    var cameraFacing: String = "front"

    // 创建 Activity Result API 启动器
    val photoLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PhotoResultCallback(this))

    fun getWebViewRef(): WeakReference<WebView> = webViewRef

    @JavascriptInterface
    fun isNativeCameraAvailable(): Boolean {
        Log.d("TongueCameraBridge", "isNativeCameraAvailable called, returning true")
        return true
    }

    @JavascriptInterface
    fun takeTonguePhoto(type: String) {
        Log.d("TongueCameraBridge", "takeTonguePhoto 被调用, type: $type")
        this.cameraFacing = type
        // JavascriptInterface calls arrive off the main thread, so the capture work is posted to
        // the UI thread.
        activity.runOnUiThread(TakePhotoRunnable(this))
    }

    fun reportError(message: String) {
        val result = JSONObject()
        result.put("success", false)
        result.put("error", message)
        // The guard skips the call when the page defines no tonguePhotoCallback; for example, the
        // message "x" yields {"success":false,"error":"x"}.
        val script = "javascript:if(window.tonguePhotoCallback){window.tonguePhotoCallback($result);}"
        Log.d("TongueCameraBridge", "正在执行JS错误回调: $message")
        activity.runOnUiThread(JsEvalRunnable(this, script, 1))
    }
}
