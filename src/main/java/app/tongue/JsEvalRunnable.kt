/*
 * Evaluates a JavaScript string in the bridge's WebView. Both modes behave the same, and either
 * does nothing once the WebView has been collected.
 */
package app.tongue

import android.webkit.WebView

class JsEvalRunnable(
    private val bridge: CameraBridge,
    private val jsCode: String,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val webView = bridge.getWebViewRef().get()
                webView?.evaluateJavascript(jsCode, null)
            }
            else -> {
                // 执行错误回调
                val webView = bridge.getWebViewRef().get()
                webView?.evaluateJavascript(jsCode, null)
            }
        }
    }
}
