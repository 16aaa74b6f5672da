/*
 * Helpers that pick the CameraX aspect ratio nearest the display, show a long toast, and test a
 * whole string against the platform web-URL pattern.
 */
package com.fenvitix.qrcodereader.ui.main

import android.content.Context
import android.util.DisplayMetrics
import android.util.Patterns
import android.widget.Toast
import androidx.camera.core.AspectRatio
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

private const val RATIO_4_3_VALUE = 4.0 / 3.0
private const val RATIO_16_9_VALUE = 16.0 / 9.0

fun DisplayMetrics.getAspectRatio(): Int {
    // Long side over short, so orientation is irrelevant; 2400x1080 gives about 2.22, nearer 16:9.
    val previewRatio = max(widthPixels, heightPixels).toDouble() / min(widthPixels, heightPixels)
    // A tie selects 4:3; the tolerance absorbs the doubles' rounding, which favours 16:9 at 14:9.
    if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE) + 1e-9) {
        return AspectRatio.RATIO_4_3
    }
    return AspectRatio.RATIO_16_9
}

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun String.isValidUrl() : Boolean = Patterns.WEB_URL.matcher(this).matches()
