// The app's start in its host: Robolectric (the Android host here) starts the manifest's launcher
// activity and prints what the screen shows. Run it with the README's start command; with
// -Dupdate.version it first starts the update-server stand-in serving that version.
package stubs

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val version = System.getProperty("update.version")
        val server = version?.let {
            UpdateServer.serving(it, System.getProperty("update.force") == "true",
                System.getProperty("update.url", "https://updates.example/app.apk"),
                System.getProperty("update.message", "新版本 $it"))
        }
        try {
            val context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            // A launcher start on a device gives no extras; this adds "url" when app.url is set.
            System.getProperty("app.url")?.let { intent.putExtra("url", it) }
            val activityClass = Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            println("started: ${activity.javaClass.name}")
            val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            println("loaded: ${shadowOf(webView).lastLoadedUrl}")
            println("javascript interface: TongueCameraNative = " +
                shadowOf(webView).getJavascriptInterface("TongueCameraNative")?.javaClass?.name)
            // the update check runs in the background: give it the time its timeouts allow
            var dialog: AlertDialog? = null
            for (i in 0 until 120) {
                // Unlike a device's self-running main looper, Robolectric runs posted main-thread
                // work only at idle(), so a dialog from the background check appears at one of
                // these calls.
                shadowOf(Looper.getMainLooper()).idle()
                dialog = ShadowAlertDialog.getLatestAlertDialog()
                if (dialog != null || (server == null && i >= 20)) break
                Thread.sleep(100)
            }
            if (dialog != null) {
                println("dialog: ${shadowOf(dialog).title}")
                println("dialog message: ${shadowOf(dialog).message}")
                for (which in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
                    dialog.getButton(which)?.takeIf { it.visibility == android.view.View.VISIBLE }
                        ?.let { println("dialog button: ${it.text}") }
                }
                println("dialog cancelable: ${shadowOf(dialog).isCancelable}")
            } else {
                println("dialog: none")
            }
            ShadowToast.shownToastCount().takeIf { it > 0 }?.let { println("toast: ${ShadowToast.getTextOfLatestToast()}") }
        } finally {
            server?.close()
        }
    }
}
