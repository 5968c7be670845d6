package aab.ru.foglamp.models

import aab.ru.foglamp.utils.serialize

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream

data class FogItem(
    val fogItemKey: FogItemKey,
    val name: String,
    val varname: String,
    val value: String,
    val hint: String,
    val min: String,
    val max: String,
    val formatValue: FogItemFormat,
    val readOnly: Boolean,
    val visible: Boolean,
    val position: Int
){
    /**
     * Gives the same result as the companion getValue, and uses only its arguments, not this
     * item's own value or format.
     */
    fun getValue(value: String, formatValue: FogItemFormat, showMilliseconds: Boolean): String {
        return when (formatValue) {
            FogItemFormat.SINGLE,
            FogItemFormat.STRING,
            FogItemFormat.INTEGER -> value

            // Only the exact string "1" reads as ON; "true", "01" or blank show OFF.
            FogItemFormat.BOOL -> if (value == "1") "ON" else "OFF"

            FogItemFormat.DOUBLE -> value

            FogItemFormat.TIME -> {
                // Pads to two digits only; a hundred hours or more prints unpadded.
                fun addZero(i: Int): String {
                    return if (i < 10) {
                        "0$i";
                    } else {
                        "$i"
                    }
                }

                // Throws NumberFormatException on non-numeric text. For example, "3725.456" gives
                // 1 h, 2 min, 5 s and fraction round(45.6)=46, so "01:02:05.46".
                val initialStamp: Double = value.toDouble()
                val hour: Int = ((initialStamp) / 3600).toInt()
                val min: Int = ((initialStamp - 3600 * hour) / 60).toInt()
                val sec: Int = (initialStamp - 3600 * hour - 60 * min).toInt()
                if (showMilliseconds) {
                    // The two digits are hundredths of a second, not thousandths.
                    val miliseconds = Math.round(
                        (initialStamp - 3600 * hour - 60 * min - sec) * 100
                    )
                    "${addZero(hour)}:${addZero(min)}:${addZero(sec)}.${addZero(miliseconds.toInt())}"
                } else {
                    "${addZero(hour)}:${addZero(min)}:${addZero(sec)}"
                }
            }

            FogItemFormat.FORMATS -> value
        }
    }

    companion object {
        /**
         * Callable without an instance, with milliseconds off by default.
         */
        fun getValue(value: String, formatValue: FogItemFormat, showMilliseconds: Boolean = false): String {
            return when (formatValue) {
                FogItemFormat.SINGLE,
                FogItemFormat.STRING,
                FogItemFormat.INTEGER -> value

                FogItemFormat.BOOL -> if (value=="1") "ON" else "OFF"

                FogItemFormat.DOUBLE -> value

                FogItemFormat.TIME -> {
                    fun addZero(i: Int):String{
                        return if(i<10) {"0$i";} else {"$i"}
                    }
                    val initialStamp: Double = value.toDouble()
                    val hour: Int = ((initialStamp)/3600).toInt()
                    val min: Int = ((initialStamp-3600*hour)/60).toInt()
                    val sec: Int = (initialStamp-3600*hour-60*min).toInt()
                    if(showMilliseconds) {
                        val miliseconds = Math.round((initialStamp-3600*hour-60*min-sec)*100)
                        "${addZero(hour)}:${addZero(min)}:${addZero(sec)}.${addZero(miliseconds.toInt())}"
                    }else{
                        "${addZero(hour)}:${addZero(min)}:${addZero(sec)}"
                    }
                }

                FogItemFormat.FORMATS -> value
            }
        }
    }
}

/**
 * Element order is the contract with FogItemSaver.restore, which reads by index 0 to 10; key and
 * format go as serialized bytes, the rest as is.
 */
fun FogItem.save(): List<Any> {
    return listOf(
            serialize(fogItemKey),
            name,
            varname,
            value,
            hint,
            min,
            max,
            serialize(formatValue),
            readOnly,
            visible,
            position
    )
}

val FogItemSaver: Saver<FogItem, List<Any>> = Saver(
        save = { it.save() },
        restore = { save ->
            FogItem(
                // Unreadable or missing bytes fall back to Unknown
                (save[0] as? ByteArray)?.let { bytes ->
                    try {
                        ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as? FogItemKey
                    } catch (e: Exception) {
                        null
                    }
                } ?: FogItemKey.Unknown,
                save[1] as String,
                save[2] as String,
                save[3] as String,
                save[4] as String,
                save[5] as String,
                save[6] as String,
                // Unreadable or missing bytes fall back to FORMATS
                (save[7] as? ByteArray)?.let { bytes ->
                    try {
                        ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as? FogItemFormat
                    } catch (e: Exception) {
                        null
                    }
                } ?: FogItemFormat.FORMATS,
                save[8] as Boolean,
                save[9] as Boolean,
                save[10] as Int
            )
        }
)

val FogItemSaverMap: Saver<Map<String, FogItem>, Any> = listSaver(
        save = { state  ->
            state
                    .entries
                    .map { it.key to it.value }
                    .map {
                        // Varname is overwritten with the map key so associateBy in restore
                        // rebuilds the same keys.
                        it.second.copy(varname = it.first).save()
                    }
        },
        restore = { list ->
            list
                    .map {
                        // FogItemSaver's restore never yields null, so this assertion never
                        // throws; a list of the wrong shape fails with ClassCastException instead.
                        FogItemSaver.restore(it as List<Any>)!!
                    }
                    .associateBy { it.varname }
        }
)

fun String.getValue(formatValue: FogItemFormat, useDotForDecimal: Boolean = false) = FogItem.getValue(this, formatValue, useDotForDecimal)
