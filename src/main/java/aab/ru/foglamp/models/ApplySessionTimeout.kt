/*
 * Sets a 15-second timeout on the given WebSocket client session.
 */
package aab.ru.foglamp.models

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession

internal fun applySessionTimeout(session: DefaultClientWebSocketSession) {
    session.timeoutMillis = 15000L
}
