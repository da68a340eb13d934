/*
 * Reposts itself every 1000 ms on the main handler. Once trafficUpdatesEnabled is false, a run
 * returns without reposting, and that ends the chain.
 */
package runnables

import com.galtavia.flyair.tunnel.FlyairVpnService

/** Refreshes the traffic notification once a second while the service allows it. */
class TrafficTicker(private val service: FlyairVpnService) : Runnable {
    override fun run() {
        if (!service.trafficUpdatesEnabled) return
        service.updateTraffic(false)
        service.mainHandler.postDelayed(this, 1000L)
    }
}
