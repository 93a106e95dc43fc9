/*
 * Handles the file-save callbacks of ImageCapture for TongueCameraActivity. On success it builds a
 * FileProvider content URI for photoFile under the authority of the package name plus .provider,
 * returns it and the absolute path as image_uri and image_file with RESULT_OK, and finishes the
 * activity; these are the keys PhotoResultCallback reads. On error it logs, enables captureButton
 * again and shows a toast.
 */
package shared

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.FileProvider
import com.obtafen.ui.camera.TongueCameraActivity
import java.io.File

// Returns the saved photo to the caller like the capture path does; on error re-enables capture
class PhotoSavedCallback(
    private val photoFile: File,
    private val activity: TongueCameraActivity
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // getUriForFile throws if photoFile lies outside the paths configured for this provider,
        // so the file must be created under one of them.
        val fileUri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", photoFile)
        val resultIntent = Intent().apply {
            putExtra("image_uri", fileUri.toString())
            putExtra("image_file", photoFile.absolutePath)
        }
        activity.setResult(Activity.RESULT_OK, resultIntent)
        activity.finish()
    }

    override fun onError(exception: ImageCaptureException) {
        Log.e("TongueCameraActivity", "拍照失败: ${exception.message}", exception)
        activity.captureButton.isEnabled = true
        Toast.makeText(activity, "拍照失败: ${exception.message}", Toast.LENGTH_SHORT).show()
    }
}
