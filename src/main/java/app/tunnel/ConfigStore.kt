/*
 * The plug-in and the service each make their own ConfigStore over the same file and preferences,
 * so the object holds no state and every read goes back to storage.
 */
package app.tunnel

import android.content.Context
import java.io.File

/**
 * The tunnel's stored state: the configuration file in the app's files directory, and the desired
 * state, phase and error code in shared preferences. The plug-in and the service both read it.
 */
class ConfigStore(context: Context) {
    class StoredStatus(val state: TunnelPhase, val errorCode: String?)

    private val configurationFile = File(context.filesDir, "configuration-v1.json")
    private val preferences = context.getSharedPreferences("flyair-tunnel", Context.MODE_PRIVATE)

    fun writeConfig(configuration: ByteArray) {
        configurationFile.writeBytes(configuration)
    }

    fun readConfiguration(): ByteArray? =
        if (configurationFile.isFile) configurationFile.readBytes() else null

    fun setDesiredState(state: DesiredState) {
        preferences.edit().putString("desired_state", state.name).apply()
    }

    fun setPhase(phase: TunnelPhase, errorCode: String?) {
        // apply() updates the in-memory preferences at once and writes them to disk later; a null
        // error code removes the stored one.
        preferences.edit().putString("phase", phase.name).putString("error_code", errorCode).apply()
    }

    fun loadStoredStatus(): StoredStatus = StoredStatus(
        preferences.getString("phase", null)?.let(TunnelPhase::valueOf) ?: TunnelPhase.STOPPED,
        preferences.getString("error_code", null),
    )
}
