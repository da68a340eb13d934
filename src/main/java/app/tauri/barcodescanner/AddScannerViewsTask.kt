package app.tauri.barcodescanner

import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView

/**
 * Task that adds the camera preview and overlay views next to the web view and obtains the camera provider
 * asynchronously, continuing on the main executor once it is available.
 */
class AddScannerViewsTask(
    private val plugin: BarcodeScannerPlugin, private val bringWebViewFront: Boolean, private val callbackId: String
) : Runnable
{
    override fun run()
    {
        val scannerView: PreviewView = PreviewView(plugin.activity)

        scannerView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )

        plugin.previewView = scannerView

        val boxView: GraphicOverlay = GraphicOverlay(plugin.activity)

        boxView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )

        plugin.graphicOverlay = boxView

        val parent: ViewGroup = plugin.webView.parent as ViewGroup

        // Added after the web view, so they draw above it unless bringToFront runs. The overlay
        // sits above the preview.
        parent.addView(scannerView)
        parent.addView(boxView)

        // When true, the web view's previous background is kept in webViewBackground before it is
        // made transparent, so the camera shows through.
        plugin.webViewInFront = bringWebViewFront

        if (bringWebViewFront)
        {
            plugin.webView.bringToFront()
            plugin.webViewBackground = plugin.webView.background
            plugin.webView.setBackgroundColor(Color.TRANSPARENT)
        }

        val future = ProcessCameraProvider.getInstance(plugin.activity)

        // The continuation runs on the activity's main executor, since views must be touched on
        // the UI thread.
        future.addListener({ plugin.onCameraProvider(future, callbackId) }, plugin.activity.mainExecutor)
    }
}
