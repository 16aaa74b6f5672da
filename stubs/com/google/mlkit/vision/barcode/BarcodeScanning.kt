// Stand-in for ML Kit barcode scanning (no registry here serves it): the members the app calls.
// The scanner decodes the frame's luminance plane with ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class Barcode(val rawValue: String?)

class BarcodeScanner internal constructor() {
    /** The barcodes found (none: empty), or a failed Task on error. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        val plane = image.planes!![0]
        val luminance = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
        val source = PlanarYUVLuminanceSource(luminance, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
        // Returns at most one barcode per frame, whereas ML Kit can report several codes found in
        // one image.
        Tasks.forResult(listOf(Barcode(MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text)))
    } catch (e: NotFoundException) {
        Tasks.forResult(emptyList())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

object BarcodeScanning {
    fun getClient() = BarcodeScanner()
}
