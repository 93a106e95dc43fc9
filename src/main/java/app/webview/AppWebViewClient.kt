/*
 * Returning false from shouldOverrideUrlLoading lets the WebView itself load every requested URL,
 * whatever its scheme or host.
 */
package app.webview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Keeps every navigation inside the portal's WebView instead of handing it to a browser
class AppWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false
}
