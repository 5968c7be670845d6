/*
 * Closed set of download states; Finished carries a possibly null file name and firmware JSON that
 * defaults to an empty string.
 */
package aab.ru.foglamp.common.update.model.common

sealed class Download {
    data object Unknown : Download()
    data object Available : Download()
    data class Progress(val status: String): Download()
    data class Done(val status: String): Download()
    data class Error(val message: String): Download()
    data class Finished(val status: String, val fileName: String?, val jsonFirmware: String = ""): Download()
}
