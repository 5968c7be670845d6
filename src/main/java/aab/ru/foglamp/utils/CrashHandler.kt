package aab.ru.foglamp.utils

import aab.ru.foglamp.activities.MainActivity
import aab.ru.foglamp.services.showToast

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Process

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.io.Writer
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Uncaught exception recording class
 */
class CrashHandler : Thread.UncaughtExceptionHandler {

    // Used to store device information
    private val infos = mutableMapOf<String, String>()

    private var mContext: Context? = null
    private var mDefaultHandler: Thread.UncaughtExceptionHandler? = null

    // Used to format the date as part of the log file name
    private val formatter: DateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault())

    // Single instance
    @Volatile
    private var instance: CrashHandler? = null

    /**
     * Creates the instance once under the class lock; later calls on this object return that same
     * instance.
     */
    fun getInstance(): CrashHandler {
        synchronized(CrashHandler::class.java) {
            if (instance == null) {
                instance = CrashHandler()
            }
        }
        return instance!!
    }

    fun init(context: Context) {
        mContext = context
        // Captures the previous default before installing this handler, so forwarding reaches the
        // earlier handler and not this one.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        logE(this, "thread = ${throwable.localizedMessage} \n ex=${throwable.toString()}")

        // handleException returns false only for a null throwable. A real crash takes the else
        // branch (restart MainActivity, then kill the process) unless the last one came under 10 s
        // before: then the restart itself crashed, and the default handler ends the loop.
        val crashes = mContext!!.getSharedPreferences("crash_handler", Context.MODE_PRIVATE)
        val lastCrash = crashes.getLong("last_crash", 0L)
        val now = System.currentTimeMillis()
        crashes.edit().putLong("last_crash", now).commit()
        if ((!handleException(throwable) || now - lastCrash < 10_000) && mDefaultHandler != null) {
            // If the exception was not handled here or the restart crashed, call the system default
            // exception handler
            mDefaultHandler!!.uncaughtException(thread, throwable)
        } else {
            val intent = Intent(mContext, MainActivity::class.java)
            // NEW_TASK is required because mContext is a plain Context, not necessarily an
            // Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            mContext!!.startActivity(intent)
            // Kills the process right after queueing the restart, so the crashed state never keeps
            // running.
            Process.killProcess(Process.myPid())
        }
    }

    /**
     * Automatically collect device parameter information
     * Save device information and exception information
     */
    private fun handleException(ex: Throwable?): Boolean {
        if (ex == null) {
            return false
        }
        // Collect device parameter information
        collectDeviceInfo()
        var data = ""
        val path = saveCrashInfoToFile(ex) { data = it }
        showToast(mContext!!, "Bug Report: $path")
        return true
    }

    /**
     * Save error information to file
     * @return path of the log file, or null if it could not be written
     */
    private fun saveCrashInfoToFile(throwable: Throwable, dataResult: (String) -> Unit): String? {
        val buffer = StringBuffer()
        for ((key, value) in infos) {
            buffer.append("$key = $value" + "\n")
        }

        buffer.append("${throwable.message}\n")

        val writer: Writer = StringWriter()
        val printWriter = PrintWriter(writer)
        with(throwable) {
            printStackTrace(printWriter)
            var cause = cause
            while (cause != null) {
                cause.printStackTrace(printWriter)
                cause = cause.cause
            }
        }
        printWriter.close()
        buffer.append("StackTrace = $writer")
        logE(this, "$buffer")
        dataResult("$buffer")
        try {
            val timestamp = System.currentTimeMillis()
            val time = formatter.format(System.currentTimeMillis())
            val fileName = "foglamp-$time-$timestamp.log"
            // Throws NullPointerException when the context is unset or external storage is
            // unavailable; the catch below then makes the method return null.
            val component = mContext?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
            val path = File(component, "Logs")
            if (!path.exists()) {
                path.mkdir()
            }
            val logFile = File(path.absoluteFile, fileName)
            // A log with the same name is replaced rather than appended to.
            if (logFile.exists()) {
                logFile.delete()
            }
            logFile.outputStream().use {
                it.writer().use { w ->
                    w.write("$buffer")
                }
            }
            return logFile.absolutePath
        } catch (err: Exception) {
            logE(this, "Error file write log = ${err.localizedMessage}")
        }
        return null
    }

    /**
     * Collect device parameter information
     */
    private fun collectDeviceInfo() {
        infos["versionApp"] = "v1.0.1-build-260327201000"
        val fields = Build::class.java.declaredFields
        for (field in fields) {
            try {
                val wasAccessible = field.isAccessible
                field.setAccessible(true)
                // get(null) reads static fields only; any field that fails is logged and skipped,
                // and the loop continues.
                infos[field.name] = field.get(null)?.toString() ?: ""
                field.setAccessible(wasAccessible)
            } catch (e: Exception) {
                logE(this, e.localizedMessage ?: "")
            }
        }
    }
}
