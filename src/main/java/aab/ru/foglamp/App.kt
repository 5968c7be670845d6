/*
 * Application class that Hilt sets up and that installs a crash handler at startup. It also
 * implements the activity lifecycle callbacks: all are no-ops except activity destruction, which
 * logs and ends the process.
 */
package aab.ru.foglamp

import aab.ru.foglamp.utils.CrashHandler
import aab.ru.foglamp.utils.logE
import android.app.Activity
import android.app.Application
import android.os.Bundle
import dagger.hilt.android.HiltAndroidApp
import kotlin.system.exitProcess

@HiltAndroidApp(Application::class)
class App : Hilt_App(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate so Hilt's setup finishes first, then hands the application
        // itself to the crash handler.
        CrashHandler().getInstance().init(this@App)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        logE(this, "App : Application onActivityDestroyed")
        // Stops the whole process with status 0, taking down anything else still running in it.
        exitProcess(status = 0)
    }
}
