// Stand-in for the head unit vendor API (com.ecarx.xui.adaptapi.car): Car, the entry point the
// app opens with Car.create(context). Every Car shares the one simulated car in SimulatedCar.
package com.ecarx.xui.adaptapi.car

import android.content.Context
import com.ecarx.xui.adaptapi.car.base.ICarFunction
import com.ecarx.xui.adaptapi.car.sensor.ISensor

class Car private constructor() {

    /** Java getter getICarFunction(). */
    val iCarFunction: ICarFunction get() = SimulatedCar.carFunction

    /** Java getter getSensorManager(). */
    val sensorManager: ISensor get() = SimulatedCar.sensor

    companion object {
        /** Version string of this stand-in. */
        const val VERSION: String = "simulated"

        @JvmStatic
        fun create(context: Context): Car = Car()
    }
}
