package app.tauri.barcodescanner

import android.view.ViewGroup

/**
 * Task that stops the camera and removes the preview and overlay views from the web view's parent.
 * Does nothing when there is no camera to stop.
 */
class RemoveScannerViewsTask(private val plugin: BarcodeScannerPlugin) : Runnable
{
    override fun run()
    {
        val provider = plugin.cameraProvider

        // Nothing happens without a provider. The fields are nulled so that no stale views remain
        // referenced.
        if (provider != null)
        {
            provider.unbindAll()

            val parent = plugin.webView.parent as ViewGroup

            parent.removeView(plugin.previewView)
            parent.removeView(plugin.graphicOverlay)

            plugin.previewView = null
            plugin.graphicOverlay = null
        }
    }
}
