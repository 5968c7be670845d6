// Stand-in for the head unit vendor API (com.ecarx.xui.adaptapi.car.sensor): ISensor and its
// listener, written from EcarxRepository and EcarxSensorListener.
package com.ecarx.xui.adaptapi.car.sensor

import com.ecarx.xui.adaptapi.FunctionStatus

/** The car's sensor manager. */
interface ISensor {
    /** Registers [listener] for [sensorId]; one listener may be registered for several ids. */
    fun registerListener(listener: ISensorListener, sensorId: Int)

    /** Removes [listener] from every sensor id it was registered for; null does nothing. */
    fun unregisterListener(listener: ISensorListener?)

    /** Last event code of [sensorId], or -1 when none is known. */
    fun getSensorEvent(sensorId: Int): Int

    interface ISensorListener {
        /** An event-type sensor (e.g. gear) reported a new event code. */
        fun onSensorEventChanged(sensorId: Int, event: Int)

        /** Support of [sensorId] changed. */
        fun onSensorSupportChanged(sensorId: Int, status: FunctionStatus?)

        /** A value-type sensor (e.g. speed, steering angle) reported a new value. */
        fun onSensorValueChanged(sensorId: Int, value: Float)
    }
}
