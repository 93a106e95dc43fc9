/*
 * Adapts checkForUpdate into a suspend function type that takes a CoroutineScope, so it can be
 * passed wherever a coroutine block is expected.
 */
package app.webview

import com.obtafen.ui.webview.WebViewActivity
import kotlinx.coroutines.CoroutineScope

// Coroutine body that runs the activity's update check
class WebViewActivityCoroutine(
    private val activity: WebViewActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.checkForUpdate()
    }
}
