package app.tunnel

/** One snapshot of the core's traffic counters, in bytes and bytes per second. */
data class NotificationTraffic(
    @JvmField val uploadBytes: Long,
    @JvmField val downloadBytes: Long,
    @JvmField val uploadSpeed: Long,
    @JvmField val downloadSpeed: Long,
)
