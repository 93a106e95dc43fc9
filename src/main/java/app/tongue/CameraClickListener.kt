/*
 * Handles both buttons of the camera screen, picked by mode: 0 captures a timestamped JPEG into
 * the cache directory, and any other value closes the activity. The capture goes through the
 * activity's imageCapture, and the result reaches PhotoSavedCallback on the main executor.
 */
package app.tongue

import android.view.View
import androidx.core.content.ContextCompat
import com.obtafen.ui.camera.TongueCameraActivity
import androidx.camera.core.ImageCapture
import shared.PhotoSavedCallback
import java.io.File

class CameraClickListener(
    private val activity: TongueCameraActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // 拍照按钮：拍照并保存到缓存目录
                val imageCapture = activity.imageCapture
                if (imageCapture != null) {
                    // Disabled before capture so repeat taps cannot start a second save while one
                    // is pending; nothing in this class turns it back on.
                    activity.captureButton.isEnabled = false
                    val photoFile = File(activity.cacheDir, "tongue_photo_" + System.currentTimeMillis() + ".jpg")
                    imageCapture.takePicture(
                        ImageCapture.OutputFileOptions.Builder(photoFile).build(),
                        ContextCompat.getMainExecutor(activity),
                        PhotoSavedCallback(photoFile, activity)
                    )
                }
            }
            else -> {
                // 关闭页面
                activity.finish()
            }
        }
    }
}
