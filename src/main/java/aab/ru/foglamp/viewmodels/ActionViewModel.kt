/*
 * Holds screen state for an Android screen: a counter, a live location-availability signal and the
 * stored user preferences. The counter in state is raised every 100 ms by a loop in
 * viewModelScope, so it stops when the view model is cleared. flowGPS is cold, and each collector
 * gets its own broadcast receiver on the Application context from BaseViewModel. userPreferences
 * is read straight through from the repository on every access.
 */
package aab.ru.foglamp.viewmodels

import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.repositories.UserPreferencesRepository
import aab.ru.foglamp.utils.logE
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

@HiltViewModel
class ActionViewModel @Inject constructor (
    application: Application,
    private val userPreferencesRepository: UserPreferencesRepository,
) : BaseViewModel(application) {
    /**
     * Internal so code in the same module can write it; starts at 0.
     */
    internal val _state = MutableStateFlow(0)
    val state = _state.asStateFlow()
    val flowGPS : Flow<Boolean>

    val userPreferences: Flow<UserPreferences>
        get() = userPreferencesRepository.userPreferencesFlow

    private fun getLocationManager(context: Context?) : LocationManager? = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * True when either provider is enabled, and a missing LocationManager counts as disabled; for
     * example, GPS off and network on gives [false, true], which reduces to true.
     */
    internal fun checkLocationProvidersAvailable(context: Context) : Boolean = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).map { getLocationManager(context)?.isProviderEnabled(it) ?: false }.reduce { acc, b -> acc || b}

    override fun onCleared() {
        logE(this, "onCleared ActionViewModel")
        super.onCleared()
    }

    init {
        logE(this, "Init ActionViewModel")
        viewModelScope.launch { //основной скоуп для функций из этого вью-модела
            launch {
                var i = 0
                while (isActive) {
                    // The first emit, of 0, equals the initial value, so collectors see no change
                    // until 1 arrives at about 200 ms.
                    delay(100)
                    _state.emit(i)
                    i++
                }
            }
            launch {
            }
        }
        // The first check and the receiver registration run on Dispatchers.IO because of flowOn.
        flowGPS = callbackFlow {
            // Sends the current availability at once, so collectors need not wait for a provider
            // change.
            trySend(checkLocationProvidersAvailable(context))
            val locationReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Re-checks both providers rather than reading the intent.
                    trySend(checkLocationProvidersAvailable(context))
                }
            }
            ContextCompat.registerReceiver(context, locationReceiver,
                IntentFilter().apply { addAction(LocationManager.PROVIDERS_CHANGED_ACTION) },
                ContextCompat.RECEIVER_EXPORTED
            )
            // Keeps the flow open until the collector cancels, then unregisters so the receiver
            // does not outlive it.
            awaitClose {
                logE(this, "flowGPS awaitClose")
                context.unregisterReceiver(locationReceiver)
            }
        }.flowOn(Dispatchers.IO)
    }
}
