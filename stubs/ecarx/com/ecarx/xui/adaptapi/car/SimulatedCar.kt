// Not part of the vendor API (com.ecarx.xui.adaptapi): the process-wide simulated car behind the
// Car stand-in, which runs and tests use to set sensor values and events.
package com.ecarx.xui.adaptapi.car

import com.ecarx.xui.adaptapi.car.base.ICarFunction
import com.ecarx.xui.adaptapi.car.sensor.ISensor

/**
 * Shared state of the simulated car. Values set here reach the listeners registered for that
 * sensor id, on the calling thread; events are also kept for ISensor.getSensorEvent.
 */
object SimulatedCar {
    const val SENSOR_CAR_SPEED = 1048832
    const val SENSOR_STEERING_WHEEL_ANGLE = 1052672
    const val SENSOR_GEAR = 2097664
    const val SENSOR_DAY_NIGHT = 2101248
    const val SENSOR_IGNITION = 2097408

    private val lock = Any()
    private val listeners = HashMap<Int, LinkedHashSet<ISensor.ISensorListener>>()
    private val events = HashMap<Int, Int>()
    private val values = HashMap<Int, Float>()

    /** Speed value as the car reports it (sensor 1048832), to onSensorValueChanged. */
    fun setSpeed(value: Float) = setSensorValue(SENSOR_CAR_SPEED, value)

    /** Steering wheel angle as the car reports it (sensor 1052672), to onSensorValueChanged. */
    fun setSteeringAngle(value: Float) = setSensorValue(SENSOR_STEERING_WHEEL_ANGLE, value)

    /** Gear event code (sensor 2097664, e.g. 2097712 PARK), to onSensorEventChanged. */
    fun setGear(event: Int) = setSensorEvent(SENSOR_GEAR, event)

    /** Day/night code (sensor 2101248: 2101249 DAY, 2101250 NIGHT), for getSensorEvent. */
    fun setDayNight(event: Int) = setSensorEvent(SENSOR_DAY_NIGHT, event)

    /** Ignition code (sensor 2097408: 2097409..2097415), for getSensorEvent. */
    fun setIgnition(event: Int) = setSensorEvent(SENSOR_IGNITION, event)

    /** Stores [value] for [sensorId] and calls onSensorValueChanged on its listeners. */
    fun setSensorValue(sensorId: Int, value: Float) {
        val targets = synchronized(lock) {
            values[sensorId] = value
            listeners[sensorId]?.toList().orEmpty()
        }
        targets.forEach { it.onSensorValueChanged(sensorId, value) }
    }

    /**
     * Stores [event] for [sensorId] (getSensorEvent returns it) and calls onSensorEventChanged on
     * its listeners.
     */
    fun setSensorEvent(sensorId: Int, event: Int) {
        val targets = synchronized(lock) {
            events[sensorId] = event
            listeners[sensorId]?.toList().orEmpty()
        }
        targets.forEach { it.onSensorEventChanged(sensorId, event) }
    }

    /** Last value set for [sensorId], or null. */
    fun sensorValue(sensorId: Int): Float? = synchronized(lock) { values[sensorId] }

    /** How many listeners are registered for [sensorId]. */
    fun listenerCount(sensorId: Int): Int = synchronized(lock) { listeners[sensorId]?.size ?: 0 }

    /** Forgets all values, events and listeners (between tests). */
    fun reset() {
        synchronized(lock) {
            listeners.clear()
            events.clear()
            values.clear()
        }
    }

    internal val sensor: ISensor = object : ISensor {
        override fun registerListener(listener: ISensor.ISensorListener, sensorId: Int) {
            synchronized(lock) { listeners.getOrPut(sensorId) { LinkedHashSet() }.add(listener) }
        }

        override fun unregisterListener(listener: ISensor.ISensorListener?) {
            if (listener == null) return
            synchronized(lock) {
                listeners.values.forEach { it.remove(listener) }
                listeners.values.removeAll { it.isEmpty() }
            }
        }

        override fun getSensorEvent(sensorId: Int): Int = synchronized(lock) { events[sensorId] ?: -1 }
    }

    /** The simulated car has no functions to watch, so no watcher is ever registered. */
    internal val carFunction: ICarFunction = object : ICarFunction {
        override fun unregisterFunctionValueWatcher(watcher: ICarFunction.IFunctionValueWatcher?) {}
    }
}
