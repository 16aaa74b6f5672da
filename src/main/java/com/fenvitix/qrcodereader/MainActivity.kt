package com.fenvitix.qrcodereader

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fenvitix.qrcodereader.databinding.MainActivityBinding
import com.fenvitix.qrcodereader.ui.main.MainViewModel

class MainActivity : AppCompatActivity() {
    //region viewModels
    val mainViewModel: MainViewModel by viewModels()
    //endregion

    private lateinit var binding: MainActivityBinding

    private var cameraPermissionRequested = false

    //region Override Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MainActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()

        // onResume also runs again after the permission dialog closes, so a grant made there
        // starts the camera on that pass; a denial is not asked again.
        if (isCameraPermissionGranted()) {
            // Has an effect only once the fragment has called startCamera() on the shared view
            // model; before that the stored LiveData is null.
            mainViewModel.performStartCamera()
        } else if (!cameraPermissionRequested) {
            cameraPermissionRequested = true
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.CAMERA),
                REQUEST_CAMERA_PERMISSION
            )
        }
    }

    companion object {
        const val TAG = "MainActivity"

        /**
         * The same value is declared in MainFragment.
         */
        const val REQUEST_CAMERA_PERMISSION = 1003
    }
    //endregion

    //region Private Methods
    /**
     * Return true if the camera permission has been granted, false if not
     */
    private fun isCameraPermissionGranted()
            : Boolean = ContextCompat.checkSelfPermission(
        this,
        android.Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    //endregion
}
