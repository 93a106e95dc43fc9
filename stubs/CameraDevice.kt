// Stand-in for the camera device, which Robolectric hasn't: a camera that CameraX finds through
// Robolectric's camera manager, and, through shadows of two CameraX calls, what the device
// delivers from the scene the run gives it (CameraDevice.frame): the preview frame
// (PreviewView.getBitmap) and the taken picture (ImageCapture.takePicture, as a JPEG image).
// Everything else is real CameraX. Tests register the shadows with @Config(shadows = [...]).
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.view.PreviewView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

object CameraDevice {
    /** The scene in front of the lens; null: the device delivers no picture. */
    var frame: Bitmap? = null
    /** False: the preview stream has not produced a frame yet. */
    var previewStreaming = true

    fun install(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        val size = Size(320, 240)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, size.width, size.height))
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON))
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
        // internal format codes: 0x21 JPEG (BLOB), 0x22 PRIVATE
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(0x21, size).addOutputSize(0x22, size).build())
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    fun reset() {
        frame = null
        previewStreaming = true
    }
}

@Implements(PreviewView::class)
class ShadowPreviewView : ShadowViewGroup() {
    /**
     * Returns CameraDevice.frame at its own size, whatever the view shows or measures, or null
     * while previewStreaming is false; the real PreviewView returns a bitmap of what it currently
     * displays, and null before the preview has started.
     */
    @Implementation
    fun getBitmap(): Bitmap? = if (CameraDevice.previewStreaming) CameraDevice.frame else null
}

@Implements(ImageCapture::class)
class ShadowImageCapture {
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        // Reads the frame at call time and never uses the camera; the real ImageCapture takes the
        // picture from the camera that the use case is bound to.
        val frame = CameraDevice.frame
        executor.execute {
            if (frame == null) {
                callback.onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "no picture", null))
            } else {
                callback.onCaptureSuccess(JpegImage(frame))
            }
        }
    }
}

/** The taken picture: one plane of JPEG bytes, as CameraX hands it over. */
class JpegImage(frame: Bitmap) : ImageProxy {
    private val width = frame.width
    private val height = frame.height
    private val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    private var cropRect = Rect(0, 0, width, height)

    /**
     * Closing frees nothing here, unlike a real ImageProxy, which releases its image buffer.
     */
    override fun close() {}
    override fun getCropRect() = cropRect
    override fun setCropRect(rect: Rect?) { cropRect = rect ?: Rect(0, 0, width, height) }
    override fun getFormat() = ImageFormat.JPEG
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
    })
    override fun getImageInfo(): ImageInfo =
        ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix(), 0)
    override fun getImage() = null
}
