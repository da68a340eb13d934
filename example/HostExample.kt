// The start: does the Tauri host's part, and no more, for the plug-ins under Robolectric. It
// creates the host activity and the real plug-ins, calls the commands of an input file by name with
// their JSON arguments, lets Android start the services that the plug-ins ask for, and prints what
// each call resolved or rejected. Lines of the input:
//   COMMAND [JSON arguments]   a command of a loaded plug-in, e.g. start {"configuration":"..."}
//   deny notifications|vpn     the phone's user refuses that consent from now on
//   tun HEX                    a packet that an app on the phone sends into the tunnel
//   wait SECONDS               lets that much time pass, then shows the VPN notification
// Run: mvn -q test -Dtest=HostExample -Dexample.input=example/session.txt
import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ShadowVpnServiceBuilder
import android.os.Looper
import app.tauri.HostActivity
import app.tauri.annotation.Command
import app.tauri.barcodescanner.BarcodeScannerPlugin
import camera.FakeBackCamera
import com.galtavia.flyair.tunnel.FlyairTunnelPlugin
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // setup() takes the host activity through its whole start-up, so the plug-ins are loaded
        // into a resumed activity.
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The command lookup below takes the first plug-in in this list that has a matching
        // @Command method.
        val plugins = listOf(host.load(FlyairTunnelPlugin(host)), host.load(BarcodeScannerPlugin(host)))
        // Both consents start out granted, so only a deny line can take notifications away.
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        FakeBackCamera.install(host)
        // A null prepare result means VPN consent is already given, so start asks for nothing
        // until a deny vpn line.
        ShadowVpnService.setPrepareResult(null)
        var vpnConsent = true
        // The phone's user answers the questions that the plug-ins ask.
        var answered: Any? = null
        val answer: () -> Unit = {
            val request = shadowOf(host).lastRequestedPermission
            if (request != null && request !== answered) {
                answered = request
                host.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf())
            }
            shadowOf(host).nextStartedActivityForResult?.let {
                // Before accepting, prepare is reset to report consent, so a later prepare sees
                // it; after deny vpn the consent activity is cancelled instead.
                if (vpnConsent) ShadowVpnService.setPrepareResult(null)
                shadowOf(host).receiveResult(it.intent, if (vpnConsent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
        }
        for (line in File(System.getProperty("example.input")).readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            // Splits off the first word: wait 3 gives word wait and rest 3, and a bare status
            // gives an empty rest.
            val (word, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when {
                line == "deny notifications" -> shadowOf(host.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
                line == "deny vpn" -> {
                    vpnConsent = false
                    // A non-null prepare result makes consent look missing, and vpnConsent makes
                    // answer cancel the consent activity.
                    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.CONSENT"))
                }
                word == "tun" -> {
                    // Each pair of hex digits becomes one byte, so 4500 gives 0x45 and 0x00; the
                    // packet goes into the pipe of the newest TUN device.
                    RandomAccessFile(ShadowVpnServiceBuilder.devices.last().pipe, "rw").use { it.write(rest.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) }
                    // The packet loop runs on its own threads, so this pause gives it time to take
                    // the packet in.
                    Thread.sleep(200)
                }
                word == "wait" -> {
                    // Running the main looper's delayed posts lets the once-a-second traffic
                    // ticker refresh the notification.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(rest.toLong()))
                    val extras = shadowOf(host.getSystemService(NotificationManager::class.java)).getNotification(1001).extras
                    println("< notification ${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_BIG_TEXT)}")
                }
                else -> {
                    // first throws NoSuchElementException when no loaded plug-in has a command of
                    // that name, which ends the run.
                    val plugin = plugins.first { p -> p.javaClass.methods.any { it.name == word && it.isAnnotationPresent(Command::class.java) } }
                    // A command given without arguments gets an empty JSON object.
                    val invoke = host.call(plugin, word, rest.ifEmpty { "{}" }, answer = answer)
                    // rejected holds the message and the error code; when it is null, the call
                    // resolved.
                    invoke.rejected?.let { (message, code) -> println("< rejected $code: $message") }
                        ?: println("< resolved ${invoke.resolved}")
                }
            }
        }
        // Destroys the services started during the run before the test ends.
        host.destroyServices()
    }
}
