/*
 * Launches Android system screens and builds pickers for settings, battery optimization, install
 * and file-access permissions, APK installation and document selection, and can restart the app.
 * Functions that launch call startActivity on the given Context or Activity. They handle a failed
 * launch by falling back to the main settings screen, by showing the exception message through
 * showToast, or by letting it propagate. The intent builders only return an Intent for the caller
 * to start. Build.VERSION checks guard the actions that need Android O or R.
 */
package aab.ru.foglamp.utils

import aab.ru.foglamp.R
import aab.ru.foglamp.activities.FileManagerActivity
import aab.ru.foglamp.models.filemanager.FileManagerOptions
import aab.ru.foglamp.services.showToast

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Opens this app's details page via a "package:<name>" Uri; nothing is caught, so a launch failure
 * propagates to the caller.
 */
fun openAppSettings(activity: Activity) =
    activity.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
    )

fun openGPSSettings(activity: Activity) {
   try {
       // Any exception here falls back to the top-level settings screen; that fallback launch is
       // itself unguarded.
       activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
   }
   catch (e: Exception) {
       activity.startActivity(Intent(Settings.ACTION_SETTINGS))
   }
}

fun openWiFiSettings(activity: Activity) {
    try {
        activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }
    catch (e: Exception) {
        activity.startActivity(Intent(Settings.ACTION_SETTINGS))
    }
}

fun openSettingsAndroid(context: Context) {
    try {
        val intent = Intent(Intent.ACTION_VIEW)
        // Targets the settings activity by explicit component; if it cannot be started, the toast
        // shows the exception message, or an empty string when the message is null.
        intent.setClassName("com.android.settings", "com.android.settings.Settings")
        context.startActivity(intent)
    } catch (e: Exception) {
        showToast(context, e.localizedMessage ?: "")
    }
}

fun openSettingsAndroidWiFi(context: Context) {
    try {
        // Up to API 29 the network picker can be opened directly
        var intent: Intent =
            if (Build.VERSION.SDK_INT in 1..29) {
                Intent("android.net.wifi.PICK_WIFI_NETWORK")
            }
            else {
                Intent(Settings.ACTION_WIFI_SETTINGS)
            }
        // NEW_TASK lets this launch work when the context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    } catch (e: Exception) {
        showToast(context, e.localizedMessage ?: "")
    }
}

fun openSettingsEngineering(context: Context) {
    try {
        val intent = Intent(Intent.ACTION_VIEW)
        // Explicit component in a device-specific package; where that package is absent the launch
        // throws and the error is toasted.
        intent.setClassName(
            "com.ecarx.engineeringmodel",
            "com.ecarx.engineeringmodel.EngineeringModelMainActivity"

        )
        context.startActivity(intent)
    } catch (e: Exception) {
        showToast(context, e.localizedMessage ?: "")
    }
}

fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val packageName = context.packageName
    // Reports false when the PowerManager service cannot be obtained.
    return powerManager != null && powerManager.isIgnoringBatteryOptimizations(packageName)
}

fun requestIgnoreBatteryOptimizations(context: Context, forceRun: Boolean = false) {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val packageName = context.packageName
    // The exemption dialog opens when the app is not yet exempt, or whenever forceRun is true;
    // with no PowerManager nothing happens.
    if ((powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName))
        or (powerManager != null && forceRun)
    ) {
        val i = Intent()
        val uri = Uri.parse("package:$packageName")

        i.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        i.data = uri
        context.startActivity(i)
    }
}

fun permissionAPKInstall(context: Context) {
    // The unknown-sources screen exists from API 26; on older versions the function does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.packageName)
                ))
        } catch (e: Exception) {
            showToast(context, e.localizedMessage ?: "")
            return
        }
    } else return
}


fun checkAllowInstall(context: Context): Boolean {
    // Below API 26 this always reports false.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
    }
    else false
}

fun installAPK(context: Context, fileName: Uri?) {
    // A null Uri is ignored silently.
    if (fileName == null) return
    val promptInstall = Intent(Intent.ACTION_VIEW).apply {
        // Grants the installer read access to the APK's content Uri.
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            setDataAndType(fileName, "application/vnd.android.package-archive")
        } catch (e: Exception) {
            showToast(context, resString(R.string.error, context) + " "+e.localizedMessage)
            // This return leaves installAPK itself, because apply is inline, so no launch is
            // attempted.
            return
        }
    }
    try {
        context.startActivity(promptInstall)
    } catch (e: ActivityNotFoundException) {
        // Only a missing installer activity is caught; other launch errors propagate.
        showToast(context, resString(R.string.application_not_found, context))
    }
}

/**
 * Returns an Intent for FileManagerActivity carrying the options string; the caller must start it.
 */
fun openFileManager(context: Context, fileManagerOptions: String = FileManagerOptions.getInstance() )  =
    Intent(context, FileManagerActivity::class.java).also {
        it.putExtra(FileManagerActivity.FILE_MANAGER_OPTIONS, fileManagerOptions)
    }

/**
 * Single-file picker limited to openable documents of the given MIME type.
 */
fun openDocument (mimeType: String = "application/*") :  Intent {
    return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        type = mimeType
    }
}

fun  saveDocument () : Intent {
    return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
}

fun  saveDocumentWithCreate () : Intent {
    return Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/png"
        // The pattern yields a 12-digit timestamp (year, month, day, hour, minute, second), giving
        // e.g. "Screen" plus 12 digits plus ".png"; Locale.US keeps the digits ASCII.
        var fileName = SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Date())
        fileName = "Screen$fileName.png"
        putExtra(Intent.EXTRA_TITLE, fileName)
    }
}

fun permissionFileAccess(context: Context) {
    // The all-files-access screen exists from API 30.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                    )
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .setData(Uri.parse("package:" + context.packageName))
                )
            } catch (e: Exception) {
                // Retries without the package Uri, which opens the generic access list instead of
                // this app's page.
                try {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                        )
                    )
                } catch (e: Exception) {
                    showToast(context, e.localizedMessage ?: "")
                    return
                }
            }
    }
}


fun restartApp (context: Context) {
    try {
        val launchIntent: Intent? =
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The !! operators throw when there is no launch intent or component; the catch below
        // toasts that error.
        val componentName = launchIntent!!.component!!
        // Builds an intent that clears the task and restarts at the launcher activity.
        val activityIntent = Intent.makeRestartActivityTask(componentName)
        context.startActivity(activityIntent)
        // Ends the process after the restart is requested, so the activity comes up in a new
        // process.
        Runtime.getRuntime().exit(0)
    } catch (e: Exception) {
        showToast(context, e.localizedMessage ?: "")
    }

}
