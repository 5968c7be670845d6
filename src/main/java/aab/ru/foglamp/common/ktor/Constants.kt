package aab.ru.foglamp.common.ktor

object Constants {
    /**
     * Milliseconds, as Socket.connect expects.
     */
    const val DNS_TIMEOUT = 2000
    /**
     * Google public DNS, reached over TCP. Read on each use from the system properties
     * foglamp.dns.ip and foglamp.dns.port, so a run or test can point the probe elsewhere.
     */
    val DNS_IP: String get() = System.getProperty("foglamp.dns.ip", "8.8.8.8")
    val DNS_PORT: Int get() = Integer.getInteger("foglamp.dns.port", 53)
}
