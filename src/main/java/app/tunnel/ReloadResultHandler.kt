/*
 * Carries the service's answer back to a pending reload call; because its handler runs on the main
 * looper, onReceiveResult runs on the main thread.
 */
package app.tunnel

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import app.tauri.plugin.Invoke
import com.galtavia.flyair.tunnel.FlyairTunnelPlugin

/** Answers a reload call when the service reports its result: 1 is success. */
class ReloadResultHandler(private val plugin: FlyairTunnelPlugin, private val invoke: Invoke) :
    ResultReceiver(Handler(Looper.getMainLooper())) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        // Any other code, 0 included, leads to a rejection, and resultData is never read.
        if (resultCode == 1) {
            plugin.resolveStatus(invoke)
        } else {
            invoke.reject("Unable to reload the VPN tunnel", "reload_failed")
        }
    }
}
