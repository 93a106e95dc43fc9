/*
 * Checks how WebViewActivity sets up its WebView: without a url extra it loads the portal address
 * and with one it loads that URL, it registers a CameraBridge as TongueCameraNative, and it turns
 * off cross access from file URLs and mixed content.
 */
package com.obtafen.ui.webview

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import app.tongue.CameraBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private fun webViewOf(intent: Intent): WebView {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    @Test
    fun loadsPortalOrGivenUrlWithCameraBridge() {
        val portal = webViewOf(Intent())
        assertEquals("https://portal.example/", shadowOf(portal).lastLoadedUrl)
        assertTrue(shadowOf(portal).getJavascriptInterface("TongueCameraNative") is CameraBridge)
        // File URLs may not read other file or web origins, and with MIXED_CONTENT_NEVER_ALLOW an
        // https page may not load http subresources.
        assertFalse(portal.settings.allowFileAccessFromFileURLs)
        assertFalse(portal.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, portal.settings.mixedContentMode)

        val given = webViewOf(Intent().putExtra("url", "https://portal.example/tongue"))
        assertEquals("https://portal.example/tongue", shadowOf(given).lastLoadedUrl)
    }
}
