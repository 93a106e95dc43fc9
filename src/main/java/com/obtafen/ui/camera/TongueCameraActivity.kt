/*
 * Shows a full-screen camera preview under a square guide overlay, takes one shot through
 * TongueCaptureHelper and hands the result back to whichever activity started this one. onCreate
 * wires the button and overlay, then either starts the camera or asks for camera permission, whose
 * answer arrives in onRequestPermissionsResult. startCamera waits for the ProcessCameraProvider,
 * builds the helper with a post-capture Runnable, picks a lens and binds the preview and the
 * helper's ImageCapture to this activity's lifecycle. The post-capture step crops the preview's
 * current frame to the overlay's square, saves it as a cached JPEG and finishes with its URI and
 * path.
 */
package com.obtafen.ui.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.Toast

import androidx.camera.core.Preview
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.obtafen.R

import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TongueCameraActivity : AppCompatActivity() {

    // 摄像头权限请求码
    private val CAMERA_PERMISSION_REQUEST_CODE = 101
    
    private lateinit var previewView: PreviewView
    private lateinit var overlayView: TongueOverlayView
    lateinit var captureButton: ImageButton

    var imageCapture: ImageCapture? = null
    /**
     * Created only inside the provider listener in startCamera, so it stays null until the camera
     * provider is ready, and button taps before then do nothing through the safe call.
     */
    private var captureHelper: TongueCaptureHelper? = null

    // 跟踪拍照状态
    private var captureState = 0 // 0-未拍照, 1-已拍照

    private lateinit var cameraExecutor: ExecutorService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // requestWindowFeature must run before content is added, so this call has to stay after
        // it.
        setContentView(R.layout.activity_tongue_camera)

        // 初始化UI元素
        previewView = findViewById(R.id.previewView)
        overlayView = findViewById(R.id.tongueOverlayView)
        captureButton = findViewById(R.id.captureButton)

        // 设置拍摄按钮点击监听器
        captureButton.setOnClickListener {
            // captureState is set to 1 only by the post-capture Runnable in startCamera. Tapping
            // again in that state just sets it back to 0, so the tap after that takes a new
            // picture.
            if (captureState == 0) {
                // 拍摄按钮点击
                captureHelper?.takePicture()
            } else {
                // 相机按钮点击 - 重新开始拍摄
                captureState = 0
            }
        }

        // 点击覆盖层同样触发拍摄按钮
        overlayView.setOnClickListener {
            // The overlay lies over the preview and would catch touches, so taps on it are
            // forwarded to the button, giving both the same behaviour.
            captureButton.performClick()
        }

        // 创建相机线程池
        cameraExecutor = Executors.newSingleThreadExecutor()

        // 检查摄像头权限并启动相机
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == 
            PackageManager.PERMISSION_GRANTED) {
            // When permission is already granted, the camera starts at once. Otherwise startCamera
            // runs only after onRequestPermissionsResult reports a grant.
            startCamera()
        } else {
            // 使用系统权限对话框
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onDestroy() {
        // Shuts down the single-thread executor created in onCreate, which always exists here
        // because onCreate assigns it before the permission check.
        super.onDestroy()
        // 关闭相机线程池
        cameraExecutor.shutdown()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this activity's own request code is handled. An empty grantResults array (an
        // interrupted request) is treated like a denial: finish runs without setResult, so the
        // caller receives RESULT_CANCELED.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // 权限已授予，启动相机
                startCamera()
            } else {
                // 权限被拒绝
                Toast.makeText(
                    this,
                    "相机权限被拒绝",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    /**
     * 获取设备是否有后置相机
     */
    private fun hasBackCamera(): Boolean {
        // filter returns the available cameras that match the back-facing selector. require turns
        // an empty list into an IllegalArgumentException, which the inner catch maps to false. The
        // outer catch maps a failure to get the provider to false as well, so this method never
        // throws.
        try {
            val cameraProvider = ProcessCameraProvider.getInstance(this).get()
            val hasBackCamera = try {
                require(CameraSelector.DEFAULT_BACK_CAMERA.filter(cameraProvider.availableCameraInfos).isNotEmpty())
                true
            } catch (e: IllegalArgumentException) {
                false
            }
            Log.d(TAG, "设备${if (hasBackCamera) "有" else "没有"}后置相机")
            return hasBackCamera
        } catch (e: Exception) {
            Log.e(TAG, "检查后置相机失败: ${e.message}", e)
            return false
        }
    }

    /**
     * 获取设备是否有前置相机
     */
    private fun hasFrontCamera(): Boolean {
        // Mirrors hasBackCamera for the front-facing selector, with the same mapping of failures
        // to false.
        try {
            val cameraProvider = ProcessCameraProvider.getInstance(this).get()
            val hasFrontCamera = try {
                require(CameraSelector.DEFAULT_FRONT_CAMERA.filter(cameraProvider.availableCameraInfos).isNotEmpty())
                true
            } catch (e: IllegalArgumentException) {
                false
            }
            Log.d(TAG, "设备${if (hasFrontCamera) "有" else "没有"}前置相机")
            return hasFrontCamera
        } catch (e: Exception) {
            Log.e(TAG, "检查前置相机失败: ${e.message}", e)
            return false
        }
    }

    /**
     * 启动相机
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main executor once the provider future completes, so setting
        // the surface provider, changing the button image and showing Toasts below all happen on
        // the main thread.
        cameraProviderFuture.addListener(Runnable {
            val cameraProvider = cameraProviderFuture.get()

            // 创建预览
            val preview = Preview.Builder()
                .build()
                .also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }

            // 创建拍照用例
            captureHelper = TongueCaptureHelper(
                this,
                previewView,
                Runnable {
                    // Post-capture work. The image sent back is taken from what PreviewView is
                    // currently showing, cropped to the overlay square, not from an ImageCapture
                    // output file.
                    Log.d(TAG, "Photo captured successfully")

                    // 更新UI状态为已拍照
                    captureState = 1
                    captureButton.setImageResource(R.drawable.ic_revert_longtongue)

                    // 按图层大小裁剪图片
                    val originalBitmap = previewView.bitmap
                    // PreviewView returns a null bitmap when no frame is being displayed. In that
                    // case, and when saving fails, captureState goes back to 0 so the next tap
                    // tries again.
                    if (originalBitmap != null) {
                        val croppedBitmap = cropToPreviewArea(this, originalBitmap)

                        // 保存裁剪后的图片到缓存
                        val savedFile = saveBitmapToCache(this, croppedBitmap)
                        savedFile?.let {
                            // The authority is packageName plus ".provider". A FileProvider with
                            // that authority must be declared with a path covering the cache
                            // "images" directory, or getUriForFile throws
                            // IllegalArgumentException.
                            val fileUri = FileProvider.getUriForFile(
                                this,
                                "${packageName}.provider",
                                it
                            )

                            // 传递裁剪后的图片给WebView
                            Log.d(TAG, "Returning to WebView with URI: $fileUri")
                            // The caller gets two extras: "image_uri" holds the content URI as a
                            // string, and "image_file" holds the absolute path of the same cached
                            // JPEG.
                            val resultIntent = Intent().apply {
                                putExtra("image_uri", fileUri.toString())
                                putExtra("image_file", it.absolutePath)
                            }
                            setResult(RESULT_OK, resultIntent)
                            finish()
                        } ?: run {
                            Log.e(TAG, "Failed to save cropped image")
                            Toast.makeText(
                                this@TongueCameraActivity,
                                "保存图片失败",
                                Toast.LENGTH_SHORT
                            ).show()
                            captureState = 0
                        }
                    } else {
                        Log.e(TAG, "Failed to get bitmap from preview")
                        Toast.makeText(
                            this@TongueCameraActivity,
                            "获取图片失败",
                            Toast.LENGTH_SHORT
                        ).show()
                        captureState = 0
                    }
                }
            )

            // 选择摄像头朝向：优先后置，其次前置，最后默认
            val hasBackCamera = hasBackCamera()
            val hasFrontCamera = hasFrontCamera()

            // Order of preference: back, then front. For example, a device with only a front
            // camera gets DEFAULT_FRONT_CAMERA. When neither check succeeds, the back selector is
            // used anyway, and any resulting bind failure is caught below.
            val cameraSelector = when {
                hasBackCamera -> {
                    Log.d(TAG, "使用后置相机")
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                hasFrontCamera -> {
                    Log.d(TAG, "使用前置相机")
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
                else -> {
                    Log.w(TAG, "没有可用的摄像头，使用默认选择器")
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
            }

            // 绑定生命周期
            if (captureHelper != null) {
                // unbindAll first clears use cases left from an earlier start, so rebinding does
                // not stack them. bindToLifecycle then ties the preview and capture use cases to
                // this activity, so they open and close with its lifecycle.
                try {
                    // 解绑所有已绑定的用例
                    cameraProvider.unbindAll()

                    // 绑定相机预览和拍照
                    cameraProvider.bindToLifecycle(this, cameraSelector, preview, captureHelper!!.getImageCapture())

                    Log.i(TAG, "相机绑定成功")
                } catch (e: Exception) {
                    Log.e(TAG, "绑定失败: ${e.message}", e)
                    Toast.makeText(this, "相机绑定失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.e(TAG, "captureHelper为空，绑定失败")
                Toast.makeText(this, "相机初始化失败", Toast.LENGTH_SHORT).show()
            }

        }, ContextCompat.getMainExecutor(this))
    }

    companion object {
        private const val TAG = "TongueCameraActivity"

        /**
         * 裁剪图片到预览视图的实际显示区域
         */
        private fun cropToPreviewArea(activity: TongueCameraActivity, originalBitmap: Bitmap): Bitmap {
            // Maps the overlay's square, which is 85% of the view width on each side and centred
            // in the view (the same square TongueOverlayView.onSizeChanged builds), from view
            // coordinates into bitmap pixels. For example, a 1080×1920 view gives a 918-pixel
            // square at left 81 and top 501. With a 1080×1920 bitmap the scale is 1, so the crop
            // is (81, 501, 918, 918).
            val previewWidth = activity.previewView.width.toFloat()
            val previewHeight = activity.previewView.height.toFloat()
            val bitmapWidth = originalBitmap.width.toFloat()
            val bitmapHeight = originalBitmap.height.toFloat()

            // 获取裁剪区域的矩形
            val cropRect = android.graphics.RectF(
                (previewWidth - previewWidth * 0.85f) / 2,
                (previewHeight - previewWidth * 0.85f) / 2,
                (previewWidth + previewWidth * 0.85f) / 2,
                (previewHeight + previewWidth * 0.85f) / 2
            )

            // 计算缩放比例和偏移量
            val scale: Float
            var offsetX = 0f
            val offsetY: Float
            // Chooses a fill-style mapping. A bitmap relatively wider than the view is scaled to
            // the view height and centred horizontally, so offsetX becomes negative as its sides
            // overflow. Otherwise it is scaled to the view width and centred vertically. For
            // example, with a 540×960 bitmap in a 1080×1920 view the scale is 2, and the crop
            // becomes (40, 250, 459, 459).
            if (bitmapWidth / bitmapHeight > previewWidth / previewHeight) {
                scale = previewHeight / bitmapHeight
                offsetX = (previewWidth - bitmapWidth * scale) / 2
                offsetY = 0f
            } else {
                scale = previewWidth / bitmapWidth
                offsetY = (previewHeight - bitmapHeight * scale) / 2
            }

            // 计算裁剪区域的相对坐标
            val relativeCropX = ((cropRect.left - offsetX) / scale).toInt()
            val relativeCropY = ((cropRect.top - offsetY) / scale).toInt()
            val relativeCropWidth = (cropRect.width() / scale).toInt()
            val relativeCropHeight = (cropRect.height() / scale).toInt()

            // 确保坐标在Bitmap范围内
            val finalX = maxOf(0, relativeCropX)
            val finalY = maxOf(0, relativeCropY)
            val finalWidth = minOf(bitmapWidth.toInt() - finalX, relativeCropWidth)
            val finalHeight = minOf(bitmapHeight.toInt() - finalY, relativeCropHeight)

            // 裁剪图片
            return Bitmap.createBitmap(originalBitmap, finalX, finalY, finalWidth, finalHeight)
        }

        /**
         * 将Bitmap保存到缓存目录并返回File对象
         */
        private fun saveBitmapToCache(activity: TongueCameraActivity, bitmap: Bitmap): File? {
            // Writes into cacheDir/images, which mkdirs creates if needed. createTempFile adds a
            // random part after "tongue_photo_", so repeated captures never overwrite each other.
            // The JPEG is written at quality 90. An IOException is logged and yields null, which
            // the caller turns into a "save failed" Toast.
            try {
                // 创建缓存目录
                val cacheDir = File(activity.cacheDir, "images")
                cacheDir.mkdirs()

                // 创建文件
                val file = File.createTempFile("tongue_photo_", ".jpg", cacheDir)
                val outputStream = FileOutputStream(file)

                // 压缩Bitmap为JPEG格式并写入文件
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)

                // 关闭输出流
                outputStream.close()

                return file
            } catch (e: IOException) {
                Log.e(TAG, "保存图片到缓存失败: ${e.message}", e)
                e.printStackTrace()
                return null
            }
        }
    }
}
