/*
 * Connects a Tauri frontend to an Android VPN tunnel and to HTTPS downloads of subscriptions and
 * rule providers. Starting the tunnel runs in a fixed order: it checks the persisted phase and
 * whether the service is alive, then asks for notification permission on Android 13 and later,
 * then asks for VPN consent, and finally persists the config and phase before starting the
 * foreground service. Status replies combine the phase stored in ConfigStore with
 * FlyairVpnService.serviceAlive. Downloads run on background threads through fetchHttpsBytes,
 * which checks every redirect hop against an address policy and a size cap. Results go back on the
 * UI thread, and failures are reduced to short codes.
 */
package com.galtavia.flyair.tunnel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.InetAddresses
import android.net.VpnService
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResult
import app.tauri.PermissionState
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin
import control.TunnelController
import app.tunnel.ConfigStore
import app.tunnel.DesiredState
import app.tunnel.ReloadResultHandler
import app.tunnel.RuleProviderResponse
import core.RuleProviderResult
import app.tunnel.RuleProvidersResponse
import app.tunnel.TunnelPhase
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

/**
 * The "notifications" alias maps to POST_NOTIFICATIONS. start and onNotificationPermissionResult
 * look it up by that exact name.
 */
@TauriPlugin(
    permissions = [Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])]
)
class FlyairTunnelPlugin(private val activity: Activity) : Plugin(activity) {
    companion object {
        private const val SUBSCRIPTION_LOG_TAG = "FlyairSubscription"
        /**
         * 4 * 1024 * 1024 = 4,194,304 bytes per response. The limit is checked against the
         * declared Content-Length and again against the bytes actually streamed.
         */
        private const val MAXIMUM_SUBSCRIPTION_BYTES = 4 * 1024 * 1024
        /**
         * fetchRuleProviders rejects batches with zero URLs or more than 256.
         */
        private const val MAXIMUM_RULE_PROVIDERS = 256
        /**
         * The pool size is min(6, URL count), so 3 URLs get 3 threads and 40 URLs share 6.
         */
        private const val MAX_CONCURRENT_RULE_DOWNLOADS = 6
        /**
         * Three redirects allow up to four requests in total in fetchHttpsBytes.
         */
        private const val MAXIMUM_REDIRECTS = 3
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 15_000
        /**
         * Total tries per rule provider. Only a timeout or a DNS failure triggers the second try.
         */
        private const val RULE_PROVIDER_ATTEMPTS = 2

        /**
         * Any other non-200 status fails instead of being followed.
         */
        private val REDIRECT_STATUS_CODES: Set<Int> = setOf(301, 302, 303, 307, 308)
    }

    /**
     * Runs on the thread started by fetchRuleProviders. Each URL becomes its own task, and a
     * failed download turns into RuleProviderResult(null), so one bad URL does not fail the whole
     * batch. Only an error from submit or get reaches the outer Result.
     */
    private fun fetchRuleProviderBatch(args: RuleProvidersArgs, invoke: Invoke) {
        val executor = Executors.newFixedThreadPool(
            minOf(MAX_CONCURRENT_RULE_DOWNLOADS, args.urls.size)
        )
        val result = runCatching {
            val futures = args.urls.map { resourceUrl ->
                executor.submit(Callable<RuleProviderResult> {
                    runCatching { fetchRuleProviderBytes(resourceUrl) }
                        .fold(
                            onSuccess = { payload ->
                                RuleProviderResult(
                                    Base64.encodeToString(payload, Base64.NO_WRAP)
                                )
                            },
                            onFailure = { error ->
                                val code = subscriptionFailureCode(error.rootCause())
                                Log.w(
                                    SUBSCRIPTION_LOG_TAG,
                                    "Rule provider download failed: $code"
                                )
                                RuleProviderResult(null)
                            }
                        )
                })
            }
            // The futures are read in submission order, so result i always belongs to
            // args.urls[i]. Each get blocks until its task finishes.
            RuleProvidersResponse(futures.map(Future<RuleProviderResult>::get))
        }
        // On the success path every task has already finished. If get threw, this interrupts any
        // tasks still running.
        executor.shutdownNow()
        // The Invoke is settled on the UI thread, not on the batch thread.
        activity.runOnUiThread {
            deliverRuleProviderBatch(result, invoke)
        }
    }

    private fun deliverRuleProviderBatch(result: Result<RuleProvidersResponse>, invoke: Invoke) {
        result
            .onSuccess(invoke::resolveObject)
            .onFailure { error ->
                val code = subscriptionFailureCode(error.rootCause())
                // The batch error is unwrapped to its root cause first, so an ExecutionException
                // is classified by the exception inside it.
                Log.w(SUBSCRIPTION_LOG_TAG, "Rule provider batch execution failed: $code")
                invoke.reject("Unable to download the rule providers: $code", code)
            }
    }

