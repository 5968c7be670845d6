/*
 * Exception that hands a FogWiFiInfo value to its catcher and always has an empty message.
 */
package aab.ru.foglamp.models.fog

import aab.ru.foglamp.models.FogWiFiInfo

class FogLampExceptionsWiFiInfo(
    val fogWiFiInfo: FogWiFiInfo,
) : Exception("")
