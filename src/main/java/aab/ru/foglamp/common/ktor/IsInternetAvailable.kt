package aab.ru.foglamp.common.ktor

import java.net.InetSocketAddress
import java.net.Socket

// Checks connectivity by opening a TCP connection to a public DNS server.
fun isInternetAvailable(): Boolean = runCatching {
    // Any failure, including timeout, gives false; blocks, so keep off the main thread.
    Socket().apply {
        connect(
            InetSocketAddress(Constants.DNS_IP, Constants.DNS_PORT),
            Constants.DNS_TIMEOUT
        )
        close()
    }
}.isSuccess