    /**
     * Unlike the batch path, the error is classified as thrown, without rootCause.
     */
    private fun deliverRemoteResult(result: Result<Any>, invoke: Invoke) {
        result
            .map { response -> invoke.resolveObject(response) }
            .onFailure { error ->
                val code = subscriptionFailureCode(error)
                Log.w(SUBSCRIPTION_LOG_TAG, "Remote resource download failed: $code")
                invoke.reject(
                    "Unable to download the remote resource: $code",
                    code,
                )
            }
    }

    /**
     * Follows cause links down to the deepest exception, stopping when a cause points back to
     * itself.
     */
    private fun Throwable.rootCause(): Throwable {
        var root = this
        while (root.cause != null && root.cause !== root) {
            root = checkNotNull(root.cause)
        }
        return root
    }

    /**
     * The order of checks matters. Exception types are checked first, then exact messages thrown
     * by fetchHttpsBytes and validateRemoteUri, then any remaining IllegalArgumentException or
     * IllegalStateException. For example, "Too many subscription redirects" maps to
     * subscription_policy_failure, while a 404 maps to subscription_http_failure.
     */
    private fun subscriptionFailureCode(error: Throwable): String =
        when {
            error is UnknownHostException -> "subscription_dns_failure"
            error is SocketTimeoutException -> "subscription_timeout"
            error is SSLException -> "subscription_tls_failure"
            // This must match the exception text in fetchHttpsBytes character for character.
            error.message == "Subscription request failed" ->
                "subscription_http_failure"

            // Matches the message of the DNS check in validateRemoteUri. The literal-IP check uses
            // different text, so it falls through to subscription_policy_failure.
            error.message == "Subscription host resolves to a private or special address" ->
                "subscription_address_policy_failure"

            error is IllegalArgumentException || error is IllegalStateException ->
                "subscription_policy_failure"

            else -> "subscription_network_failure"
        }

    @Command
    fun status(invoke: Invoke) = resolveStatus(invoke)

