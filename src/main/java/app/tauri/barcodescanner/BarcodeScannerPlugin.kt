/*
 * Opens and closes a camera preview next to the Tauri web view. openScanner parks the call under
 * its id and hands the view work to AddScannerViewsTask on the UI thread. The call is answered
 * later in onCameraProvider, which binds a back-camera preview to the activity's lifecycle or
 * rejects with camera_unavailable. closeScanner removes the views on the UI thread, forgets the
 * provider and preview, and gives the web view back its saved background when it had been put in
 * front.
 */
package app.tauri.barcodescanner

import android.app.Activity
import android.graphics.drawable.Drawable
import android.webkit.WebView
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import app.tauri.annotation.Command
import app.tauri.annotation.InvokeArg
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin
import com.google.common.util.concurrent.ListenableFuture

@InvokeArg
class OpenScannerArgs {
    /** Puts the web view in front of the camera preview, with a transparent background. */
    var webViewInFront: Boolean = false
}

/** Shows the camera preview beside the web view; the view tasks do the work on the UI thread. */
@TauriPlugin
class BarcodeScannerPlugin(val activity: Activity) : Plugin(activity) {
    var previewView: PreviewView? = null
    var cameraProvider: ProcessCameraProvider? = null
    var graphicOverlay: GraphicOverlay? = null
    var webViewInFront: Boolean = false
    var webViewBackground: Drawable? = null
    var preview: Preview? = null
    lateinit var webView: WebView
    /**
     * Calls waiting for the camera provider, keyed by invoke id; each is removed when it is
     * answered, so a call is resolved or rejected once.
     */
    private val openCalls = HashMap<String, Invoke>()

    override fun load(webView: WebView) {
        this.webView = webView
    }

    @Command
    fun openScanner(invoke: Invoke) {
        val args = invoke.parseArgs(OpenScannerArgs::class.java)
        openCalls[invoke.id] = invoke
        activity.runOnUiThread(AddScannerViewsTask(this, args.webViewInFront, invoke.id))
    }

    @Command
    fun closeScanner(invoke: Invoke) {
        activity.runOnUiThread {
            RemoveScannerViewsTask(this).run()
            cameraProvider = null
            preview = null
            // The saved background comes back only after an in-front open, and clearing the flag
            // keeps a second close from restoring it again.
            if (webViewInFront) {
                webView.background = webViewBackground
                webViewInFront = false
            }
            // The answer is sent inside the UI task, so the caller hears back only after the views
            // are gone.
            invoke.resolveObject(emptyMap<String, Any>())
        }
    }

    /** The continuation of AddScannerViewsTask: binds a preview of the back camera to the activity. */
    fun onCameraProvider(future: ListenableFuture<ProcessCameraProvider>, callbackId: String) {
        // An id with no waiting call, whether already answered or never registered, is ignored.
        val invoke = openCalls.remove(callbackId) ?: return
        try {
            val provider = future.get()
            cameraProvider = provider
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView!!.surfaceProvider)
            provider.bindToLifecycle(activity as LifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            this.preview = preview
            invoke.resolveObject(emptyMap<String, Any>())
        } catch (error: Exception) {
            // Any failure here becomes this rejection, whether it comes from the provider future,
            // a missing preview view or the binding.
            invoke.reject("Unable to open the camera: ${error.message}", "camera_unavailable")
        }
    }
}
