// Stand-in for CameraX's androidx.camera.lifecycle (no registry here serves it): binds use cases
// to the stand-in back camera, androidx.camera.core.Camera.
package androidx.camera.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

class ProcessCameraProvider private constructor() {
    private val cameras = mutableListOf<Camera>()

    //region Public Methods
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup): Camera {
        // Only the back lens is accepted, so any other selector throws here even where a real
        // device has that camera.
        require(cameraSelector.lensFacing == CameraSelector.LENS_FACING_BACK) { "No camera with that lens" }
        return Camera(lifecycleOwner, useCaseGroup.useCases).also { cameras += it }
    }

    fun unbindAll() {
        cameras.forEach { it.unbind() }
        cameras.clear()
    }
    //endregion

    companion object {
        private val instance = ProcessCameraProvider()

        /** Completes on the main thread 10 ms later, once the camera service has answered. */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            SettableFuture.create<ProcessCameraProvider>().also {
                Handler(Looper.getMainLooper()).postDelayed({ it.set(instance) }, 10)
            }
    }
}
