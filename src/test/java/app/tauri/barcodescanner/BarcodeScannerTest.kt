/*
 * Checks the scanner plug-in under Robolectric against a fake back camera. setUp grants the
 * camera, installs the fake camera and loads the plug-in into a fresh host. Each test opens or
 * closes through the host's call, then inspects the web view's parent, the plug-in's fields and
 * the camera provider. tearDown shuts the provider down so the next test gets a new one.
 */
package app.tauri.barcodescanner

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import app.tauri.HostActivity
import camera.FakeBackCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerTest {
    private lateinit var activity: HostActivity
    private lateinit var plugin: BarcodeScannerPlugin
    /**
     * Read again on every use.
     */
    private val parent get() = activity.webView.parent as ViewGroup

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        FakeBackCamera.install(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        plugin = activity.load(BarcodeScannerPlugin(activity))
    }

    @After
    fun tearDown() {
        // Waits at most ten seconds, so a stuck shutdown fails the test instead of hanging it.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
    }

    private fun open(webViewInFront: Boolean) {
        val invoke = activity.call(plugin, "openScanner", """{"webViewInFront":$webViewInFront}""")
        assertNull(invoke.rejected)
        // A resolved empty object means onCameraProvider bound the preview before call returned.
        assertEquals("{}", invoke.resolved)
    }

    @Test
    fun openingBehindWebViewAddsPreviewAndOverlayAndBindsThePreview() {
        open(webViewInFront = false)
        // Child order is drawing order: the web view at the back, the preview above it and the
        // overlay on top.
        assertEquals(listOf(activity.webView, plugin.previewView, plugin.graphicOverlay), (0 until parent.childCount).map(parent::getChildAt))
        assertTrue(plugin.cameraProvider!!.isBound(plugin.preview!!))
    }

    @Test
    fun openingInFrontBringsTheWebViewFrontWithTransparentBackground() {
        open(webViewInFront = true)
        // In front means the web view is the parent's last child, drawn over the preview.
        assertSame(activity.webView, parent.getChildAt(parent.childCount - 1))
        assertEquals(Color.TRANSPARENT, shadowOf(activity.webView).backgroundColor)
        assertNotNull(plugin.cameraProvider)
    }

    @Test
    fun closingRemovesViewsUnbindsAndRestoresBackground() {
        // A distinct drawable is set beforehand, so assertSame shows that close restored that very
        // object.
        val background = ColorDrawable(Color.RED)
        activity.webView.background = background
        open(webViewInFront = true)
        // The provider and preview are taken before close, because closeScanner clears both
        // fields.
        val provider = plugin.cameraProvider!!
        val preview = plugin.preview!!
        assertEquals("{}", activity.call(plugin, "closeScanner").resolved)
        assertEquals(listOf(activity.webView), (0 until parent.childCount).map(parent::getChildAt))
        assertFalse(provider.isBound(preview))
        assertSame(background, activity.webView.background)
    }

    @Test
    fun closingWithNothingOpenDoesNothing() {
        // A close with nothing open still resolves, and it leaves only the web view with the flag
        // false.
        assertEquals("{}", activity.call(plugin, "closeScanner").resolved)
        assertEquals(1, parent.childCount)
        assertFalse(plugin.webViewInFront)
    }
}
