// Stand-in for the Tauri app host's command call (the host is not served): the arguments come as
// JSON and the result leaves as JSON, as between the web view and the plug-in.
package app.tauri.plugin

import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(val id: String, private val args: String) {
    /** The resolved value as the web view would get it, once resolved. */
    @Volatile var resolved: String? = null
        private set

    /** The rejection's message and code, once rejected. */
    @Volatile var rejected: Pair<String, String?>? = null
        private set

    val done: Boolean get() = resolved != null || rejected != null

    fun <T> parseArgs(type: Class<T>): T = JSON.readValue(args, type)

    /**
     * Only keeps the JSON for a test to read; the host's Invoke sends it back to the web view.
     */
    fun resolveObject(data: Any) {
        resolved = JSON.writeValueAsString(data)
    }

    fun reject(message: String, code: String?) {
        rejected = message to code
    }

    private companion object {
        val JSON = ObjectMapper()
    }
}
