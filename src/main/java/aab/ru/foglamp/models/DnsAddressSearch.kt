/*
 * Scans the /24 subnet of a given address for a lamp, repeating full scans until a reply decodes
 * as a FogLamp with a valid MAC or the scope is cancelled. The found address is written into the
 * shared Ref, which the caller reads after search returns.
 */
package aab.ru.foglamp.models

import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.toUTF8
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.jvm.internal.Ref

class DnsAddressSearch(
        private val dnsAddress: String,
        private val service: APIService,
        private val address: Ref.ObjectRef<String>
) {

    suspend fun search(scope: CoroutineScope) {
        while (scope.isActive) {
            val searchIpStart = dnsAddress.substringBeforeLast(".")

            logE(scope, "Search start ip = $searchIpStart")

            val searchIpRange = generateSequence(0) { it + 1 }
                    .take(256)
                    .map { "$searchIpStart.$it" }
                    .toList()

            logE(scope, "!!!Result Search start ip = $searchIpStart")

            // The pair's first value is taken as the replying address and the second as its raw
            // body.
            val searchResult = service.checkIpAvailable(searchIpRange)
            try {
                val fogLamp =
                        Json.decodeFromString<FogLamp>(searchResult.second.toUTF8())
                logE(scope, "!!!Result fogLamp DONE :: $fogLamp")

                // Only a valid MAC stops the loop; any other reply, or a decode failure, starts a
                // new full scan.
                if (fogLamp.device.isValidMAC()) {
                    address.element = searchResult.first
                    break
                }
            } catch (e: Exception) {
                // not a lamp response, search again
            }

        }
        logE(scope, "!!!Result Search start ip = END")
    }

}
