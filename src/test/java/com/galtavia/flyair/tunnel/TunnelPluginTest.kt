/*
 * Drives the tunnel plug-in's commands through a Robolectric host and checks the JSON each one
 * returns. Every test starts from a fresh host with VPN consent granted and ends by destroying the
 * services it started. status() builds the expected status object, so a test compares whole
 * replies instead of picking out fields.
 */
package com.galtavia.flyair.tunnel

import android.Manifest
import android.app.Activity
import android.content.Intent
import app.tauri.HostActivity
import app.tunnel.ConfigStore
import app.tunnel.TunnelPhase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunnelPluginTest {
    private lateinit var host: HostActivity
    private lateinit var plugin: FlyairTunnelPlugin
    private val configuration = """{"default_outbound":"a","outbounds":[{"id":"a","type":"direct"}]}"""

    @Before
    fun load() {
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        plugin = host.load(FlyairTunnelPlugin(host))
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stopServices() = host.destroyServices()

    private fun call(command: String, args: String = "{}") = host.call(plugin, command, args)

    /**
     * status("stopped") gives state stopped, permission_required false and error_code null; the
     * flag is true only for the permission_required state.
     */
    private fun status(state: String, errorCode: String? = null) =
        """{"state":"$state","permission_required":${state == "permission_required"},"error_code":${errorCode?.let { "\"$it\"" }}}"""

    /**
     * quote escapes the configuration so it travels as one JSON string argument.
     */
    private fun startArgs(configuration: String) = """{"configuration":${org.json.JSONObject.quote(configuration)}}"""

    private fun grantNotifications() =
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun statusBeforeAnything() {
        assertEquals(status("stopped"), call("status").resolved)
        // A non-null prepare intent means consent is missing, which status reports as
        // permission_required.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertEquals(status("permission_required"), call("status").resolved)
    }

    @Test
    fun startStoresTheConfigurationAndStartsTheService() {
        grantNotifications()
        val started = call("start", startArgs(configuration))
        // The plug-in answers before Android has created the service.
        assertFalse(started.resolved!!.contains("\"permission_required\":true"))
        // The configuration is stored byte for byte as it was sent.
        assertEquals(configuration, ConfigStore(host).readConfiguration()!!.toString(Charsets.UTF_8))
        assertEquals(status("running"), call("status").resolved)
        // A second start while the tunnel is up only reports the status.
        assertEquals(status("running"), call("start", startArgs("{}")).resolved)
        assertEquals(configuration, ConfigStore(host).readConfiguration()!!.toString(Charsets.UTF_8))
    }

    @Test
    fun startAsksForConsent() {
        // Invokes built by hand and passed to runCommand stay pending, so the test can answer the
        // permission request or the consent activity itself and then read the outcome.
        val invoke = app.tauri.plugin.Invoke("denied", startArgs(configuration))
        plugin.runCommand("start", invoke)
        // A grant result of -1 is Android's denied value.
        host.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(-1))
        assertEquals("permission_denied", invoke.rejected?.second)

        grantNotifications()
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val refused = app.tauri.plugin.Invoke("refused", startArgs(configuration))
        plugin.runCommand("start", refused)
        val consent = shadowOf(host).nextStartedActivityForResult
        // Cancelling the consent activity rejects with the same code as a refused notification
        // permission.
        shadowOf(host).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals("permission_denied", refused.rejected?.second)

        val granted = app.tauri.plugin.Invoke("granted", startArgs(configuration))
        plugin.runCommand("start", granted)
        // Consent is recorded before the OK result arrives, so prepare reports it when the plug-in
        // checks again.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertFalse(granted.resolved!!.contains("\"permission_required\":true"))
        assertEquals(status("running"), call("status").resolved)
    }

    @Test
    fun saveAndLoadConfiguration() {
        assertEquals("""{"configuration":null}""", call("loadConfiguration").resolved)
        // Saving stores the configuration without starting anything, and it answers with the
        // current status.
        assertEquals(status("stopped"), call("saveConfiguration", startArgs(configuration)).resolved)
        assertEquals("""{"configuration":${org.json.JSONObject.quote(configuration)}}""", call("loadConfiguration").resolved)
        // An argument object without configuration is rejected as invalid_arguments.
        assertEquals("invalid_arguments", call("saveConfiguration", """{"unknown":1}""").rejected?.second)
    }

    @Test
    fun stopLeavesTheTunnelStopped() {
        grantNotifications()
        call("start", startArgs(configuration))
        // Stop answers stopping while the service is alive; the service records stopped once it
        // has torn down.
        assertEquals(status("stopping"), call("stop").resolved)
        assertFalse(FlyairVpnService.serviceAlive)
        assertEquals(status("stopped"), call("status").resolved)
        // A second stop finds no service, so it records stopped directly.
        assertEquals(status("stopped"), call("stop").resolved)
    }

    @Test
    fun storedRunningWithoutServiceIsStopped() {
        // A stored running phase with no live service is reported as stopped.
        ConfigStore(host).setPhase(TunnelPhase.RUNNING, null)
        assertEquals(status("stopped"), call("status").resolved)
    }
}
