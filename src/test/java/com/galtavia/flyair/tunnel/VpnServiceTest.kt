/*
 * Runs the VPN service under Robolectric. Starting through the plug-in builds a TUN device in
 * ShadowVpnServiceBuilder, with a pipe the test writes packets into. The native core's handling
 * then shows in connections, the stored phase and the notification. Further tests cover a failing
 * packet loop, hot and rebuilding reloads, stop and revoke, and the service's helpers for sizes,
 * addresses, network settings and outbound names.
 */
package com.galtavia.flyair.tunnel

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ShadowVpnServiceBuilder
import android.os.Looper
import app.tauri.HostActivity
import app.tunnel.ConfigStore
import app.tunnel.NetworkSettings
import app.tunnel.TunnelPhase
import java.io.RandomAccessFile
import java.time.Duration
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private lateinit var host: HostActivity
    private lateinit var plugin: FlyairTunnelPlugin

    @Before
    fun load() {
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        plugin = host.load(FlyairTunnelPlugin(host))
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stopServices() = host.destroyServices()

    /**
     * The padded name and DNS server check that the service trims both, and tun_mtu 1400 lies
     * inside the accepted range.
     */
    private fun configuration(name: String = "  Tokyo 1  ", dns: String = " 1.1.1.1 ") =
        """{"default_outbound":"p","outbounds":[{"id":"p","type":"socks","display_name":"$name"}],
           "core_settings":{"tun_mtu":1400,"dns_server":"$dns","fallback_dns_servers":["8.8.8.8"]}}"""

    private fun call(command: String, args: String = "{}") = host.call(plugin, command, args)

    private fun callWithConfiguration(command: String, configuration: String) =
        call(command, """{"configuration":${JSONObject.quote(configuration)}}""")

    private fun stored() = ConfigStore(host).loadStoredStatus()

    private fun notification(): Notification =
        shadowOf(host.getSystemService(NotificationManager::class.java)).getNotification(1001)

    private fun connections() =
        JSONObject(call("connections").resolved!!).getString("connections_json")

    private fun service() = host.services[FlyairVpnService::class.java]!!

    @Test
    fun startVpnRunsTheTunnelAndItsPacketLoop() {
        callWithConfiguration("start", configuration())
        assertEquals(TunnelPhase.RUNNING, stored().state)
        // The last device is the one this start established.
        val device = ShadowVpnServiceBuilder.devices.last()
        assertEquals("Flyair tunnel", device.session)
        assertEquals(1400, device.mtu)
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), device.dnsServers)
        // The notification title is the default outbound's display name with its spaces trimmed.
        assertEquals("Tokyo 1", notification().extras.getCharSequence(Notification.EXTRA_TITLE))

        // A TCP packet to 1.2.3.4:443, as an app on the phone would send it into the tunnel.
        val packet = ByteArray(40).apply {
            this[0] = 0x45; this[3] = 40; this[9] = 6
            byteArrayOf(1, 2, 3, 4).copyInto(this, 16)
            this[22] = 1; this[23] = 0xbb.toByte()
        }
        // Writing into the device pipe plays the app side, and the service's reader thread passes
        // the packet on to the core.
        RandomAccessFile(device.pipe, "rw").use { it.write(packet) }
        val deadline = System.currentTimeMillis() + 5000
        // The packet crosses threads and the core, so the test polls for up to five seconds.
        while (!connections().contains("1.2.3.4") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // upload_bytes 40 is the whole length of the one packet sent.
        assertEquals("""[{"protocol":"tcp","destination":"1.2.3.4","port":443,"upload_bytes":40}]""", connections())
        // One second of main-looper time lets the traffic ticker's 1000 ms post run and refresh
        // the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT)!!.contains("Total: up 40 B"))

        // clearConnections answers with the emptied list.
        assertEquals("""{"connections_json":"[]"}""", call("clearConnections").resolved)
        assertEquals("[]", connections())
    }

    @Test
    fun packetLoopFailureTearsTheTunnelDown() {
        callWithConfiguration("start", configuration())
        // The core stops under the running packet loop, so its writer thread fails.
        NativeCore.INSTANCE.stop(FlyairVpnService.activeCoreHandle)
        val deadline = System.currentTimeMillis() + 5000
        // The teardown is posted to the main handler, so the loop must idle the main looper while
        // it waits.
        while (stored().state != TunnelPhase.ERROR && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("packet_loop_failed", stored().errorCode)
        // A zero handle shows that no core is active after the teardown.
        assertEquals(0L, FlyairVpnService.activeCoreHandle)
    }

    @Test
    fun reloadHotOrRebuilt() {
        callWithConfiguration("start", configuration())
        val established = ShadowVpnServiceBuilder.devices.size
        val running = """{"state":"running","permission_required":false,"error_code":null}"""

        // Changing only the outbound name keeps the same network settings, so the reload runs hot:
        // there is no new device, and the title follows the new name.
        assertEquals(running, callWithConfiguration("reload", configuration(name = "Osaka")).resolved)
        assertEquals(established, ShadowVpnServiceBuilder.devices.size)
        assertEquals("Osaka", notification().extras.getCharSequence(Notification.EXTRA_TITLE))

        // A new DNS server changes NetworkSettings, so the interface is rebuilt: there is one more
        // device, with the new primary before the fallback.
        assertEquals(running, callWithConfiguration("reload", configuration(dns = "9.9.9.9")).resolved)
        assertEquals(established + 1, ShadowVpnServiceBuilder.devices.size)
        assertEquals(listOf("9.9.9.9", "8.8.8.8"), ShadowVpnServiceBuilder.devices.last().dnsServers)

        // A configuration that is not valid JSON is rejected; the error code is stored while the
        // phase stays RUNNING.
        assertEquals("reload_failed", callWithConfiguration("reload", "{").rejected?.second)
        assertEquals("reload_failed", stored().errorCode)
        assertEquals(TunnelPhase.RUNNING, stored().state)
    }

    @Test
    fun stopAndRevokeLeaveTheTunnelStopped() {
        callWithConfiguration("start", configuration())
        // The STOP action goes straight to the service, as TunnelController sends it while the
        // service is alive.
        host.startService(Intent(host, FlyairVpnService::class.java).setAction("com.example.flyair.action.STOP_VPN"))
        host.runStartedServices()
        assertEquals(TunnelPhase.STOPPED, stored().state)
        assertFalse(FlyairVpnService.serviceAlive)
        assertEquals(0L, FlyairVpnService.activeCoreHandle)

        callWithConfiguration("start", configuration())
        (service().get() as FlyairVpnService).onRevoke()
        host.runStartedServices()
        assertEquals(TunnelPhase.STOPPED, stored().state)
        assertFalse(FlyairVpnService.serviceAlive)
    }

    @Test
    fun startWithoutConfigurationFails() {
        // A start action with no stored configuration ends in the error phase with start_failed.
        host.startService(Intent(host, FlyairVpnService::class.java).setAction("com.example.flyair.action.START_VPN"))
        host.runStartedServices()
        assertEquals("""{"state":"error","permission_required":false,"error_code":"start_failed"}""", call("status").resolved)
    }

    @Test
    fun formatBytes() {
        // Sizes step by 1024 and show one decimal above bytes. 1536 / 1024 gives 1.5 KB, and
        // 5368709120 is 5 × 1024³, so 5.0 GB. TB is the last unit, so 2048 × 1024⁴ stays 2048.0
        // TB.
        assertEquals("1023 B", FlyairVpnService.formatBytes(1023))
        assertEquals("1.5 KB", FlyairVpnService.formatBytes(1536))
        assertEquals("5.0 GB", FlyairVpnService.formatBytes(5368709120))
        assertEquals("2048.0 TB", FlyairVpnService.formatBytes(2048L shl 40))
    }

    @Test
    fun isIpv4Address() {
        for (address in listOf("1.2.3.4", "0.0.0.0", "255.255.255.255")) {
            assertTrue(address, FlyairVpnService.isIpv4Address(address))
        }
        // Refused here are an octet over 255, an empty octet, three octets, a trailing dot,
        // letters, an empty string, a sign and a number too long for an octet.
        for (address in listOf("256.1.1.1", "1..2.3", "1.2.3", "1.2.3.4.", "a.b.c.d", "", "1.2.3.-4", "99999999999.1.1.1")) {
            assertFalse(address, FlyairVpnService.isIpv4Address(address))
        }
    }

    @Test
    fun parseNetworkSettings() {
        fun parse(coreSettings: String) = FlyairVpnService.parseNetworkSettings("""{"core_settings":$coreSettings}""".toByteArray())
        // With no core_settings, the MTU is 1500 and a single default DNS server is used.
        assertEquals(NetworkSettings(1500, listOf("119.29.29.29")), FlyairVpnService.parseNetworkSettings("{}".toByteArray()))
        assertEquals(1280, parse("""{"tun_mtu":1280}""").mtu)
        // MTUs outside 1280 to 1500 fall back to 1500, so 1279 and 1501 both give 1500.
        assertEquals(1500, parse("""{"tun_mtu":1279}""").mtu)
        assertEquals(1500, parse("""{"tun_mtu":1501}""").mtu)
        // A dns_server that is not a full IPv4 address gives way to the default, and the padded
        // copy of a fallback is not listed twice.
        assertEquals(
            listOf("119.29.29.29", "8.8.8.8"),
            parse("""{"dns_server":"1.1.1","fallback_dns_servers":["8.8.8.8"," 8.8.8.8 ","x","1.0.0.1"]}""").dnsServers,
        )
        // Four valid fallbacks with no dns_server give four servers in all.
        assertEquals(4, parse("""{"fallback_dns_servers":["1.0.0.1","1.0.0.2","1.0.0.3","1.0.0.4"]}""").dnsServers.size)
        // Malformed JSON throws instead of falling back to the defaults.
        assertThrows(JSONException::class.java) { FlyairVpnService.parseNetworkSettings("{".toByteArray()) }
    }

    @Test
    fun resolveOutboundName() {
        // resolveOutboundName is an instance method, so a bare service is created for it and
        // destroyed at the end.
        val service = Robolectric.buildService(FlyairVpnService::class.java).create().get()
        fun name(outbound: String, default: String = "o") =
            service.resolveOutboundName("""{"default_outbound":"$default","outbounds":[{"id":"o",$outbound}]}""".toByteArray())
        // An outbound without a display name is named after its type, so direct gives Direct and
        // block gives Block.
        assertEquals("Direct", name(""""type":"direct""""))
        assertEquals("Block", name(""""type":"block""""))
        // The name is trimmed and cut to 80 characters, so a space followed by 90 x's becomes 80
        // x's.
        assertEquals("x".repeat(80), name(""""display_name":" ${"x".repeat(90)}""""))
        assertNull(name(""""display_name":"   """"))
        // A blank name, or a default_outbound that matches no outbound id, gives null.
        assertNull(name(""""display_name":"a"""", default = "other"))
        service.onDestroy()
    }
}
