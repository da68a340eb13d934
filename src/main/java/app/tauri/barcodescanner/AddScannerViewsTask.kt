package app.tauri.barcodescanner

import E.f_2
import G.i_2
import R.g
import R.h
import S.k_2
import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import d2.k0_2
import x.t_2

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
        val scannerView: k_2 = k_2(plugin.U)

        scannerView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )

        plugin.W = scannerView

        val boxView: GraphicOverlay = GraphicOverlay(plugin.U)

        boxView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )

        plugin.Y = boxView

        val parent: ViewGroup = plugin.webView.parent as ViewGroup

        // Added after the web view, so they draw above it unless bringToFront runs. The overlay
        // sits above the preview.
        parent.addView(scannerView)
        parent.addView(boxView)

        // When true, the web view's previous background is kept in f0 before it is made
        // transparent, so the camera shows through.
        plugin.c0 = bringWebViewFront

        if (bringWebViewFront)
        {
            plugin.webView.bringToFront()
            plugin.f0 = plugin.webView.background
            plugin.webView.setBackgroundColor(Color.TRANSPARENT)
        }

        val activity: Activity = plugin.U
        val holder: R.d = h.b.a

        // Reuse the pending initialization if there is one, otherwise start it once under the lock
        val providerFuture: J2.a_2 = synchronized(holder.a)
        {
            // Holding the lock makes concurrent runs share one initialization future instead of
            // starting a second.
            val existing: J2.a_2? = holder.b

            if (existing != null)
            {
                existing
            }
            else
            {
                val coreInstance: t_2 = t_2(activity, null)
                val initFuture: G.d = G.d.b(holder.c)
                val configTask: f_2 = f_2(1, coreInstance)
                val initFunction: C.f_2 = C.f_2(5, configTask)
                val chainExecutor: F.a_2 = k0_2.a()
                val chained: G.d = i_2.g(initFuture, initFunction, chainExecutor)

                // Stored before listeners are attached, so any later caller taking the lock reuses
                // this future.
                holder.b = chained

                val onInitialized: B1.i_2 = B1.i_2(holder, coreInstance, activity, 14)
                val listenerExecutor: F.a_2 = k0_2.a()

                chained.a(G.h(0, chained, onInitialized), listenerExecutor)

                i_2.d(chained)
            }
        }

        val filter: g = g()
        val config: E.g = E.g(filter)
        val executor: F.a_2 = k0_2.a()

        val future: G.d = i_2.g(providerFuture, A0.b_2(9, config), executor)

        // The continuation runs on the activity's main executor, since views must be touched on
        // the UI thread.
        future.a(D.a_2(future, plugin, callbackId, 8), plugin.U.mainExecutor)
    }
}
