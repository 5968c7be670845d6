package aab.ru.foglamp.common.ktor

object Constants {
    /**
     * Milliseconds, as Socket.connect expects.
     */
    const val DNS_TIMEOUT = 2000
    /**
     * Google public DNS, reached over TCP.
     */
    const val DNS_IP = "8.8.8.8"
    const val DNS_PORT = 53
}
