/*
 * Holds one key event with its action text, optional parameter and creation time, and maps
 * steering-wheel buttons to labels read from a string-array resource.
 */
package aab.ru.foglamp.receivers

import aab.ru.foglamp.R
import aab.ru.foglamp.models.sysCurrentTime
import aab.ru.foglamp.utils.formatDuration

import android.content.Context

import java.util.LinkedHashMap

/**
 * The lastUpdate default reads sysCurrentTime each time an instance is built without an explicit
 * value.
 */
data class EcarxKeyInfo(
    val action: String = "",
    val actionParam: Any? = null,
    val lastUpdate: Long = sysCurrentTime
) {

    companion object {
        /**
         * Labels are matched to buttons by array index, so the resource must list them in NONE,
         * ISRC, RSRC, STAR order; the LinkedHashMap keeps that order when iterated.
         */
        fun getMapSteeringWheelButtonClick(context: Context): Map<SteeringWheelButtons, String> {
            return listOf(
                SteeringWheelButtons.NONE,
                SteeringWheelButtons.ISRC,
                SteeringWheelButtons.RSRC,
                SteeringWheelButtons.STAR
            ).let { list ->
                val strings = context
                    .resources
                    .getStringArray(R.array.settingscreen_steeringWheelButtonClick)
                val map = LinkedHashMap<SteeringWheelButtons, String>()
                // Buttons without a matching label are left out
                list.forEachIndexed { index, button ->
                    strings.getOrNull(index)?.let { string -> map[button] = string }
                }
                map
            }
        }

        enum class SteeringWheelButtons {
            NONE,
            ISRC, //Источник
            RSRC, //МЕДИА
            STAR
        }

    }

    /**
     * Shows the action followed by lastUpdate, rendered by formatDuration, in parentheses.
     */
    val actionFull: String get() = "$action (${lastUpdate.formatDuration()})"

}
