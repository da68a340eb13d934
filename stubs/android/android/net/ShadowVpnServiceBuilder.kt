// Stand-in for the phone's TUN device under Robolectric, which has no VpnService.Builder support:
// the string forms go through the builder's own InetAddress forms, the app check asks the package
// manager, and establish() opens a named pipe read-write as the interface's descriptor. Closing
// that descriptor wakes a reader still blocked on the pipe, as closing the device would.
package android.net

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    /** What one establish() was given, and the pipe that stands for its interface. */
    class TunDevice(val session: String?, val mtu: Int, val dnsServers: List<String>, val pipe: File)

    @RealObject private lateinit var builder: VpnService.Builder
    private var session: String? = null
    private var mtu = 0
    private val dnsServers = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { this.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder.also { this.mtu = mtu }

    /**
     * getByName here also resolves host names, in this method and the two below; the real
     * Builder's string forms accept numeric addresses only.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address)).also { dnsServers += address }

    /**
     * Only checks that the package exists; unlike Android, nothing records it, so no app is kept
     * off the interface.
     */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val context = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(context) != null) return null
        val pipe = File(context.cacheDir, "tun${devices.size}")
        pipe.delete()
        check(ProcessBuilder("mkfifo", pipe.path).start().waitFor() == 0) { "mkfifo failed" }
        devices += TunDevice(session, mtu, dnsServers.toList(), pipe)
        val descriptor = ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_WRITE)
        Thread {
            while (descriptor.fileDescriptor.valid()) Thread.sleep(20)
            RandomAccessFile(pipe, "rw").use { it.write(0) }
        }.apply { isDaemon = true }.start()
        return descriptor
    }

    companion object {
        /** Every interface established so far, the newest last. */
        @JvmStatic val devices = mutableListOf<TunDevice>()
    }
}
