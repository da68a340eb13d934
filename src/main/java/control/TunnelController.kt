/*
 * The plug-in steers the VPN service through these calls. stop records the wanted state, then
 * either asks the running service to stop or marks the tunnel stopped at once. reload stores the
 * new configuration and hands the service a receiver for its answer.
 */
package control

import android.content.Context
import android.content.Intent
import android.os.ResultReceiver
import app.tunnel.ConfigStore
import app.tunnel.DesiredState
import app.tunnel.TunnelPhase
import com.galtavia.flyair.tunnel.FlyairVpnService
import intents.IntentExtras

/** Sends the VPN service its stop and reload actions. */
object TunnelController {
    fun stop(context: Context) {
        val store = ConfigStore(context)
        store.setDesiredState(DesiredState.STOPPED)
        if (FlyairVpnService.serviceAlive) {
            // The service records STOPPED once it has torn the tunnel down.
            store.setPhase(TunnelPhase.STOPPING, null)
            context.startService(serviceIntent(context, "com.example.flyair.action.STOP_VPN"))
        } else {
            // With no service alive there is nothing to tear down, so STOPPED is recorded
            // directly.
            store.setPhase(TunnelPhase.STOPPED, null)
        }
    }

    fun reload(context: Context, configuration: ByteArray, receiver: ResultReceiver) {
        // The file is written before the intent goes out, so the service reads the new
        // configuration when it handles the reload.
        ConfigStore(context).writeConfig(configuration)
        context.startService(
            serviceIntent(context, "com.example.flyair.action.RELOAD_VPN")
                .putExtra(IntentExtras.RELOAD_RESULT, receiver),
        )
    }

    private fun serviceIntent(context: Context, action: String) =
        Intent(context, FlyairVpnService::class.java).setAction(action)
}
