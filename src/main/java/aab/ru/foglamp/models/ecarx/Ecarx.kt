/*
 * Holds car sensor readings as an error status, one latest event and a map from sensor key to the
 * newest event of that type. Each derived property looks up its sensor's KEY in mapEcarxEvent,
 * casts the entry to the matching subtype and falls back to a neutral default (0, an empty string
 * or EMPTY) when the key is absent or holds another subtype, so reading a property never throws.
 */
package aab.ru.foglamp.models.ecarx

data class Ecarx(
    val ecarxTypeError: EcarxTypeError = EcarxTypeError.OK(""),
    val ecarxEvent: EcarxSensorType? = null,
    val mapEcarxEvent: Map<Int, EcarxSensorType> = mapOf()
) {
    val carSpeed: Float
        get() {
            val speed = mapEcarxEvent[EcarxSensorType.CarSpeed.KEY]
            // carSpeedInt is widened to Float, so a missing or mismatched entry gives 0f.
            return (speed as? EcarxSensorType.CarSpeed)?.carSpeedInt?.toFloat() ?: 0f
        }
    val carDriving: Boolean
        get() {
            val state = mapEcarxEvent[EcarxSensorType.IgnitionState.KEY]
            // Only the DRIVING ignition value counts; any other value, a missing key or another
            // subtype yields false.
            return when (state) {
                is EcarxSensorType.IgnitionState if state.value == IgnitionStateValue.DRIVING -> true
                else -> false
            }
        }
    val carDrivingState: IgnitionStateValue
        get() {
            val state = mapEcarxEvent[EcarxSensorType.IgnitionState.KEY]
            return (state as? EcarxSensorType.IgnitionState)?.value ?: IgnitionStateValue.EMPTY
        }
    
    val carMode: DayNightValue
        get() {
            val night = mapEcarxEvent[EcarxSensorType.DayNight.KEY]
            return (night as? EcarxSensorType.DayNight)?.value ?: DayNightValue.EMPTY
        }
    val carGear: GearValue
        get() {
            val gear = mapEcarxEvent[EcarxSensorType.Gear.KEY]
            return (gear as? EcarxSensorType.Gear)?.value ?: GearValue.EMPTY
        }
    val carAngleDegree: Int
        get() {
            val angle = mapEcarxEvent[EcarxSensorType.SteeringWheelAngle.KEY]
            return (angle as? EcarxSensorType.SteeringWheelAngle)?.degreeWheelAngle ?: 0
        }
    val carAngleDegreeValue: String
        get() {
            val angle = mapEcarxEvent[EcarxSensorType.SteeringWheelAngle.KEY]
            // An absent steering angle reading gives an empty string rather than null.
            return (angle as? EcarxSensorType.SteeringWheelAngle)?.wheelAngle ?: ""
        }
    val carAngleValue: SteeringWheelAngleValue
        get() {
            val angle = mapEcarxEvent[EcarxSensorType.SteeringWheelAngle.KEY]
            return (angle as? EcarxSensorType.SteeringWheelAngle)?.value ?: SteeringWheelAngleValue.EMPTY
        }
}
