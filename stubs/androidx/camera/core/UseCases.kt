// Stand-in for CameraX's androidx.camera.core (no registry here serves it): the members the app
// calls. Camera is the device: it films the image file that the system property camera.scene names.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}

abstract class UseCase(val targetRotation: Int, val targetAspectRatio: Int) {
    open class Builder<T : UseCase>(private val create: (Int, Int) -> T) {
        private var rotation = Surface.ROTATION_0
        private var aspectRatio = AspectRatio.RATIO_4_3
        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }
        fun setTargetAspectRatio(aspectRatio: Int) = apply { this.aspectRatio = aspectRatio }
        fun build() = create(rotation, aspectRatio)
    }
}

class Preview private constructor(rotation: Int, aspectRatio: Int) : UseCase(rotation, aspectRatio) {
    interface SurfaceProvider

    internal var surfaceProvider: SurfaceProvider? = null

    /**
     * Only stores the provider; the real Preview.setSurfaceProvider starts sending preview frames
     * to it, which this stub never does.
     */
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    class Builder : UseCase.Builder<Preview>(::Preview)
}

class ImageAnalysis private constructor(rotation: Int, aspectRatio: Int) : UseCase(rotation, aspectRatio) {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    class Builder : UseCase.Builder<ImageAnalysis>(::ImageAnalysis)
}

class UseCaseGroup private constructor(val useCases: List<UseCase>) {
    class Builder {
        private val useCases = mutableListOf<UseCase>()
        fun addUseCase(useCase: UseCase) = apply { useCases += useCase }
        fun build() = UseCaseGroup(useCases.toList())
    }
}

class ImageInfo(val rotationDegrees: Int)

/** A frame: closing it, once or more, lets the next frame come. */
class ImageProxy(val image: Image?, val imageInfo: ImageInfo, private var onClose: (() -> Unit)?) : AutoCloseable {
    /**
     * Only runs the callback, at most once; the wrapped Image's close does nothing, whereas a real
     * ImageProxy close releases the image.
     */
    override fun close() {
        onClose?.invoke()
        onClose = null
    }
}

/** The back camera: while bound and [owner] is started, it hands one frame at a time to the analyzer. */
class Camera internal constructor(private val owner: LifecycleOwner, useCases: List<UseCase>) {
    //region fields
    private val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
    private val scene: String? = System.getProperty(SCENE_PROPERTY)
    private var bound = true

    /** The scene's width, height and Y, U, V planes with their row strides: its luma (BT.601), no colour. */
    private val yuv by lazy {
        val picture = ImageIO.read(File(scene!!)) ?: error("Not an image: $scene")
        val (w, h) = picture.width to picture.height
        val luma = ByteArray(w * h) { i ->
            val p = picture.getRGB(i % w, i / w)
            ((66 * (p shr 16 and 255) + 129 * (p shr 8 and 255) + 25 * (p and 255) + 128 shr 8) + 16).toByte()
        }
        val chroma = ByteArray((w + 1) / 2 * ((h + 1) / 2)) { 128.toByte() } to (w + 1) / 2
        Triple(w, h, listOf(luma to w, chroma, chroma))
    }
    //endregion

    init {
        Log.i(TAG, "bound")
        // Frames come only when camera.scene is set; otherwise this camera logs bound and never
        // delivers a frame, unlike a real device.
        if (scene != null && analysis != null) nextFrame()
    }

    internal fun unbind() {
        if (bound) Log.i(TAG, "unbound")
        bound = false
    }

    //region Private Methods
    private fun nextFrame() {
        Handler(Looper.getMainLooper()).postDelayed(::capture, FRAME_INTERVAL_MS)
    }

    private fun capture() {
        val state = owner.lifecycle.currentState
        if (!bound || state == Lifecycle.State.DESTROYED) return
        if (!state.isAtLeast(Lifecycle.State.STARTED)) return nextFrame()
        val (w, h, planes) = yuv
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = System.nanoTime()
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun close() {}
            override fun getPlanes() = planes.map { (bytes, rowStride) ->
                object : Image.Plane() {
                    override fun getRowStride() = rowStride
                    override fun getPixelStride() = 1
                    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
                }
            }.toTypedArray<Image.Plane>()
        }
        val (executor, analyzer) = analysis!!.analyzer!!
        // rotationDegrees here comes from targetRotation alone, so ROTATION_90 (1) gives 270 and
        // ROTATION_270 (3) gives 90; real CameraX also counts the sensor's orientation.
        val proxy = ImageProxy(image, ImageInfo((360 - analysis.targetRotation * 90) % 360)) { if (bound) nextFrame() }
        Log.i(TAG, "frame")
        executor.execute { analyzer.analyze(proxy) }
    }
    //endregion

    companion object {
        const val TAG = "Camera"
        const val SCENE_PROPERTY = "camera.scene"
        private const val FRAME_INTERVAL_MS = 33L
    }
}
