// Stand-in for the Tauri app host's activity (the host is not served), run under Robolectric: a
// LifecycleOwner with a web view in its content, which hands the web view to the plug-ins it loads,
// dispatches their commands by name and hands Android's answers on to them. It also does Android's
// part for services: it starts each one asked for and ends one that stopped itself.
package app.tauri

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class HostActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    private val plugins = mutableListOf<Plugin>()
    private var calls = 0
    private var starts = 0
    val services = HashMap<Class<*>, ServiceController<Service>>()
    lateinit var webView: WebView

    override fun getLifecycle(): Lifecycle = registry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(FrameLayout(this).apply { addView(webView) })
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    fun <T : Plugin> load(plugin: T): T {
        plugins += plugin
        plugin.load(webView)
        return plugin
    }

    /** Runs a command with JSON arguments and lets the main thread run until it is answered. */
    fun call(plugin: Plugin, command: String, args: String = "{}", timeoutMillis: Long = 20_000, answer: () -> Unit = {}): Invoke {
        val invoke = Invoke("call-${++calls}", args)
        runStartedServices()
        plugin.runCommand(command, invoke)
        val deadline = System.currentTimeMillis() + timeoutMillis
        do {
            answer()
            runStartedServices()
            shadowOf(Looper.getMainLooper()).idle()
            if (!invoke.done) Thread.sleep(5)
        } while (!invoke.done && System.currentTimeMillis() < deadline)
        return invoke
    }

    /**
     * Services asked for with startService start only when this runs, not when asked, and one that
     * stopped itself is destroyed only on the next run; the start id counts across all services,
     * where Android numbers each service's starts on their own.
     */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(type) { Robolectric.buildService(type).create() }
            controller.withIntent(intent).startCommand(0, ++starts)
        }
        services.values.removeIf { controller ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
    }

    fun destroyServices() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        plugins.forEach { it.onPermissionResult() }
    }

    @Deprecated("Activity results reach the host this way")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        plugins.forEach { it.onActivityResult(resultCode, data) }
    }
}
