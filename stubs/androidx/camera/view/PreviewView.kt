// Stand-in for CameraX's androidx.camera.view (no registry here serves it): a view for layouts,
// whose surface provider Preview keeps; it shows nothing (a renderer is not rebuilt).
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Only this constructor exists; the real PreviewView also accepts just a Context.
     */
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
