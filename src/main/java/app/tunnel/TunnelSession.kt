/*
 * Copies packets between the TUN descriptor and the native core on two daemon threads, for one
 * core handle. The threads are only created here: the owner sets running and starts them. Clearing
 * running ends each loop after its current blocking call returns. Failures while running go to
 * ErrorCallback, and failures after that are dropped.
 */
package app.tunnel

import android.os.ParcelFileDescriptor
import com.galtavia.flyair.tunnel.NativeCore
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The packet loop of one tunnel: the reader hands each packet read from the TUN descriptor to the
 * core, the writer writes the core's packets to the descriptor. Both end when running is cleared;
 * a failure while running goes to the error callback.
 */
class TunnelSession(handle: Long, descriptor: ParcelFileDescriptor, errorCallback: ErrorCallback) {
    /**
     * Starts false, so a thread started before it is set ends at once.
     */
    @JvmField val running = AtomicBoolean(false)

    @JvmField val readerThread = packetThread("flyair-tun-reader", errorCallback) {
        val input = FileInputStream(descriptor.fileDescriptor)
        val buffer = ByteArray(MAXIMUM_PACKET_BYTES)
        while (running.get()) {
            val read = input.read(buffer)
            if (read < 0) throw IOException("TUN descriptor closed")
            // A copy is submitted because the next read reuses the buffer. The second running
            // check keeps a packet read during shutdown from reaching the core.
            if (read > 0 && running.get()) NativeCore.INSTANCE.submitTunPacket(handle, buffer.copyOf(read))
        }
    }

    @JvmField val writerThread = packetThread("flyair-tun-writer", errorCallback) {
        val output = FileOutputStream(descriptor.fileDescriptor)
        val buffer = ByteArray(MAXIMUM_PACKET_BYTES)
        while (running.get()) {
            val length = NativeCore.INSTANCE.receiveTunPacket(handle, buffer, buffer.size)
            // A negative length means the core's queue is closed; zero means there is no packet,
            // and nothing is written.
            if (length < 0) throw IOException("Core packet queue closed")
            if (length > 0) output.write(buffer, 0, length.toInt())
        }
    }

    private fun packetThread(name: String, errorCallback: ErrorCallback, loop: () -> Unit) =
        Thread({
            try {
                loop()
            } catch (error: Throwable) {
                if (running.get()) errorCallback.onFailure(error)
            }
        }, name).apply { isDaemon = true }

    private companion object {
        /**
         * 65535 is the largest value of a 16-bit IP length field, so one buffer holds any packet.
         */
        const val MAXIMUM_PACKET_BYTES = 65535
    }
}
