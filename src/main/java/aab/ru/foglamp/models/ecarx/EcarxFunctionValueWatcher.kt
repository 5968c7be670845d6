/*
 * Implements every car function watcher callback with an empty body, so each function value,
 * status or support change is ignored and nothing reaches producerScope. Each callback returns at
 * once without reading its arguments.
 */
package aab.ru.foglamp.models.ecarx

import com.ecarx.xui.adaptapi.FunctionStatus
import com.ecarx.xui.adaptapi.car.base.ICarFunction

import kotlinx.coroutines.channels.ProducerScope

class EcarxFunctionValueWatcher(private val producerScope: ProducerScope<Ecarx>): ICarFunction.IFunctionValueWatcher {
    override fun onCustomizeFunctionValueChanged(p0: Int, p1: Int, p2: Float) {
        
    }

    override fun onFunctionChanged(p0: Int) {
        
    }

    override fun onFunctionValueChanged(p0: Int, p1: Int, p2: Int) {
        
    }

    override fun onSupportedFunctionStatusChanged(p0: Int, p1: Int, p2: FunctionStatus) {
        
    }

    override fun onSupportedFunctionValueChanged(p0: Int, p1: IntArray) {
        
    }
}
