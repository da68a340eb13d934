/*
 * Runs the plug-in's download commands against the local HTTPS host, which is started once for the
 * class, with address lookups going through ShadowInetAddresses. Each route either serves bytes or
 * redirects. Each test compares the resolved JSON or the error code of the rejection, and
 * failure() pulls out just that code.
 */
package com.galtavia.flyair.tunnel

import app.tauri.HostActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import shadows.ShadowInetAddresses
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowInetAddresses::class])
class DownloadsTest {
    companion object {
        private const val HOST = "https://${TestHttpsHost.NAME}"
        /**
         * These bytes are not text, so the Base64 round trip in the rule tests is checked on
         * binary data.
         */
        private val RULES = byteArrayOf(0, 1, 2, -1)

        @BeforeClass @JvmStatic
        fun startHost() = TestHttpsHost.start(
            mapOf(
                "/sub.yaml" to "mixed-port: 7890\n".toByteArray(),
                "/rules" to RULES,
                "/hop1" to "sub.yaml", "/hop2" to "hop1", "/hop3" to "hop2", "/hop4" to "hop3",
                "/big" to ByteArray(4 * 1024 * 1024 + 1),
                "/bad-utf8" to byteArrayOf(0x61, -1),
            ),
        )

        @AfterClass @JvmStatic
        fun stopHost() = TestHttpsHost.stop()
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own host activity and
     * plug-in.
     */
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val plugin = activity.load(FlyairTunnelPlugin(activity))

    private fun call(command: String, args: String) = activity.call(plugin, command, args)

    private fun subscription(url: String) = call("fetchSubscription", """{"url":"$url"}""")

    private fun failure(url: String) = subscription(url).rejected?.second

    @Test
    fun fetchSubscription() {
        assertEquals("""{"content":"mixed-port: 7890\n"}""", subscription("$HOST/sub.yaml").resolved)
    }

    @Test
    fun fetchRuleProvider() {
        val content = Base64.getEncoder().encodeToString(RULES)
        assertEquals("""{"content":"$content"}""", call("fetchRuleProvider", """{"url":"$HOST/rules"}""").resolved)
    }

    @Test
    fun fetchRuleProviders() {
        val content = Base64.getEncoder().encodeToString(RULES)
        // The missing url yields a null content in its own slot, and the repeated url is reported
        // again, keeping the request order.
        val urls = """{"urls":["$HOST/rules","$HOST/missing","$HOST/rules"]}"""
        assertEquals(
            """{"providers":[{"content":"$content"},{"content":null},{"content":"$content"}]}""",
            call("fetchRuleProviders", urls).resolved,
        )
        assertEquals("invalid_arguments", call("fetchRuleProviders", """{"urls":[]}""").rejected?.second)
    }

    @Test
    fun addressPolicy() {
        assertEquals("subscription_policy_failure", failure("http://${TestHttpsHost.NAME}/sub.yaml"))
        assertEquals("subscription_policy_failure", failure("https://10.0.0.1/sub.yaml"))
        // loop.test names a loopback host in the hosts file and gets the separate address policy
        // code.
        assertEquals("subscription_address_policy_failure", failure("https://loop.test/sub.yaml"))
    }

    @Test
    fun redirects() {
        assertEquals("""{"content":"mixed-port: 7890\n"}""", subscription("$HOST/hop3").resolved)
        // Three redirects are followed; a fourth is refused as a policy failure.
        assertEquals("subscription_policy_failure", failure("$HOST/hop4"))
    }

    @Test
    fun refusedResponses() {
        // A body one byte over 4 MiB is refused under policy, a 404 is an HTTP failure, and a body
        // that is not valid UTF-8 is reported as a network failure.
        assertEquals("subscription_policy_failure", failure("$HOST/big"))
        assertEquals("subscription_http_failure", failure("$HOST/missing"))
        assertEquals("subscription_network_failure", failure("$HOST/bad-utf8"))
    }
}
