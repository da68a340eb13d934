// Test HTTPS host for the downloads: a veth pair into a network namespace of its own puts 198.18.0.1
// on this machine, where a server in this JVM answers as flyair.test with a self-signed certificate
// made at start. Needs root, iproute2 and -Djdk.net.hosts.file (written here) on the JVM.
package com.galtavia.flyair.tunnel

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.conscrypt.Conscrypt
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * start and stop work as a pair: start rebuilds the namespace and replaces server, and stop shuts
 * the server down and removes the namespace.
 */
object TestHttpsHost {
    const val NAME = "flyair.test"
    private const val NAMESPACE = "flyair-test"
    private const val PASSWORD = "flyair"
    private var server: HttpsServer? = null

    /** Serves each path's ByteArray with 200 or redirects to its String with 302; 404 otherwise. */
    fun start(routes: Map<String, Any>) {
        val hosts = File(System.getProperty("jdk.net.hosts.file")).absoluteFile
        // Name lookups in the JVM read this file, which maps NAME to the host side of the veth
        // pair and loop.test to loopback.
        hosts.writeText("198.18.0.1 $NAME\n127.0.0.1 loop.test localhost\n")
        val store = File(hosts.parentFile, "test-host.p12")
        // Made once a JVM: the default TLS context keeps the trust store it first read.
        if (System.getProperty("javax.net.ssl.trustStore") != store.path) {
            // keytool refuses to add an alias that the keystore already holds, so any old store is
            // deleted first.
            store.delete()
            // Makes a self-signed EC key whose SAN carries NAME, so hostname checks against NAME
            // pass.
            run(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
                "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", NAME,
                "-dname", "CN=$NAME", "-ext", "SAN=dns:$NAME", "-validity", "2",
            )
            // The same PKCS12 file then serves as the JVM's trust store, so clients accept the
            // self-signed certificate.
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        }
        // Leftovers from an earlier run are removed first, with their errors ignored. The rest is
        // chained with &&, so any failed step fails run(). The /30 subnet holds just the two ends
        // of the pair.
        run(
            "sh", "-c", "ip netns del $NAMESPACE 2>/dev/null; ip link del $NAMESPACE 2>/dev/null; " +
                "ip netns add $NAMESPACE && ip link add $NAMESPACE type veth peer name peer netns $NAMESPACE && " +
                "ip addr add 198.18.0.1/30 dev $NAMESPACE && ip link set $NAMESPACE up && " +
                "ip -n $NAMESPACE addr add 198.18.0.2/30 dev peer && ip -n $NAMESPACE link set peer up",
        )
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(KeyStore.getInstance(store, PASSWORD.toCharArray()), PASSWORD.toCharArray())
        // Null trust managers and a null random source leave those to the provider's defaults;
        // only the server key is set.
        val tls = SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply { init(keys.keyManagers, null, null) }
        // Listens on port 443 at the host-side address; a backlog of 0 leaves the queue length to
        // the system.
        server = HttpsServer.create(InetSocketAddress("198.18.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            // One context at the root receives every path, and the lookup uses the exact path
            // without the query.
            createContext("/") { exchange ->
                when (val route = routes[exchange.requestURI.path]) {
                    is ByteArray -> {
                        exchange.sendResponseHeaders(200, route.size.toLong())
                        exchange.responseBody.write(route)
                    }
                    is String -> {
                        exchange.responseHeaders.add("Location", route)
                        // A length of -1 sends the headers with no body.
                        exchange.sendResponseHeaders(302, -1)
                    }
                    else -> exchange.sendResponseHeaders(404, -1)
                }
                // Closing ends the exchange, so the client sees the response complete.
                exchange.close()
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
        // Deleting the namespace destroys the peer inside it, and the host-side end of the veth
        // pair goes with it.
        run("ip", "netns", "del", NAMESPACE)
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so a command that writes a lot cannot
        // stall on a full pipe. A nonzero exit throws with the command and its output.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.joinToString(" ")}: $output" }
    }
}
