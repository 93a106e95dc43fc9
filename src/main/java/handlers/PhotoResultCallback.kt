/*
 * Runs when the camera activity returns: a non-OK result or a missing image_file path goes to
 * bridge.reportError, otherwise the file is read whole, Base64-encoded and wrapped in a JSON
 * object with success, imageData and imageUri. That object is inlined into a javascript: URL,
 * which JsEvalRunnable receives on the UI thread.
 */
package handlers

import android.app.Activity
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.tongue.CameraBridge
import app.tongue.JsEvalRunnable
import org.json.JSONObject
import java.io.File

// Hands the tongue camera's photo to the page's window.tonguePhotoCallback as a JPEG data URL
class PhotoResultCallback(
    private val bridge: CameraBridge
) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val path = result.data?.getStringExtra("image_file")
        // Cancel and a result without a path share one error message, so the page cannot tell them
        // apart.
        if (result.resultCode != Activity.RESULT_OK || path == null) {
            bridge.reportError("拍照已取消")
            return
        }
        // Any read failure, such as a path to a missing file, ends with its own error message and
        // sends no photo.
        val bytes = try {
            File(path).readBytes()
        } catch (e: Exception) {
            Log.e("TongueCameraBridge", "读取照片失败", e)
            bridge.reportError("读取照片失败")
            return
        }
        val photo = JSONObject()
        photo.put("success", true)
        // NO_WRAP keeps the Base64 on one line so it stays valid inside the script; the bytes 1,
        // 2, 3 give data:image/jpeg;base64,AQID.
        photo.put("imageData", "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
        // If the result carries no image_uri the value is null, and org.json drops the key instead
        // of storing null.
        photo.put("imageUri", result.data?.getStringExtra("image_uri"))
        // JSONObject.toString yields a JavaScript object literal, and the if guard skips the call
        // when the page defines no tonguePhotoCallback.
        val script = "javascript:if(window.tonguePhotoCallback){window.tonguePhotoCallback($photo);}"
        bridge.activity.runOnUiThread(JsEvalRunnable(bridge, script, 0))
    }
}
