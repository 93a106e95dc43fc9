/*
 * Wraps one ImageCapture use case built with default settings, which the activity must bind to a
 * camera through getImageCapture before takePicture can deliver a picture. Results arrive on the
 * main executor, so both callbacks may touch views and show toasts directly. On success only
 * onCaptured runs and the pixels are not read here; on failure the error is logged and shown as a
 * toast, and onCaptured is not called.
 */
package com.obtafen.ui.camera

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

// Capture helper of TongueCameraActivity: owns the ImageCapture use case and runs onCaptured on
// the main thread once a picture is taken
class TongueCaptureHelper(
    private val activity: AppCompatActivity,
    private val previewView: PreviewView,
    private val onCaptured: Runnable
) {
    private val imageCapture = ImageCapture.Builder().build()

    fun getImageCapture(): ImageCapture = imageCapture

    fun takePicture() {
        imageCapture.takePicture(ContextCompat.getMainExecutor(activity), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // The receiver of an OnImageCapturedCallback must close the ImageProxy to hand its
                // buffer back to CameraX.
                image.close()
                onCaptured.run()
            }

            override fun onError(exception: ImageCaptureException) {
                Log.e("TongueCameraActivity", "拍照失败: ${exception.message}", exception)
                Toast.makeText(activity, "拍照失败: ${exception.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