    @Command
    fun start(invoke: Invoke) {
        // If the service is alive and the phase is CONNECTING or RUNNING, start does nothing and
        // just returns the current status.
        val persisted = ConfigStore(activity).loadStoredStatus()
        if (
            FlyairVpnService.serviceAlive &&
            (
                persisted.state == TunnelPhase.CONNECTING ||
                    persisted.state == TunnelPhase.RUNNING
                )
        ) {
            resolveStatus(invoke)
            return
        }
        // Notification permission is requested at runtime only on API 33 (TIRAMISU) and later.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            // The flow continues in onNotificationPermissionResult with the same invoke.
            requestPermissionForAlias("notifications", invoke, "onNotificationPermissionResult")
            return
        }
        requestVpnPermission(invoke)
    }

    @PermissionCallback
    private fun onNotificationPermissionResult(invoke: Invoke) {
        // If notifications are denied, start ends here and VPN consent is never requested.
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            invoke.reject("Notification permission was denied", "permission_denied")
            return
        }
        requestVpnPermission(invoke)
    }

    @ActivityCallback
    private fun onVpnPermissionResult(invoke: Invoke, result: ActivityResult) {
        // Any result other than RESULT_OK, including the user cancelling the dialog, rejects the
        // start.
        if (result.resultCode != Activity.RESULT_OK) {
            invoke.reject("VPN permission was denied", "permission_denied")
            return
        }
        startTunnel(invoke)
    }

    private fun requestVpnPermission(invoke: Invoke) {
        // prepare returns null when consent is already granted. Otherwise it returns the intent
        // for the system consent dialog.
        val intent = VpnService.prepare(activity)
        if (intent == null) {
            startTunnel(invoke)
            return
        }
        startActivityForResult(invoke, intent, "onVpnPermissionResult")
    }

    @Command
    fun saveConfiguration(invoke: Invoke) {
        // parseConfiguration has already rejected the invoke on failure, so returning here is
        // enough.
        val request = parseConfiguration(invoke) ?: return
        runCatching {
            ConfigStore(activity).writeConfig(request.configuration.toByteArray(Charsets.UTF_8))
        }.onSuccess {
            resolveStatus(invoke)
        }.onFailure {
            invoke.reject("Unable to store the VPN configuration", "platform_failure")
        }
    }

    @Command
    fun loadConfiguration(invoke: Invoke) {
        runCatching {
            // When no configuration is stored, the response carries null.
            ConfigStore(activity).readConfiguration()?.toString(Charsets.UTF_8)
        }.onSuccess { configuration ->
            invoke.resolveObject(ConfigurationResponse(configuration))
        }.onFailure {
            invoke.reject("Unable to load the VPN configuration", "platform_failure")
        }
    }

    @Command
    fun stop(invoke: Invoke) {
        runCatching {
            TunnelController.stop(activity)
        }.onSuccess {
            resolveStatus(invoke)
        }.onFailure {
            invoke.reject("Unable to stop the VPN tunnel", "platform_failure")
        }
    }

    @Command
    fun connections(invoke: Invoke) {
        // A handle of 0 means there is no active native core, and the reply is an empty JSON
        // array.
        val handle = FlyairVpnService.activeCoreHandle
        val payload = when {
            // A null result from the native call also becomes "[]".
            handle != 0L -> NativeCore.INSTANCE.connectionsJson(handle)
                ?.toString(Charsets.UTF_8) ?: "[]"

            else -> "[]"
        }
        invoke.resolveObject(ConnectionsResponse(payload))
    }

    @Command
    fun clearConnections(invoke: Invoke) {
        val handle = FlyairVpnService.activeCoreHandle
        // A nonzero return from clearConnections counts as failure. With no active core, the call
        // succeeds and returns an empty list.
        if (handle != 0L &&
            NativeCore.INSTANCE.clearConnections(handle) != 0
        ) {
            invoke.reject("Unable to clear connection records", "platform_failure")
            return
        }
        invoke.resolveObject(ConnectionsResponse("[]"))
    }

    @Command
    fun reload(invoke: Invoke) {
        // The outcome is settled by ReloadResultHandler. This method only rejects when the reload
        // call throws straight away.
        val request = parseConfiguration(invoke) ?: return
        runCatching {
            TunnelController.reload(
                activity,
                request.configuration.toByteArray(Charsets.UTF_8),
                ReloadResultHandler(this, invoke),
            )
        }.onFailure {
            invoke.reject("Unable to reload the VPN tunnel", "platform_failure")
        }
    }

    /**
     * The config, the desired state and the CONNECTING phase are all written before the service
     * intent is sent.
     */
    private fun startTunnel(invoke: Invoke) {
        val request = parseConfiguration(invoke) ?: return
        runCatching {
            val store = ConfigStore(activity)
            store.writeConfig(request.configuration.toByteArray(Charsets.UTF_8))
            store.setDesiredState(DesiredState.RUNNING)
            store.setPhase(TunnelPhase.CONNECTING, null)
            val intent = Intent(activity, FlyairVpnService::class.java)
                .setAction("com.example.flyair.action.START_VPN")
            try {
                activity.startForegroundService(intent)
            } catch (error: RuntimeException) {
                store.setDesiredState(DesiredState.STOPPED)
                store.setPhase(TunnelPhase.ERROR, "start_dispatch_failed")
                throw error
            }
        }.onSuccess {
            resolveStatus(invoke)
        }.onFailure {
            invoke.reject("Unable to start the VPN tunnel", "platform_failure")
        }
    }

    @Command
    fun fetchRuleProvider(invoke: Invoke) = fetchRemote(invoke, asRuleProvider = true)

    @Command
    fun fetchSubscription(invoke: Invoke) = fetchRemote(invoke, asRuleProvider = false)

    /**
     * Shared by saveConfiguration, reload and startTunnel. On a parse failure it rejects with
     * invalid_arguments and returns null, so callers just return.
     */
    private fun parseConfiguration(invoke: Invoke): ConfigurationArgs? {
        val parsed = runCatching { invoke.parseArgs(ConfigurationArgs::class.java) }
        if (parsed.isFailure) {
            invoke.reject("The VPN configuration is invalid", "invalid_arguments")
            return null
        }
        return parsed.getOrThrow()
    }

    @Command
    fun fetchRuleProviders(invoke: Invoke) {
        val parsed = runCatching { invoke.parseArgs(RuleProvidersArgs::class.java) }
        if (parsed.isFailure) {
            invoke.reject("The rule provider requests are invalid", "invalid_arguments")
            return
        }
        val request = parsed.getOrThrow()
        // A batch of 257 URLs is rejected. Rejecting an empty list also keeps the pool size in
        // fetchRuleProviderBatch above zero.
        if (request.urls.isEmpty() || request.urls.size > MAXIMUM_RULE_PROVIDERS) {
            invoke.reject("The rule provider request count is invalid", "invalid_arguments")
            return
        }
        // The downloads block on the network, so they run on a separate thread.
        Thread(
            { fetchRuleProviderBatch(request, invoke) },
            "flyair-rule-provider-batch",
        ).start()
    }

    /**
     * asRuleProvider picks Base64 bytes or strict UTF-8 text as the reply. Unlike batch rule
     * providers, this path makes a single attempt with no retry.
     */
    private fun fetchRemote(invoke: Invoke, asRuleProvider: Boolean) {
        val parsed = runCatching { invoke.parseArgs(SubscriptionArgs::class.java) }
        if (parsed.isFailure) {
            invoke.reject("The remote resource request is invalid", "invalid_arguments")
            return
        }

        val request = parsed.getOrThrow()
        Thread(
            {
                runCatching {
                    val payload = fetchHttpsBytes(request.url)
                    if (asRuleProvider) {
                        RuleProviderResponse(
                            Base64.encodeToString(payload, Base64.NO_WRAP),
                        )
                    } else {
                        // REPORT makes invalid UTF-8 throw a CharacterCodingException instead of
                        // inserting replacement characters. subscriptionFailureCode reports that
                        // as subscription_network_failure.
                        val configuration = Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(java.nio.ByteBuffer.wrap(payload))
                            .toString()
                        SubscriptionResponse(configuration)
                    }
                }.let { result -> activity.runOnUiThread { deliverRemoteResult(result, invoke) } }
            },
            "flyair-remote-resource-fetch",
        ).start()
    }

    /**
     * Example: a timeout on attempt 0 leads to a retry, and a timeout on attempt 1 is rethrown.
     * Any other exception propagates at once, without a retry.
     */
    private fun fetchRuleProviderBytes(url: String): ByteArray {
        var lastError: Throwable? = null
        repeat(RULE_PROVIDER_ATTEMPTS) { attempt ->
            try {
                return fetchHttpsBytes(url)
            } catch (error: SocketTimeoutException) {
                lastError = error
            } catch (error: UnknownHostException) {
                lastError = error
            }
            if (attempt + 1 == RULE_PROVIDER_ATTEMPTS) {
                throw lastError!!
            }
        }
        // Not normally reached, because the last attempt either returns or throws. Kotlin still
        // needs an exit after repeat.
        throw checkNotNull(lastError)
    }

    private fun fetchHttpsBytes(url: String): ByteArray {
        // Holds the target of the next hop. Each Location is resolved against the URI that
        // returned it.
        var redirectedUri = URI(url)
        // The redirects index runs from 0 to 3, and each hop is validated again before it
        // connects.
        repeat(MAXIMUM_REDIRECTS + 1) { redirects ->
            val requestUri = validateRemoteUri(redirectedUri)
            val connection = requestUri.toURL().openConnection() as HttpsURLConnection
            try {
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                // Redirects are followed by hand so that every Location goes through
                // validateRemoteUri.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty(
                    "Accept",
                    "text/plain, application/json, application/octet-stream",
                )
                connection.setRequestProperty("User-Agent", "Flyair/0.1")
                val code = connection.responseCode
                if (code in REDIRECT_STATUS_CODES) {
                    // A redirect received at index 3 would be the fourth, so it fails.
                    if (redirects >= MAXIMUM_REDIRECTS) {
                        throw IllegalStateException("Too many subscription redirects")
                    }
                    val location = connection.getHeaderField("Location")
                        ?: throw IllegalStateException("Subscription redirect has no location")
                    // A relative Location such as "/list.txt" resolves against the current request
                    // URI.
                    redirectedUri = requestUri.resolve(location)
                    // Moves on to the next hop. The finally block still disconnects this
                    // connection.
                    return@repeat
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("Subscription request failed")
                }
                // The value is -1 when the server sends no Content-Length.
                val expectedBytes = connection.contentLengthLong
                if (expectedBytes >= 0L && expectedBytes > MAXIMUM_SUBSCRIPTION_BYTES) {
                    throw IllegalStateException("Subscription response exceeds the byte limit")
                }
                // The buffer is presized to Content-Length when that value lies between 1 and the
                // limit. Otherwise it starts at the default buffer size.
                return ByteArrayOutputStream(
                    if (expectedBytes in 1..MAXIMUM_SUBSCRIPTION_BYTES.toLong()) {
                        expectedBytes.toInt()
                    } else {
                        DEFAULT_BUFFER_SIZE
                    },
                ).let { output ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) {
                                break
                            }
                            // The check runs before each write, so the cap holds even without a
                            // Content-Length. For example, 4,190,000 bytes buffered plus a read of
                            // 8,192 bytes fails.
                            if (output.size() + read > MAXIMUM_SUBSCRIPTION_BYTES) {
                                throw IllegalStateException(
                                    "Subscription response exceeds the byte limit",
                                )
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                    output.toByteArray()
                }
            } finally {
                connection.disconnect()
            }
        }
        // Reached only if the loop ends without returning. The redirect check inside the loop
        // normally throws first.
        throw IllegalStateException("Subscription redirect handling failed")
    }

    /**
     * Rejects URLs that are not HTTPS, that contain user info or a fragment, or that have no host.
     * It also rejects any host whose literal IP or DNS results are private or special.
     */
    private fun validateRemoteUri(uri: URI): URI {
        require(uri.scheme.equals("https", ignoreCase = true)) { "Only HTTPS subscriptions are allowed" }
        require(uri.rawUserInfo == null && uri.fragment == null) {
            "Subscription URL contains unsupported components"
        }
        val host = uri.host ?: throw IllegalArgumentException("Subscription URL has no host")
        // URI.host keeps the brackets around IPv6 literals, so they are removed before parsing.
        val bracketlessHost = host.removePrefix("[").removeSuffix("]")
        runCatching { InetAddresses.parseNumericAddress(bracketlessHost) }
            .getOrNull()
            ?.let { literal ->
                require(!literal.isPrivateOrSpecial()) {
                    "Subscription URL contains a private or special IP address"
                }
            }
        // Every resolved address must pass the check. A single private result rejects the whole
        // host.
        InetAddress.getAllByName(host).forEach { address ->
            // Resolved addresses in 198.18.0.0/15 are accepted; literal IPs in that range are not.
            require(!address.isPrivateOrSpecial() || address.isProxyFakeAddress()) {
                "Subscription host resolves to a private or special address"
            }
        }
        return uri
    }

    // True for IPv4 addresses in 198.18.0.0/15.
    private fun InetAddress.isProxyFakeAddress(): Boolean =
        this is java.net.Inet4Address &&
            address.map { it.toInt() and 0xff }.let { bytes ->
                bytes[0] == 198 && bytes[1] in 18..19
            }

    /**
     * Site-local covers 10/8, 172.16/12 and 192.168/16. The IPv4 branch adds 0/8, everything from
     * 224 up, 100.64/10 and 198.18/15. For IPv6, the mask test matches fc00::/7.
     */
    private fun InetAddress.isPrivateOrSpecial(): Boolean {
        if (isAnyLocalAddress || isLoopbackAddress || isLinkLocalAddress ||
            isSiteLocalAddress || isMulticastAddress
        ) {
            return true
        }
        if (this is java.net.Inet4Address) {
            val octets = address.map { it.toInt() and 0xff }
            return octets[0] == 0 || octets[0] >= 224 ||
                octets[0] == 100 && octets[1] in 64..127 ||
                octets[0] == 198 && octets[1] in 18..19
        }
        if (this is java.net.Inet6Address) {
            return (address[0].toInt() and 0xfe) == 0xfc
        }
        // Any address that is neither IPv4 nor IPv6 counts as special.
        return true
    }

    fun resolveStatus(invoke: Invoke) {
        invoke.resolveObject(currentStatus())
    }

    /**
     * Builds the status reply from the persisted phase and error code, whether the service is
     * alive, and whether VPN consent is still needed.
     */
    private fun currentStatus(): TunnelResponse {
        val persisted = ConfigStore(activity).loadStoredStatus()
        val requestedOrRunning = persisted.state == TunnelPhase.CONNECTING ||
            persisted.state == TunnelPhase.RUNNING ||
            persisted.state == TunnelPhase.STOPPING
        // The tunnel counts as running only when the service is alive and the persisted phase is
        // an active one.
        val running = FlyairVpnService.serviceAlive && requestedOrRunning
        // Example: if the phase is RUNNING but the service is dead, STOPPED is reported. If the
        // phase is ERROR and the service is dead, ERROR is kept.
        val effective = when {
            FlyairVpnService.serviceAlive -> persisted.state
            requestedOrRunning -> TunnelPhase.STOPPED
            else -> persisted.state
        }
        // Consent is checked only when the tunnel is not running. If consent is missing,
        // "permission_required" replaces the phase name.
        val permissionRequired = !running && VpnService
            .prepare(activity) != null
        return TunnelResponse(
            state = if (permissionRequired) {
                "permission_required"
            } else {
                effective.wireName
            },
            permission_required = permissionRequired,
            error_code = persisted.errorCode,
        )
    }
}
