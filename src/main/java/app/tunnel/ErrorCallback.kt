/*
 * Turns a packet-loop failure on a worker thread into a teardown on the service's main thread,
 * which is then recorded as phase ERROR with code packet_loop_failed.
 */
package app.tunnel

import com.galtavia.flyair.tunnel.FlyairVpnService

/** Tears the tunnel of one core handle down when its packet loop fails. */
class ErrorCallback(private val service: FlyairVpnService, private val handle: Long) {
    fun onFailure(error: Throwable) {
        service.mainHandler.post {
            // A newer tunnel may have replaced this one in the meantime.
            if (service.coreHandle == handle) {
                service.stopTunnel()
                service.configStore.setPhase(TunnelPhase.ERROR, "packet_loop_failed")
            }
        }
    }
}
