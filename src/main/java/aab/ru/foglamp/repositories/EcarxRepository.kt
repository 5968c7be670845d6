/*
 * Bridges the Ecarx car adapter API to coroutine flows. ecarxListener opens a callback flow that
 * gets the car function and sensor managers, registers listeners that push events into that flow,
 * emits a status message, then polls two sensors until the collector stops. sendStateEcarx merges
 * the event of a given Ecarx into an accumulated map keyed by event key and publishes the result
 * through stateEcarx. The manager and listener fields are shared by setup, polling and the
 * awaitClose teardown, so they must be assigned before registration runs.
 */
package aab.ru.foglamp.repositories

import aab.ru.foglamp.R
import aab.ru.foglamp.models.ecarx.Ecarx
import aab.ru.foglamp.models.ecarx.EcarxFunctionValueWatcher
import aab.ru.foglamp.models.ecarx.EcarxSensorListener
import aab.ru.foglamp.models.ecarx.EcarxSensorType
import aab.ru.foglamp.models.ecarx.EcarxTypeError
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.resString
import android.content.Context
import com.ecarx.xui.adaptapi.car.Car
import com.ecarx.xui.adaptapi.car.base.ICarFunction
import com.ecarx.xui.adaptapi.car.sensor.ISensor
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.isActive

@Singleton
class EcarxRepository @Inject constructor(
    @ApplicationContext val applicationContext: Context,
) {

    /**
     * Assigned inside ecarxListener and read by polling, registration and teardown; stays null
     * until the flow is first collected.
     */
    private var iCarFunction: ICarFunction? = null
    private var iCarSensor: ISensor? = null

    /**
     * Built per flow around its producer scope so callbacks send into that flow; awaitClose
     * unregisters these same instances.
     */
    private var iSensorListener: ISensor.ISensorListener? = null
    private var iFunctionValueWatcher: ICarFunction.IFunctionValueWatcher? = null

    private val _stateEcarx = MutableStateFlow(Ecarx())
    val stateEcarx: StateFlow<Ecarx> = _stateEcarx.asStateFlow()

    /**
     * Merges instead of replacing: a stored map {A} plus an incoming event keyed B gives {A, B},
     * and a later event keyed A overwrites the old A entry. An Ecarx with no event keeps the
     * previous map, while its other fields still replace the state.
     */
    fun sendStateEcarx(ecarx: Ecarx) {
        logE(this, "!!!$ecarx")
        val value = _stateEcarx.value
        val ecarxEvent = ecarx.ecarxEvent
        val mapEcarxEvent = buildMap {
            putAll(value.mapEcarxEvent.toMap())
            if (ecarxEvent != null) put(ecarxEvent.key, ecarxEvent)
        }
        _stateEcarx.update {
            ecarx.copy(mapEcarxEvent = mapEcarxEvent.toMap())
        }
    }

    /**
     * Each collection creates a new Car handle and new listeners and overwrites the shared fields.
     */
    fun ecarxListener(context: Context): Flow<Ecarx> = callbackFlow {
        logE(this, "ecarxListener start")

        try {
            iCarFunction = Car.create(context).iCarFunction
            iCarSensor = Car.create(context).sensorManager
            iSensorListener = EcarxSensorListener(this)
            iFunctionValueWatcher = EcarxFunctionValueWatcher(this)

            registerSensorListener()
            registerFunctionValueWatcher()

            val messageOk = resString(R.string.ecarx_start_ok, context)
                .format(Car.VERSION)
            trySend(
                Ecarx(
                    ecarxTypeError = EcarxTypeError.OK(messageOk)
                )
            )

            // Polls until the producer scope is cancelled; each pass waits 150 ms inside
            // readSensorValues.
            while (isActive) {
                readSensorValues(this)
            }
        } catch (error: Throwable) {
            // A failure anywhere in setup or polling is sent as an Error status with the localized
            // message, or an empty string when there is none.
            val messageError = resString(R.string.ecarx_error, context)
                .format(error.localizedMessage ?: "")
            trySend(
                Ecarx(
                    ecarxTypeError = EcarxTypeError.Error(messageError)
                )
            )
        }

        // Holds the channel open until the collector stops, then detaches both listeners; the ?.
        // calls skip managers that were never created.
        awaitClose {
            iCarSensor?.unregisterListener(iSensorListener)
            iCarFunction?.unregisterFunctionValueWatcher(iFunctionValueWatcher)
            logE(this, "ecarxListener stop")
        }
    }

    /**
     * Each pass reads DayNight and IgnitionState and emits every reading as its own Ecarx. Read
     * exceptions are ignored, so a failed read still reaches the delay.
     */
    private suspend fun readSensorValues(producerScope: ProducerScope<Ecarx>){
        val listEcarxSensorType = listOf(
            EcarxSensorType.DayNight(),
            EcarxSensorType.IgnitionState(),
        )
        try {
            for (sensor in listEcarxSensorType) {
                val value = iCarSensor?.getSensorEvent(sensor.key)
                val event = when (sensor) {
                    is EcarxSensorType.DayNight -> sensor.copy(data = value)
                    is EcarxSensorType.IgnitionState -> sensor.copy(data = value)
                    else -> return
                }
                producerScope.trySend(Ecarx(ecarxEvent = event))
            }
        } catch (e: Exception) {}
        delay(150)
    }

    /**
     * Registers the listener for five sensor keys, and registers nothing if the manager or the
     * listener is null. DayNight and IgnitionState are both polled and listened to.
     */
    private fun registerSensorListener() {
        val iSensor = iCarSensor ?: return
        val iSensorListener = iSensorListener ?: return
        val listEcarxSensorType: List<Int> = listOf(
            EcarxSensorType.SteeringWheelAngle.KEY,
            EcarxSensorType.CarSpeed.KEY,
            EcarxSensorType.Gear.KEY,
            EcarxSensorType.DayNight.KEY,
            EcarxSensorType.IgnitionState.KEY
        )
        listEcarxSensorType
            .forEach { iSensor.registerListener(iSensorListener, it) }
    }

    private fun registerFunctionValueWatcher() {
    }


}
