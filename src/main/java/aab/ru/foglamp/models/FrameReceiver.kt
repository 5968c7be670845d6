/*
 * Lets callers await websocket frames one at a time from the session's incoming channel.
 */
package aab.ru.foglamp.models

import io.ktor.websocket.Frame
import kotlinx.coroutines.channels.ReceiveChannel

class FrameReceiver(private val incoming: ReceiveChannel<Frame>) {

    suspend fun receive(): Frame = incoming.receive()
}
