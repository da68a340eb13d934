// Stand-in for the Tauri app host's plug-in base class (the host is not served). Permission
// states come from Android's own check; the host reaches commands and callbacks by their names.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import app.tauri.PermissionState
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin

abstract class Plugin(private val activity: Activity) {
    private var pendingPermission: Pair<Invoke, String>? = null
    private var pendingActivity: Pair<Invoke, String>? = null

    open fun load(webView: WebView) {}

    /** The host's dispatch of a command from the web view. */
    fun runCommand(name: String, invoke: Invoke) {
        val method = javaClass.methods.single { it.name == name && it.isAnnotationPresent(Command::class.java) }
        method.invoke(this, invoke)
    }

    /**
     * Only GRANTED or PROMPT come back here: a permission the user refused still reads PROMPT,
     * where the host can answer DENIED.
     */
    fun getPermissionState(alias: String): PermissionState {
        val granted = permissionStrings(alias).all {
            activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        return if (granted) PermissionState.GRANTED else PermissionState.PROMPT
    }

    fun requestPermissionForAlias(alias: String, invoke: Invoke, callbackName: String) {
        pendingPermission = invoke to callbackName
        activity.requestPermissions(permissionStrings(alias), PERMISSION_REQUEST)
    }

    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        pendingActivity = invoke to callbackName
        activity.startActivityForResult(intent, ACTIVITY_REQUEST)
    }

    /** The host hands on Android's answer to a permission request. */
    fun onPermissionResult() {
        val (invoke, callbackName) = pendingPermission ?: return
        pendingPermission = null
        callback(callbackName, Invoke::class.java).invoke(this, invoke)
    }

    /** The host hands on the result of an activity started for a call. */
    fun onActivityResult(resultCode: Int, data: Intent?) {
        val (invoke, callbackName) = pendingActivity ?: return
        pendingActivity = null
        callback(callbackName, Invoke::class.java, ActivityResult::class.java)
            .invoke(this, invoke, ActivityResult(resultCode, data))
    }

    private fun callback(name: String, vararg types: Class<*>) =
        javaClass.getDeclaredMethod(name, *types).apply { isAccessible = true }

    private fun permissionStrings(alias: String): Array<String> =
        javaClass.getAnnotation(TauriPlugin::class.java)!!.permissions.single { it.alias == alias }.strings

    private companion object {
        const val PERMISSION_REQUEST = 1
        const val ACTIVITY_REQUEST = 2
    }
}
