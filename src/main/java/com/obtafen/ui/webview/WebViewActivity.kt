/*
 * Hosts the portal page in a full-screen WebView built in code, and lets its scripts reach the
 * camera through CameraBridge under the name "TongueCameraNative". FileChooserChromeClient handles
 * file inputs. The public fileChooserCallback and cameraImageUri fields are read and cleared in
 * onActivityResult when the FILE_CHOOSER_REQUEST_CODE activity returns. After the page starts
 * loading, an update check runs in lifecycleScope, so it is cancelled if the activity is
 * destroyed. The WebView follows the activity's pause, resume, destroy and back-press events.
 */
package com.obtafen.ui.webview

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.obtafen.util.ObtaFenPrefs
import com.obtafen.util.UpdateManager

import androidx.appcompat.app.AppCompatActivity

import app.tongue.CameraBridge
import app.webview.AppWebViewClient
import app.webview.FileChooserChromeClient
import app.webview.WebViewActivityCoroutine

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var updateManager: UpdateManager
    // 文件选择回调
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    // 拍照URI
    var cameraImageUri: String? = null

    // 文件选择请求码
    val FILE_CHOOSER_REQUEST_CODE = 1
    // 相机权限请求码
    val CAMERA_PERMISSION_REQUEST_CODE = 100
    // 存储权限请求码
    val STORAGE_PERMISSION_REQUEST_CODE = 101
    // 门户地址：启动时给出的 url，否则默认门户
    val portalUrl: String
        get() = intent.getStringExtra("url") ?: "https://portal.example/"

    /**
     * The getter reads the "url" extra on every access and falls back to the fixed portal address
     * when the extra is absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("WebViewActivity", "WebViewActivity onCreate")

        // 设置全屏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // 创建WebView
        webView = WebView(this)
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // 配置WebView设置
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        // Pages loaded from file URLs may not read other files or other origins. Together with
        // MIXED_CONTENT_NEVER_ALLOW, an HTTPS page cannot load HTTP subresources.
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.javaScriptCanOpenWindowsAutomatically = true

        // 设置WebViewClient
        webView.webViewClient = AppWebViewClient()

        // 设置WebChromeClient以处理文件选择
        webView.webChromeClient = FileChooserChromeClient(this)

        // 设置WebView为Activity的内容视图
        setContentView(webView)

        // 添加JavaScript接口，让网页中的JavaScript代码可以调用我们的Camera
        webView.addJavascriptInterface(
            CameraBridge(this, WeakReference(webView)),
            "TongueCameraNative"
        )

        // 初始化偏好设置
        ObtaFenPrefs(this)

        // 初始化更新管理器
        updateManager = UpdateManager(this)

        // 加载网页
        webView.loadUrl(portalUrl)

        // 检查更新
        lifecycleScope.launch(block = WebViewActivityCoroutine(this))
    }

    /**
     * 检查应用更新
     */
    suspend fun checkForUpdate() {
        // Any exception from the check or the dialog is caught here and shown as a network-failure
        // Toast, so the failure never propagates to the launching coroutine.
        Log.i("WebViewActivity", "Starting update check...")
        try {
            val updateInfo = updateManager.checkForUpdates()
            Log.d("WebViewActivity", "Update check completed, available: ${updateInfo.updateAvailable}")

            if (updateInfo.updateAvailable) {
                Log.i("WebViewActivity", "Update available: ${updateInfo.versionName}")
                updateManager.showUpdateDialog(this, updateInfo)
            } else {
                Log.d("WebViewActivity", "No update available")
            }
        } catch (e: Exception) {
            Log.e("WebViewActivity", "Error checking for updates", e)
            Toast.makeText(
                this,
                "检查更新失败，请检查网络连接",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission requests themselves are made elsewhere. Here the answer only produces a
        // Toast, and an empty grantResults array counts as a denial.
        when (requestCode) {
            CAMERA_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "已授予相机权限", Toast.LENGTH_SHORT).show()
                }
            }
            STORAGE_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "已授予存储权限", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("WebViewActivity", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        when (requestCode) {
            FILE_CHOOSER_REQUEST_CODE -> {
                // The WebView expects every chooser callback to receive exactly one value, where
                // null means cancelled. So a non-OK result still calls onReceiveValue(null), and
                // the callback is cleared afterwards so it cannot be answered twice.
                if (fileChooserCallback != null) {
                    var results: Array<Uri>? = null

                    if (resultCode == RESULT_OK) {
                        // 从图库选择图片
                        if (data != null && data.data != null) {
                            // A result carrying data means a picked item. A result without data is
                            // taken as a camera capture, and the URI saved in cameraImageUri
                            // before launch is used instead. If that field is null, results stays
                            // null.
                            data.dataString?.let {
                                results = arrayOf(Uri.parse(it))
                            }
                        } else {
                            // 从相机拍摄照片
                            cameraImageUri?.let {
                                results = arrayOf(Uri.parse(it))
                            }
                        }
                    }

                    fileChooserCallback?.onReceiveValue(results)
                    fileChooserCallback = null
                }
            }
            else -> {
                // 其他请求码的处理
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onBackPressed() {
        // Back first walks the page's history and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        // The WebView is paused before the activity and resumed after it, and destroyed before
        // super.onDestroy, so it never outlives the activity's own teardown.
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * 创建图片文件
         */
        @Throws(IOException::class)
        fun createImageFile(activity: WebViewActivity): File {
            // The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and an underscore, followed by
            // createTempFile's random part and ".jpg". If getExternalFilesDir returns null,
            // createTempFile falls back to the default temporary-file directory, and an
            // IOException propagates to the caller.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "JPEG_${timeStamp}_"
            val storageDir = activity.getExternalFilesDir(null)
            val image = File.createTempFile(imageFileName, ".jpg", storageDir)
            return image
        }
    }
}
