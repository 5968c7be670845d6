/*
 * Reads text frames from a lamp websocket until timeout, close or cancellation, and pushes each
 * one into a FogLamp flow producer. Command frames are passed on raw; other frames are decoded as
 * FogLamp state, with decode failures turned into error lamps. The session is stored on the shared
 * service first so other code can use it.
 */
package aab.ru.foglamp.models

import aab.ru.foglamp.models.fog.FogLamp
import aab.ru.foglamp.models.fog.FogLampCommand
import aab.ru.foglamp.utils.logE
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.isActive
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class WebSocketStreamReader(
        private val service: APIService,
        private val timeOut: Long,
        private val producer: ProducerScope<FogLamp>,
) {

    suspend fun read(session: DefaultClientWebSocketSession) {
        // Stored before the activity check, so it is set even when nothing is read.
        service.webSocketSession = session

        if (!session.isActive) return

        try {
            // Each call waits at most timeOut; a timeout surfaces as TimeoutCancellationException
            // below, and null means the channel gave no frame.
            var frame = service.parseFrame(session.incoming, timeOut)
            while (true) {
                if (!frame.isNullOrEmpty()) {
                    // A frame that parses as a command is forwarded untouched in
                    // jsonFogLampCommand instead of being decoded.
                    if (FogLampCommand.getInstance(frame) != null) { //command
                        logE(session, "!!!WS SOCKET :: FogLampCommand $frame")
                        // trySend does not suspend, so a frame is dropped if the producer cannot
                        // take it.
                        producer.trySend(FogLamp(jsonFogLampCommand = frame))
                    } else {
                        val lamp = try {
                            Json.decodeFromString<FogLamp>(frame)
                        } catch (e: Exception) {
                            // Keeps the raw JSON and the exception text so the collector can show
                            // why decoding failed.
                            FogLamp(
                                    isError = true,
                                    textError = "RJ: $frame\nTE: ${e.localizedMessage ?: ""}"
                            )
                        }
                        producer.trySend(lamp)
                    }
                }
                // An empty frame is skipped but reading goes on; only null ends the loop, through
                // the catch below.
                if (frame == null) throw ClosedReceiveChannelException("")

                if (!session.isActive) return
                frame = service.parseFrame(session.incoming, timeOut)
            }
        } catch (e: TimeoutCancellationException) {
            logE(session, "!!!WS SOCKET :: Receive operation timed out")
            // Closes with GOING_AWAY and returns early, so the closed-connection log is skipped.
            session.close(CloseReason(CloseReason.Codes.GOING_AWAY, "Client timed out"))
            return
        } catch (e: ClosedReceiveChannelException) {
        }
        // Reached only after a closed channel or a null frame; an inactive session returns earlier
        // without this log.
        logE(session, "!!!WS SOCKET :: Connection closed")
    }
}
