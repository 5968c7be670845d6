/*
 * Update helpers: format a byte count as a readable size in English or Russian units, and read a
 * whole, possibly null, stream into bytes.
 */
package aab.ru.foglamp.common.update.model.common

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.text.DecimalFormat
import kotlin.math.pow

const val updatePatchFirmware = "https://disk.yandex.ru/d/exampleFirmwarePatch"
const val updatePatchAPK = "https://disk.yandex.ru/d/exampleApkPatch"

fun Long.convertBytesToMeasure(rus: Boolean): String {
    val unitsDef = arrayOf("Bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")
    val unitsRus = arrayOf("Байт", "КБайт", "МБайт", "ГБайт", "ТБайт", "ПБайт", "ЭБайт", "ЗБайт", "ЙБайт")
    val value = this.toDouble()
    var index = 0
    // The comparison is strict, so 1024 stays "1024 Bytes", while 1536 passes once, giving index 1
    // and "1.5 KB"; negative counts stay in bytes.
    while (value > 1024.0.pow(index + 1)) {
        index++
    }
    return "%s ${if (rus) unitsRus[index] else unitsDef[index]}".format(
        DecimalFormat("#.##").format(
            value / 1024.0.pow(index)
        )
    )
}

fun InputStream?.readDataFromStream(): ByteArray {
    val outStream = ByteArrayOutputStream()
    outStream.use { out ->
        val buff = ByteArray(8192)
        use { stream ->
            var len: Int
            // A null stream reads as -1, giving an empty array; both streams are closed before the
            // bytes are returned.
            while ((stream?.read(buff) ?: -1).also { len = it } != -1) {
                out.write(buff.copyOfRange(0, len))
            }
        }
    }
    return outStream.toByteArray()
}
