/*
 * Turns car sensor callbacks into Ecarx snapshots sent into a coroutine producer: integer events
 * carry the gear, and float values carry speed or steering angle. Each snapshot fills only
 * ecarxEvent and leaves the key map empty.
 */
package aab.ru.foglamp.models.ecarx

import com.ecarx.xui.adaptapi.FunctionStatus
import com.ecarx.xui.adaptapi.car.sensor.ISensor

import kotlinx.coroutines.channels.ProducerScope

class EcarxSensorListener(private val producerScope: ProducerScope<Ecarx>): ISensor.ISensorListener {
    override fun onSensorEventChanged(param: Int, event: Int) {
        when (param) {
            EcarxSensorType.Gear.KEY -> {
                // trySend never suspends; if the channel cannot take the value, the snapshot is
                // dropped and the result is ignored.
                producerScope.trySend(Ecarx(ecarxEvent = EcarxSensorType.Gear(event)))
            }
        }
    }

    override fun onSensorSupportChanged(p0: Int, p1: FunctionStatus?) {
        
    }

    override fun onSensorValueChanged(param: Int, value: Float) {
        when (param) {
            EcarxSensorType.CarSpeed.KEY -> {
                producerScope.trySend(Ecarx(ecarxEvent = EcarxSensorType.CarSpeed(value)))
            }
            EcarxSensorType.SteeringWheelAngle.KEY -> {
                producerScope.trySend(Ecarx(ecarxEvent = EcarxSensorType.SteeringWheelAngle(value)))
            }
        }
    }
}
