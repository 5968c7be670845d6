/*
 * Starts the fog-lamp foreground service when the system reports a boot or quick-boot broadcast,
 * after showing a toast that the server is starting.
 */
package aab.ru.foglamp.receivers

import aab.ru.foglamp.R
import aab.ru.foglamp.services.showToast
import aab.ru.foglamp.services.startFogLampForegroundService
import aab.ru.foglamp.utils.resString

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // The toast appears for every broadcast that arrives with a context, including actions
        // outside the boot list.
        context?.run { showToast(this, resString(R.string.toast_server_starting, this)) }

        // Vendor quick-boot actions are listed alongside the standard boot actions.
        val bootActions = listOf(
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.REBOOT",
            "android.intent.action.LOCKED_BOOT_COMPLETED",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.QUICKBOOT_POWERON"
        )

        // A null intent gives a null action, which is not in the list, so the service is not
        // started.
        if (
            bootActions.contains(intent?.action)
            &&
            context != null
        )
            startFogLampForegroundService(context)
    }
}
