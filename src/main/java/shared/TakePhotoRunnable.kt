/*
 * Launches TongueCameraActivity through bridge.photoLauncher with a plain intent and no extras;
 * the launcher's registered callback receives the result.
 */
package shared

import android.content.Intent
import app.tongue.CameraBridge
import com.obtafen.ui.camera.TongueCameraActivity

// Opens the tongue camera for the page; the result comes back to the bridge's PhotoResultCallback
class TakePhotoRunnable(
    private val bridge: CameraBridge
) : Runnable {
    override fun run() {
        bridge.photoLauncher.launch(Intent(bridge.activity, TongueCameraActivity::class.java))
    }
}
