// Stand-in for the head unit vendor API (com.ecarx.xui.adaptapi.car.base): ICarFunction and its
// value watcher, written from EcarxRepository and EcarxFunctionValueWatcher.
package com.ecarx.xui.adaptapi.car.base

import com.ecarx.xui.adaptapi.FunctionStatus

/** The car's function (settings/actuators) manager. */
interface ICarFunction {
    /** Stops [watcher] from receiving function changes; null or unknown watchers do nothing. */
    fun unregisterFunctionValueWatcher(watcher: IFunctionValueWatcher?)

    interface IFunctionValueWatcher {
        fun onCustomizeFunctionValueChanged(function: Int, zone: Int, value: Float)

        fun onFunctionChanged(function: Int)

        fun onFunctionValueChanged(function: Int, zone: Int, value: Int)

        fun onSupportedFunctionStatusChanged(function: Int, zone: Int, status: FunctionStatus)

        fun onSupportedFunctionValueChanged(function: Int, values: IntArray)
    }
}
