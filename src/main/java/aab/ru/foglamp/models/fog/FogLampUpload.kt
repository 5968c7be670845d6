/*
 * Lists the states a FogLampUpload can take: two carry no data, and four carry a status or error
 * text.
 */
package aab.ru.foglamp.models.fog

sealed class FogLampUpload {
    data object Unknown : FogLampUpload()
    data object Available : FogLampUpload()
    data class Progress(val status: String) : FogLampUpload()
    data class Finished(val status: String) : FogLampUpload()
    data class Error(val message: String) : FogLampUpload()
    data class Done(val status: String) : FogLampUpload()
}
