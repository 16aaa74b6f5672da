package com.fenvitix.qrcodereader.ui.main

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.fenvitix.qrcodereader.databinding.MainFragmentBinding
import com.google.android.material.snackbar.Snackbar
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

class MainFragment : Fragment() {
    //region viewModels
    private val mainViewModel: MainViewModel by activityViewModels()
    //endregion

    //region lazy values
    private val screenAspectRatio: Int by lazy {
        // Needs previewView attached to a display, so it is first read in bindPreview. Lazy caches
        // the result for this fragment instance.
        DisplayMetrics().also { binding.previewView.display.getRealMetrics(it) }.getAspectRatio()
    }

    private val scanning by lazy { BarcodeScanning.getClient() }
    //endregion

    //region fields
    private var _binding: MainFragmentBinding? = null

    /**
     * Throws if read before onCreateView has set _binding.
     */
    private val binding get() = _binding!!

    /**
     * instance of CameraX ProcessCameraProvider
     */
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * camera bound to this fragment's lifecycle
     */
    private var camera: Camera? = null
    //endregion

    //region Override Methods
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = MainFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // LiveData dispatches on every set, even of an equal null value, so each
        // performStartCamera rebinds the camera while this view is started.
        mainViewModel.startCamera().observe(viewLifecycleOwner) {
            startCamera()
        }
    }

    companion object {
        const val TAG = "MainFragment"

        const val REQUEST_CAMERA_PERMISSION = 1003

        @JvmStatic
        fun newInstance() = MainFragment()
    }
    //endregion

    //region Private Methods
    /**
     * Initialize CameraX, and prepare to bind the camera use cases
     */
    private fun startCamera() {

        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener(
            {
                // The listener runs after the future completes, so get() does not block here; it
                // rethrows if provider initialization failed.
                bindPreview(cameraProviderFuture.get())
            },
            ContextCompat.getMainExecutor(requireContext())
        )
    }

    /**
     * Declare and bind preview and analysis use cases
     */
    private fun bindPreview(camProvider: ProcessCameraProvider) {
        // unbind the use-cases before rebinding them
        cameraProvider?.unbindAll()

        // Set up the preview use-case to display camera preview on the screen
        cameraProvider = camProvider
        val preview = Preview.Builder()
            .setTargetRotation(binding.previewView.display.rotation)
            .setTargetAspectRatio(screenAspectRatio)
            .build()

        // Preview frames are drawn into previewView only once its surface provider is attached.
        preview.setSurfaceProvider(binding.previewView.surfaceProvider)

        // Set up the analysis use-case which will process frames in real time
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetRotation(binding.previewView.display.rotation)
            .setTargetAspectRatio(screenAspectRatio)
            .build()

        // On the main executor, frames, results and unbindAll share the main thread. With the
        // default keep-only-latest strategy, no new frame arrives until the current proxy is
        // closed.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(requireContext())) { imageProxy ->
            processImageProxy(scanning, imageProxy)
        }

        // Grouping lets both use cases be bound in a single bindToLifecycle call.
        val useCaseGroup = UseCaseGroup.Builder()
            .addUseCase(preview)
            .addUseCase(imageAnalysis)
            .build()

        // Create a new camera selector each time, enforcing how we want to select our camera
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        // The camera opens and closes with this fragment's lifecycle, not the view lifecycle.
        cameraProvider?.let { cameraLifecycleProvider ->
            camera = cameraLifecycleProvider.bindToLifecycle(
                this,
                cameraSelector,
                useCaseGroup
            )
        }
    }

    /**
     * Runs the barcode scanner on a camera frame; when the first detected barcode has a value,
     * the camera is unbound and the barcode is handed to [onBarcodeRead]. The frame is closed
     * once processing has finished.
     *
     * @param barcodeScanner Our Vision API model initialised
     * @param imageProxy Represents an image, plus other metadata information
     */
    @SuppressLint("UnsafeExperimentalUsageError")
    private fun processImageProxy(barcodeScanner: BarcodeScanner, imageProxy: ImageProxy) {

        // Call performed after capturing an image with the camera for the Vision API to analyze
        imageProxy.image?.let { image ->
            val inputImage = InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees)
            // The complete listener runs after success or failure, so the frame is closed there in
            // either case, letting the next frame through.
            barcodeScanner.process(inputImage)
                .addOnSuccessListener { barcodes ->
                    if (!barcodes.isNullOrEmpty() && !barcodes[0].rawValue.isNullOrEmpty()) {
                        Log.e(TAG, "processImageProxy: ${barcodes[0].rawValue}")
                        // Unbinding stops preview and analysis so the same code is not read again.
                        // Retry or the next performStartCamera rebinds.
                        cameraProvider?.unbindAll()
                        onBarcodeRead(barcodeList = barcodes)

                    }
                }
                .addOnFailureListener { exception ->
                    image.close()
                    imageProxy.close()
                    Log.e(TAG, "processImageProxy: ", exception)
                }
                .addOnCompleteListener {
                    image.close()
                    imageProxy.close()
                }
        }
    }

    private fun onBarcodeRead(barcodeList: List<Barcode>) {
        // The rawValue is non-null here because processImageProxy checks it before calling.
        if (!barcodeList[0].rawValue!!.isValidUrl()) {
            Snackbar.make(
                requireContext(),
                binding.root,
                "URL not valid: ${barcodeList[0].rawValue!!}",
                Snackbar.LENGTH_INDEFINITE
            )
                .setAction("Retry") {
                    // Rebinds the camera so scanning can restart.
                    startCamera()
                }.show()
        } else {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            // The data URI is set before the lookup, as browsers match ACTION_VIEW on its scheme
            // (http if the code has none). Without a match nothing opens and the camera stays unbound.
            browserIntent.data = Uri.parse(barcodeList[0].rawValue!!.let { if ("://" in it) it else "http://$it" })
            getSystemResolveInfo(browserIntent)?.let {
                startActivity(browserIntent)
            }
        }
    }

    /**
     * Returns the first matching activity whose app has FLAG_SYSTEM, or null. Packages that cannot
     * be found by name are skipped.
     */
    private fun getSystemResolveInfo(intent: Intent): ResolveInfo? {
        val packageManager = requireActivity().packageManager
        // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, which startActivity
        // requires for implicit intents.
        val allApps: List<ResolveInfo> = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (ri in allApps) {
            try {
                val appInfo: ApplicationInfo = packageManager.getApplicationInfo(ri.activityInfo.packageName, 0)
                if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0)
                    return ri
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        return null
    }
    //endregion
}
