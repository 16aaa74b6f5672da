// The tests; Start, the README's start; Phone, the host's part under Robolectric that both use.
package com.fenvitix.qrcodereader

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.util.DisplayMetrics
import android.widget.TextView
import androidx.camera.core.AspectRatio.RATIO_16_9
import androidx.camera.core.AspectRatio.RATIO_4_3
import androidx.camera.core.Camera
import androidx.camera.view.PreviewView
import com.fenvitix.qrcodereader.ui.main.MainFragment
import com.fenvitix.qrcodereader.ui.main.getAspectRatio
import com.fenvitix.qrcodereader.ui.main.isValidUrl
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import com.google.android.material.R as MaterialR

/**
 * Each test builds the activity through Phone, whose helpers must run in order: film first,
 * because Camera reads the camera.scene property only when it is constructed, then launch, then
 * let the main looper's clock run so the provider's 10 ms future completes and the 33 ms frames
 * arrive.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    //region Private Methods
    /** Launches with the camera allowed, filming a code of [text]. */
    private fun scan(text: String?): MainActivity {
        // Filming and granting before launch means the first bind already sees both the scene and
        // the permission; 3000 ms of looper time then leaves room for many 33 ms frames.
        Phone.film(text)
        Phone.allowCamera()
        return Phone.launch().get().also { Phone.letTimeRun(3000) }
    }
    //endregion

    @Test
    fun launchShowsMainFragmentWithPreview() {
        // single() throws unless exactly one fragment is attached.
        val fragment = Phone.launch().get().supportFragmentManager.fragments.single() as MainFragment
        assertTrue(fragment.requireView().requireViewById<PreviewView>(R.id.previewView).isShown)
    }

    @Test
    fun asksForCameraAndStartsItOnceAllowed() {
        val controller = Phone.launch()
        // The request recorded by Robolectric's shadow activity; it stays the last one unless the
        // app asks again.
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(1003, request.requestCode)
        // Nothing is bound while the permission is missing.
        assertTrue(Phone.cameraLog().isEmpty())
        // Denied: the dialog closes and is not shown again.
        assertSame(request, shadowOf(controller.pause().resume().get()).lastRequestedPermission)
        // Granting, then pausing and resuming, lets the app check again; 20 ms passes the
        // provider's 10 ms delay but not the 33 ms frame interval, so the log holds only bound.
        Phone.allowCamera(controller)
        assertEquals(listOf("bound"), Phone.cameraLog())
    }

    @Test
    fun framesWithoutCodeKeepComing() {
        // A null text films a blank white page, so no code is ever found.
        scan(null)
        val log = Phone.cameraLog()
        // Frames keep arriving after each empty result, more than 10 within 3000 ms, and the
        // camera is never unbound.
        assertEquals(listOf("bound", "frame", "frame"), log.take(3))
        assertTrue(log.size > 10 && "unbound" !in log)
    }

    @Test
    fun urlOpensInSystemBrowserOnly() {
        // A browser without FLAG_SYSTEM must not be used, so nothing is started.
        Phone.installBrowser(0)
        assertNull(shadowOf(scan("https://example.com")).nextStartedActivity)
        Phone.installBrowser(ApplicationInfo.FLAG_SYSTEM)
        val intent = shadowOf(scan("https://example.com/a?b=1")).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/a?b=1"), intent.data)
        // Scanning stops once the link opens, so the camera's last log entry is unbound.
        assertEquals("unbound", Phone.cameraLog().last())
    }

    @Test
    fun otherTextShowsSnackbarAndRetryReadsNextCode() {
        Phone.installBrowser(ApplicationInfo.FLAG_SYSTEM)
        val activity = scan("hello")
        assertEquals("URL not valid: hello", activity.requireViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        // The next code is filmed before Retry is tapped; because Camera reads the property when
        // constructed, only a camera bound after this line films it.
        Phone.film("example.org")
        val retry = activity.requireViewById<TextView>(MaterialR.id.snackbar_action)
        assertEquals("Retry", retry.text.toString())
        retry.performClick()
        Phone.letTimeRun(1000)
        // A text without a scheme is expected to open with http added.
        assertEquals(Uri.parse("http://example.org"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun helpers() {
        // The long side over the short side gives 1.5, about 2.22 and about 1.56; only the middle
        // one is expected to give 16:9, and orientation makes no difference.
        val sizes = listOf(1500 to 1000, 1080 to 2400, 900 to 1400)
        val ratios = sizes.map { (w, h) -> DisplayMetrics().apply { widthPixels = w; heightPixels = h }.getAspectRatio() }
        assertEquals(listOf(RATIO_4_3, RATIO_16_9, RATIO_4_3), ratios)
        val texts = listOf("https://example.com/a?b=1", "example.com", "hello", "see https://example.com")
        // A bare domain counts as a URL, while text around a URL does not.
        assertEquals(listOf(true, true, false, false), texts.map { it.isValidUrl() })
    }
}

/** Runs the app, the camera filming the file that -Dcamera.scene names, and prints what it did. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        Phone.installBrowser(ApplicationInfo.FLAG_SYSTEM)
        val controller = Phone.launch()
        val activity = controller.get()
        // Prints only when a permission request was recorded; the grant below answers it.
        shadowOf(activity).lastRequestedPermission?.let { println("asked for ${it.requestedPermissions.toList()}: allowed") }
        Phone.allowCamera(controller)
        Phone.letTimeRun(3000)
        // first() and last() throw if the camera never logged, so the run fails instead of
        // printing when nothing was bound.
        println(Phone.cameraLog().let { "camera: ${it.first()} .. ${it.last()}" })
        val opened = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
        val snackbar = activity.findViewById<TextView>(MaterialR.id.snackbar_text)?.text
        // Reports the opened link first, then the snackbar text, then no code read.
        println(opened?.let { "opened ${it.data} in the system browser" } ?: snackbar?.let { "snackbar: $it" } ?: "no code read")
    }
}

object Phone {
    /**
     * A getter, so each use gets the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Installs an app with [flags] that handles web links as browsers do. */
    fun installBrowser(flags: Int) {
        // The flags decide whether this app counts as a system app, which the tests use to tell
        // system browsers from other ones.
        val browser = ComponentName("com.android.browser", "com.android.browser.BrowserActivity")
        shadowOf(app.packageManager).run {
            installPackage(PackageInfo().apply {
                packageName = browser.packageName
                applicationInfo = ApplicationInfo().also { it.flags = flags }
            })
            addActivityIfNotPresent(browser)
            // The filter matches VIEW intents for http and https links in the DEFAULT and
            // BROWSABLE categories, as a browser declares.
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            })
        }
    }

    /** Sets up the manifest's provider (once a process) and launches MainActivity. */
    fun launch(): ActivityController<MainActivity> {
        // MlKitContext.getInstance throws until the provider has run; the context is process-wide,
        // so the provider is set up only the first time.
        if (runCatching { MlKitContext.getInstance() }.isFailure) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.fenvitix.qrcodereader.mlkitinitprovider")
        }
        // setup() drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The user allows the camera; the dialog closes. */
    fun allowCamera(controller: ActivityController<MainActivity>? = null) {
        // Granting alone changes nothing for a running activity; pausing and resuming a given
        // controller makes it check again, and 20 ms lets the 10 ms provider future complete.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        controller?.pause()?.resume()
        letTimeRun(20)
    }

    /** Points the camera at a QR code of [text], or at a blank page. */
    fun film(text: String?) {
        // A 200 by 200 bit matrix, or null for a blank page.
        val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 200, 200) }
        val picture = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        // Set modules become black (0) and all others white (-1, every bit set), so a null code
        // gives an all-white picture.
        for (x in 0 until 200) for (y in 0 until 200) picture.setRGB(x, y, if (code?.get(x, y) == true) 0 else -1)
        // Removed only when the JVM exits, so the path stays valid for every later Camera in the
        // run.
        val file = File.createTempFile("scene", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        // The property outlives the test: any Camera built later in the same JVM films this file
        // until another film call replaces it.
        System.setProperty(Camera.SCENE_PROPERTY, file.path)
    }

    /**
     * Advances the main looper's clock and runs every task that falls due within it, such as
     * posted frames.
     */
    fun letTimeRun(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** What the stand-in camera did: bound, frame, unbound. */
    fun cameraLog() = ShadowLog.getLogsForTag(Camera.TAG).map { it.msg }
}
