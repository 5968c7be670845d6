/*
 * FogItem holds one named parameter value with optional bounds, and offers helpers to fill display
 * templates, filter typed input by its FogItemFormat, range-check it and read relay state as on or
 * off. Typed text goes through onKeyPress, which filters it, then through isCorrectData or
 * checkInputValue, which pick a colour. The companion getValue turns a raw string into its
 * format's canonical form. The Saver values flatten items into positional lists so Compose can
 * save and restore them, and the map saver keys each item by its varname.
 */
package aab.ru.foglamp.models

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import aab.ru.foglamp.utils.commaToDot
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.serialize
import aab.ru.foglamp.utils.toDoubleEx
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.Serializable
import java.text.DecimalFormat
import java.util.regex.Matcher
import java.util.regex.Pattern

data class FogItem(
    val fogItemKey: FogItemKey,
    val name: String,
    val varname: String = "",
    val value: String = "",
    val hint: String = "",
    val min: String = "",
    val max: String = "",
    val formatValue: FogItemFormat = FogItemFormat.FORMATS,
    val readOnly: Boolean = false,
    val visible: Boolean = true,
    val position: Int = 0
) : Serializable {
    /**
     * FreeStatus values are split on ";" and the first three parts fill the template, so "a;b;c"
     * with "%s-%s-%s" gives "a-b-c". Fewer than three parts give "". Any formatting exception
     * returns the template unchanged.
     */
    fun getValue(strTemplates: String): String {
        try {
            if (fogItemKey == FogItemKey.FreeStatus) {
                val arr = value.split(";", ignoreCase = true)
                if (arr.size < 3) return ""
                return String.format(
                    strTemplates,
                    if (arr.size > 0) arr[0] else "",
                    if (1 < arr.size) arr[1] else "",
                    if (2 < arr.size) arr[2] else ""
                )
            } else return String.format(strTemplates, value)
        } catch (e: Exception) {
            return strTemplates
        }
    }

    /**
     * Created lazily once per item and reused through reset(), so each check overwrites the last
     * match state.
     */
    private val numberRegex: Matcher by lazy { Pattern.compile("^\\d+\$").matcher("") }
    /**
     * The pattern allows digits, at most one dot or comma, then digits. It also matches the empty
     * string and a lone separator, which lets the per-character filter below keep separators.
     */
    private val decimalRegex: Matcher by lazy { Pattern.compile("[0-9]*([.,])?[0-9]*").matcher("") }

    val keyboardType: KeyboardType
        get() = when (formatValue) {
            FogItemFormat.FORMATS -> KeyboardType.Text
            FogItemFormat.FORMATG -> KeyboardType.Decimal
            FogItemFormat.FORMATD -> KeyboardType.Number
        }

    private fun onKeyStringPress(value: String, onCallBack: (Boolean, String, Int) -> Unit) {
        return onCallBack(true, value, 0) //FORMATS
    }

    private fun onKeyGDNumberPress(
        value: String,
        format: FogItemFormat,
        onCallBack: (Boolean, String, Int) -> Unit
    ) {
        var correctData = true
        if (value.isEmpty()) return onCallBack(true, "", 0)
        val matcher = if (format == FogItemFormat.FORMATG) decimalRegex else numberRegex
        // The whole string is validated first. Then each character is tested alone and dropped if
        // it fails. With FORMATD, "12a" gives (false, "12"). With FORMATG, "1.2.3" keeps every
        // character but reports false. The third callback argument is always 0 here.
        correctData = matcher.reset(value).matches()
        var str = if (format == FogItemFormat.FORMATG) value.commaToDot() else value
        var charArray = CharArray(str.length)
        str.toCharArray(charArray, 0)
        str = ""
        for (chr in charArray) {
            val isAllowed = matcher.reset(chr.toString()).matches()
            str = "$str${if (isAllowed) chr else ""}"
        }
        return onCallBack(correctData, str, 0)
    }

    fun onKeyPress(value: String, onCallBack: (Boolean, String, Int) -> Unit) {
        when (formatValue) {
            FogItemFormat.FORMATS -> onKeyStringPress(value, onCallBack)
            FogItemFormat.FORMATG -> {
                logE("$formatValue: $value")
                onKeyGDNumberPress(value, FogItemFormat.FORMATG, onCallBack)
            }
            FogItemFormat.FORMATD -> onKeyGDNumberPress(value, FogItemFormat.FORMATD, onCallBack)
        }
    }

    private fun isCorrectStringData(data: String): Boolean = true
    /**
     * An empty min or max leaves that side unbounded, and with both empty the result is true. For
     * FORMATD every side is truncated first: with max "5", data "5.7" passes as 5 <= 5, while
     * FORMATG compares 5.7 <= 5 and fails.
     */
    private fun isCorrectNumericData(isGFormat: Boolean, data: String): Boolean {
        // для формата D сравниваются только целые части
        fun toNumber(str: String): Double =
            if (isGFormat) str.toDoubleEx() else str.toDoubleEx().toInt().toDouble()
        var isCorrect = true
        if (min.isNotEmpty() && max.isNotEmpty())
            isCorrect = toNumber(data) >= toNumber(min) && toNumber(data) <= toNumber(max)
        if (min.isNotEmpty() && max.isEmpty()) isCorrect = toNumber(data) >= toNumber(min)
        if (min.isEmpty() && max.isNotEmpty()) isCorrect = toNumber(data) <= toNumber(max)
        return isCorrect
    }

    /**
     * Empty input counts as correct for numeric formats, so a cleared field is not flagged.
     */
    fun isCorrectData(data: String): Boolean {
        return when (formatValue) {
            FogItemFormat.FORMATS -> isCorrectStringData(data)
            FogItemFormat.FORMATG -> {
                if (data.isEmpty()) true else isCorrectNumericData(true, data)
            }
            FogItemFormat.FORMATD -> {
                if (data.isEmpty()) true else isCorrectNumericData(false, data)
            }
        }
    }

    fun checkInputValue(data: String, ok: Color, error: Color): Color {
        return mapOf(true to ok, false to error)[isCorrectData(data)] ?: ok
    }

    companion object {
        /**
         * FORMATS returns the input as is. FORMATD parses and truncates, so "3.9" gives "3".
         * FORMATG keeps at most six fraction digits with no trailing zeros: "2.50" gives "2.5" and
         * "0.1234567" gives "0.123457". DecimalFormat uses the default locale's separator, which
         * useDotForDecimal passes through commaToDot.
         */
        fun getValue(value: String, formatValue: FogItemFormat, useDotForDecimal: Boolean = false): String {
            var str = value
            when (formatValue) {
                FogItemFormat.FORMATS -> {
                }
                FogItemFormat.FORMATD -> {
                    var intValue = value.toDoubleEx().toInt()
                    str = intValue.toString()
                }
                FogItemFormat.FORMATG -> {
                    val df = DecimalFormat("#0.######")
                    var formatted = df.format(value.toDoubleEx())
                    formatted = if (useDotForDecimal) formatted.commaToDot() else formatted
                    str = formatted
                }
            }
            return str
        }
    }

    /**
     * Non-relay keys always report true. Relay keys report true only when value equals "ВКЛ", with
     * or without one trailing space, ignoring case.
     */
    val onOff: Boolean
        get() {
            if (fogItemKey != FogItemKey.StateRelayBoth &&
                fogItemKey != FogItemKey.StateRelayLeft &&
                fogItemKey != FogItemKey.StateRelayRight
            ) return true else {
                val arrVkl = listOf("ВКЛ", "ВКЛ ")
                return arrVkl.any { it.equals(value, ignoreCase = true) }
            }
        }

}

/**
 * The list order fixes the indices FogItemSaver reads back, so both must change together.
 */
fun FogItem.save(): List<Any> {
    return listOf(
            fogItemKey.serialize(),
            name,
            varname,
            value,
            hint,
            min,
            max,
            formatValue.serialize(),
            readOnly,
            visible,
            position
    )
}

/**
 * Fields other than the key and format are cast by index, and a type mismatch there throws
 * ClassCastException instead of falling back.
 */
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

/**
 * Each item is saved with its varname replaced by its map key, so restore can rebuild the same map
 * through associateBy.
 */
val FogItemSaverMap: Saver<Map<String, FogItem>, Any> = listSaver(
        save = { state  ->
            state
                    .entries
                    .map { it.key to it.value }
                    .map {
                        it.second.copy(varname = it.first).save()
                    }
        },
        restore = { list ->
            list
                    .map {
                        FogItemSaver.restore(it as List<Any>)!!
                    }
                    .associateBy { it.varname }
        }
)

/**
 * Delegates to the companion getValue.
 */
fun String.getValue(formatValue: FogItemFormat, useDotForDecimal: Boolean = false) = FogItem.getValue(this, formatValue, useDotForDecimal)
