package app.tunnel

/** The TUN interface's settings; a reload rebuilds the interface when they differ. */
data class NetworkSettings(@JvmField val mtu: Int, @JvmField val dnsServers: List<String>)
