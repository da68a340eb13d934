// Stand-in for the Android host's android.net.InetAddresses.parseNumericAddress. Under Robolectric,
// the libcore method behind it looks host names up; this takes numeric IPv4 and IPv6 literals only.
package shadows

import android.net.InetAddresses
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress
import java.net.UnknownHostException

@Implements(InetAddresses::class)
class ShadowInetAddresses {
    companion object {
        private const val OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"
        private val LITERAL = Regex("($OCTET\\.){3}$OCTET|\\[?[\\p{XDigit}.]*:[\\p{XDigit}:.]*]?")

        @JvmStatic
        @Implementation
        fun parseNumericAddress(address: String): InetAddress {
            // InetAddress.getByName makes no lookup for a literal, and throws for a bad IPv6 one.
            require(LITERAL.matches(address)) { "Not a numeric address: $address" }
            return try {
                InetAddress.getByName(address)
            } catch (error: UnknownHostException) {
                throw IllegalArgumentException("Not a numeric address: $address", error)
            }
        }
    }
}
