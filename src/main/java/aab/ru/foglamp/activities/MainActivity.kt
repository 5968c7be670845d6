/*
 * Entry activity that starts the app's foreground service and then shows the main Compose screen
 * edge to edge.
 */
package aab.ru.foglamp.activities

import aab.ru.foglamp.activities.ui.MainActivityContent
import aab.ru.foglamp.services.startFogLampForegroundService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the application context, which outlives this activity, and starts the service
        // before any UI is set.
        startFogLampForegroundService(context = applicationContext)

        enableEdgeToEdge()

        setContent {
            MainActivityContent(activity = this)
        }
    }
}
