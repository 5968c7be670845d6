/*
 * Starts, stops and restarts FogLampService as a foreground service, and builds and posts its
 * notification. On API 26 and up, the channel id passed to buildNotification must already exist
 * through createChannel before the notification is posted. updateNotification posts under
 * ID_NOTIFY by default, so each call replaces the earlier notification with that id.
 * getTypeForegroundService supplies the type flag for API levels that accept one.
 */
package aab.ru.foglamp.services

import aab.ru.foglamp.R
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

const val CHANNEL_ID_GENERAL = "aab_channel_general"
const val ID_NOTIFY = 1

fun showToast(context: Context, text: String, duration: Int = Toast.LENGTH_LONG) =
    Toast.makeText(context, text, duration).show()

/**
 * Copies only the extras of intentData into a fresh explicit intent, so its action and data are
 * dropped; with null the service starts with no extras.
 */
fun startFogLampForegroundService(context: Context, intentData: Intent? = null) {
    val intent = Intent(context, FogLampService::class.java).apply {
        intentData?.let {
            putExtras(it)
        }
    }

    // On API 26 and up this goes through startForegroundService, so the service has to call
    // startForeground soon after it starts or the system stops it.
    ContextCompat.startForegroundService(context, intent)
}

/**
 * Gives the connected-device type on API 30 and up, and 0 (no type) below that.
 */
fun getTypeForegroundService(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
    } else {
        0
    }


fun createChannel(context: Context, channelId: String = CHANNEL_ID_GENERAL, channelName: String = "") {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // An empty channelName, the default, falls back to the localized string resource.
        val channelNameLocal = if (channelName.isEmpty()) context.getString(R.string.notification_settings_general) else channelName
        val notificationChannel = NotificationChannel (
            channelId, channelNameLocal, NotificationManager.IMPORTANCE_HIGH
        )

        notificationChannel.enableLights(true)
        // If the manager cannot be obtained, the channel is silently not created.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Calling this again with the same channelId does not add a second channel.
        notificationManager?.createNotificationChannel(notificationChannel)
    }
}

fun buildNotification(
    context: Context,
    channelId: String = CHANNEL_ID_GENERAL,
    title: String = "",
    text: String = "",
    intent: PendingIntent,
): Notification {
    // On API 28 only, the title is also shown as a short toast.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
        showToast(context = context, title, Toast.LENGTH_SHORT)
    }

    // Ongoing and not auto-cancelled, so the user cannot swipe it away while the service runs;
    // IMMEDIATE skips the display delay for foreground-service notifications on API 31 and up.
    return NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setAutoCancel(false)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(intent)
        .build()
}

@SuppressLint("MissingPermission")
fun updateNotification(
    context: Context,
    id: Int = ID_NOTIFY,
    notification: Notification,
) {
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    // Reusing an id replaces the notification already shown under it.
    notificationManager?.notify(id, notification)
}

fun manualStopService(context: Context) {
    context.stopService(Intent(context, FogLampService::class.java))
}

/**
 * The restart passes no intent data, so extras from the earlier start are not carried over.
 */
fun manualRestartService(context: Context) {
    manualStopService(context)
    startFogLampForegroundService(context)
}
