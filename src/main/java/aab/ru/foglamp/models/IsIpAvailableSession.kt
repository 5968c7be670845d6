/*
 * Stores the result of parsing the session's incoming channel, within the given timeout, in a
 * shared string holder; in fast-boot mode it instead stores a fixed serialized lamp record and
 * reads nothing. A receive timeout closes the session as going away, a closed channel is only
 * logged, and in both cases the holder keeps its earlier value.
 */
package aab.ru.foglamp.models

import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampDevice
import aab.ru.foglamp.utils.logE
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.isActive
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal suspend fun APIService.isIpAvailableSession(
    session: DefaultClientWebSocketSession,
    fastBoot: Boolean,
    json: Ref.ObjectRef<String?>,
    timeOut: Long
) {
    if (fastBoot) {
        json.element =
            Json.encodeToString<FogLamp>(
                FogLamp(
                    device = FogLampDevice(mac = "00:1A:2B:3C:4D:5E"),
                ),
            )
        return
    }
    // An inactive session leaves the holder untouched and is not read.
    if (session.isActive) try {
        json.element = parseFrame(session.incoming, timeOut)
    } catch (e: TimeoutCancellationException) {
        session.logE("!!!SOCKET :: Receive operation timed out")
        session.close(
            CloseReason(
                CloseReason.Codes.GOING_AWAY,
                "Client timed out"
            )
        )
    } catch (e: ClosedReceiveChannelException) {
        session.logE("!!!SOCKET :: Connection closed")
    }
}
