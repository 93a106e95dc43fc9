/*
 * Lets the WebView page pick an image and grants camera access to in-page capture.
 * onShowFileChooser requests camera permission, plus storage permission on Android 9 and below. It
 * stores the page's callback on the activity and launches a chooser that offers a gallery picker
 * and a camera intent writing to a new file. The activity later answers through
 * FILE_CHOOSER_REQUEST_CODE and the stored callback. onPermissionRequest grants video capture only
 * to the portal's own origin.
 */
package app.webview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.obtafen.ui.webview.WebViewActivity
import java.io.File
import java.io.IOException

class FileChooserChromeClient(private val activity: WebViewActivity) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        Log.d("WebViewActivity", "onShowFileChooser called")
        // Permission requests are asynchronous, so the chooser below still opens in this same call
        // whatever the user answers.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                activity.CAMERA_PERMISSION_REQUEST_CODE
            )
        }

        // 检查并请求存储权限（Android 9及以下）
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                activity.STORAGE_PERMISSION_REQUEST_CODE
            )
        }

        // Clear any previous callback
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = filePathCallback

        // Create intent for image capture (camera)
        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent?.resolveActivity(activity.packageManager) != null) {
            // Camera app available, create file for photo
            var photoFile: File? = null
            try {
                photoFile = WebViewActivity.createImageFile(activity)
                // Store the path for later use
                takePictureIntent?.putExtra("PhotoPath", activity.cameraImageUri)
            } catch (ex: IOException) {
                // Error occurred while creating the file
                Log.e("WebViewActivity", "Unable to create Image File", ex)
            }

            // Continue only if the file was successfully created
            if (photoFile != null) {
                // The file: form is kept on the activity for reading the photo back. The camera
                // app gets a FileProvider content URI instead, because newer Android versions
                // reject file URIs shared with other apps.
                activity.cameraImageUri = "file:" + photoFile.absolutePath
                takePictureIntent?.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                        activity,
                        activity.packageName + ".fileprovider",
                        photoFile
                    )
                )
            } else {
                // With no target file the capture intent is dropped, and the chooser lists only
                // the gallery picker.
                takePictureIntent = null
            }
        }

        // Create intent for selecting image from gallery
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "image/*"

        // Create array of intents
        val intentArray: Array<Intent> = if (takePictureIntent != null) {
            arrayOf(takePictureIntent)
        } else {
            arrayOf()
        }

        // Create chooser intent
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        // EXTRA_INTENT is the main gallery picker, and EXTRA_INITIAL_INTENTS adds the camera entry
        // when the array is not empty.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择图片")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

        // Launch the chooser
        activity.startActivityForResult(chooserIntent, activity.FILE_CHOOSER_REQUEST_CODE)
        // Returning true tells WebView that this client owns the chooser and will answer through
        // the stored callback.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // 仅向所加载门户的源授予摄像头
        val portal = Uri.parse(activity.portalUrl)
        // Scheme and authority (host and port) must both equal those of portalUrl, so a different
        // port or http versus https fails. Requests without video capture are denied.
        if (request != null && request.origin.scheme == portal.scheme && request.origin.authority == portal.authority
            && PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources
        ) {
            // Only video capture is granted, even if the page also asked for resources such as
            // audio.
            request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
            request?.deny()
        }
    }
}
