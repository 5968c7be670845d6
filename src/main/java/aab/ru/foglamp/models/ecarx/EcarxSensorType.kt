/*
 * Wraps raw sensor readings, each held as a nullable Int or Float, in one data subtype per sensor,
 * and each subtype carries a constant key. Each subtype's extra properties turn the stored reading
 * into an enum, a number or text on every read, and nothing is cached. For the enum lookups, a
 * null reading or an unlisted code yields EMPTY, so callers always get a non-null enum.
 */
package aab.ru.foglamp.models.ecarx

import aab.ru.foglamp.utils.getClassName
import java.util.Locale
import kotlin.math.PI

sealed class EcarxSensorType {
    val id = this.getClassName()
    /**
     * Each subtype sets key from its companion KEY, so the number can also be read without an
     * instance.
     */
    abstract val key: Int

    data class Gear(private val data: Int? = null) : EcarxSensorType() {
        companion object {
            const val KEY = 2097664
        }

        override val key = KEY
        /**
         * The table is rebuilt on each read, and a null reading misses it. A null reading or any
         * code not listed falls through to EMPTY, while -1 gives UNKNOWN.
         */
        val value: GearValue
            get() = mapOf(
                2097712 to GearValue.PARK,
                2097728 to GearValue.REVERSE,
                2097680 to GearValue.NEUTRAL,
                2097696 to GearValue.DRIVE,
                2097665 to GearValue.FIRST,
                2097666 to GearValue.SECOND,
                2097667 to GearValue.THIRD,
                2097668 to GearValue.FOURTH,
                2097669 to GearValue.FIFTH,
                2097670 to GearValue.SIXTH,
                2097671 to GearValue.SEVENTH,
                2097672 to GearValue.EIGHTH,
                2097673 to GearValue.NINTH,
                2097674 to GearValue.TENTH,
                -1 to GearValue.UNKNOWN
            )[data]
                ?: GearValue.EMPTY
    }

    data class CarSpeed(private val data: Float? = null) : EcarxSensorType() {
        companion object {
            const val KEY = 1048832
        }

        /**
         * Scales the reading by 3.72 and truncates toward zero, so 10.0 gives 37.2 and then 37. A
         * null reading stays null.
         */
        val carSpeedInt: Int?
            get() = data?.let { (it * 3.72).toInt() }
        /**
         * Joins the truncated value, the scaled value to one decimal in the default locale, and
         * the raw reading, so 10.0 gives "37 (37.2)[10.0]". A null reading gives the text "null".
         */
        val carSpeed: String
            get() = if (data != null) {
                "$carSpeedInt (${String.format(Locale.getDefault(), "%.1f", data * 3.72)})[$data]"
            } else data.toString()
        override val key = KEY
    }

    data class IgnitionState(private val data: Int? = null) : EcarxSensorType() {
        companion object {
            const val KEY = 2097408
        }

        override val key = KEY
        /**
         * Null and unlisted codes map to EMPTY, and unlike Gear and DayNight this table has no -1
         * entry.
         */
        val value: IgnitionStateValue
            get() = mapOf(
                2097409 to IgnitionStateValue.UNDEFINED,
                2097411 to IgnitionStateValue.OFF,
                2097410 to IgnitionStateValue.LOCK,
                2097412 to IgnitionStateValue.ACC,
                2097413 to IgnitionStateValue.ON,
                2097414 to IgnitionStateValue.START,
                2097415 to IgnitionStateValue.DRIVING
            )[data]
                ?: IgnitionStateValue.EMPTY
    }

    data class DayNight(private val data: Int? = null) : EcarxSensorType() {
        companion object {
            const val KEY = 2101248
        }

        override val key = KEY
        /**
         * Only the three listed codes match, and anything else, including null, gives EMPTY.
         */
        val value: DayNightValue
            get() = mapOf(
                2101249 to DayNightValue.DAY,
                2101250 to DayNightValue.NIGHT,
                -1 to DayNightValue.UNKNOWN,
            )[data]
                ?: DayNightValue.EMPTY
    }

    data class SteeringWheelAngle(private val data: Float? = null) : EcarxSensorType() {
        companion object {
            const val KEY = 1052672
        }

        override val key = KEY
        /**
         * The side comes from the sign of the whole-degree angle. Readings under one degree
         * therefore truncate to 0 and, like null, give EMPTY.
         */
        val value: SteeringWheelAngleValue
            get() {
                val intValue = degreeWheelAngle ?: 0
                return if (intValue != 0) {
                    if (intValue < 0) {
                        SteeringWheelAngleValue.LEFT
                    } else {
                        SteeringWheelAngleValue.RIGHT
                    }
                } else {
                    SteeringWheelAngleValue.EMPTY
                }
            }

        /**
         * A null reading prints as "null°".
         */
        val wheelAngle: String
            get() {
                return "$degreeWheelAngle°"
            }

        /**
         * Converts radians to degrees and truncates toward zero. For example, 1.0 becomes -1.0 and
         * then -57, while 63.0 becomes 1.0 and then 57.
         */
        val degreeWheelAngle: Int?
            get() {
                return data?.let {
                    // Raw values from 32 upwards are mirrored around 64; lower ones are negated
                    var radians = it
                    if (it >= 32) {
                        radians = 64 - it
                    } else {
                        radians = -it
                    }

                    ((radians * 180) / PI).toInt()
                }
            }
    }
}
