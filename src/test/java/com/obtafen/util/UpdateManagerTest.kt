/*
 * Tests UpdateManager against a local update server from stubs.UpdateServer. Starting
 * WebViewActivity checks for updates in the background and shows a dialog whose positive button
 * opens the download URL as an ACTION_VIEW intent. A forced update hides the negative button and
 * cannot be cancelled, and checkForUpdates reports an update only for a strictly newer served
 * version in a usable response.
 */
package com.obtafen.util

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import com.obtafen.ui.webview.WebViewActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The check runs off the main thread, so this polls up to 100 × 100 ms = 10 s, idling the
     * looper each time, and returns null if no dialog appears.
     */
    private fun latestDialog(): AlertDialog? {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog()?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    private fun available(installed: String, server: UpdateServer?): Boolean {
        // Sets the installed versionName that the served version is compared against.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = installed
        // Kotlin's use accepts a nullable Closeable, so the server is closed after the check and a
        // null server needs no special case.
        server.use { return runBlocking { UpdateManager(context).checkForUpdates() }.updateAvailable }
    }

    @Test
    fun newerServerVersionShowsUpdateDialogOnStart() {
        UpdateServer.serving("2.0.0", false, "https://updates.example/app.apk", "修复问题").use {
            val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
            val dialog = latestDialog()
            assertNotNull(dialog)
            assertEquals("发现新版本 2.0.0", shadowOf(dialog).title)
            assertEquals("修复问题", shadowOf(dialog).message)
            // A non-forced update also offers the negative button.
            assertEquals(View.VISIBLE, dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("https://updates.example/app.apk", view.dataString)
        }
    }

    @Test
    fun updateRules() {
        // The forced case: the dialog must hide its negative button and refuse to be cancelled.
        UpdateManager(context).showUpdateDialog(context, UpdateManager.UpdateInfo("3.0", true, "u", "必须更新", true))
        val forced = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility != View.VISIBLE)
        assertFalse(shadowOf(forced).isCancelable)

        // Versions compare part by part as numbers, so 1.10 is newer than 1.9 although it sorts
        // lower as text; 1.2 is not newer than 1.2.0; an older version, no server, HTTP 500 and a
        // 200 body holding only version_name all mean no update.
        assertTrue(available("1.9", UpdateServer.serving("1.10", false, "u", "m")))
        assertFalse(available("1.2.0", UpdateServer.serving("1.2", false, "u", "m")))
        assertFalse(available("1.0.0", UpdateServer.serving("0.9.9", false, "u", "m")))
        assertFalse(available("1.0.0", null))
        assertFalse(available("1.0.0", UpdateServer(500, "{}")))
        assertFalse(available("1.0.0", UpdateServer(200, "{\"version_name\":\"9.0\"}")))
    }
}
