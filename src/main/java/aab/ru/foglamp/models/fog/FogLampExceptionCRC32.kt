/*
 * Plain exception type whose message defaults to empty when no message is given.
 */
package aab.ru.foglamp.models.fog

class FogLampExceptionCRC32(
    message: String = "",
) : Exception(message)
