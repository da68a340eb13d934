// Stand-in for the Tauri app host's activity (the host is not served), run under Robolectric: a
// LifecycleOwner with a web view in its content, which hands the web view to the plug-ins it loads,
// dispatches their commands by name and hands Android's answers on to them.
package app.tauri

import android.app.Activity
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
import org.robolectric.Shadows.shadowOf

class HostActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    private val plugins = mutableListOf<Plugin>()
    private var calls = 0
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
    fun call(plugin: Plugin, command: String, args: String = "{}", timeoutMillis: Long = 20_000): Invoke {
        val invoke = Invoke("call-${++calls}", args)
        plugin.runCommand(command, invoke)
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!invoke.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return invoke
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        plugins.forEach { it.onPermissionResult() }
    }

    @Deprecated("Activity results reach the host this way")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        plugins.forEach { it.onActivityResult(resultCode, data) }
    }
}
