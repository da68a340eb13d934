/*
 * Names the tunnel's phases; wireName turns STOPPING into stopping, the form that status sends.
 */
package app.tunnel

/** The tunnel's phase; wireName is what the plug-in's status reports. */
enum class TunnelPhase {
    CONNECTING, RUNNING, STOPPING, STOPPED, ERROR;

    val wireName: String get() = name.lowercase()
}
