/*
 * Tests CrashHandler by calling uncaughtException directly under Robolectric. The first crash is
 * expected to write a log file under the app's external Documents/Logs directory, show a toast
 * with its path, and start MainActivity. A second crash right after the restart is expected to go
 * to the handler that was the default before init. Each test saves and restores the process
 * default handler, so no test leaves the crash handler installed.
 */
package aab.ru.foglamp.utils

import aab.ru.foglamp.activities.MainActivity
import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashHandlerTest {
    @Test
    fun crashWritesLogShowsToastAndRestartsMainActivity() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // init installs the handler as the thread default.
        val handler = CrashHandler().getInstance()
        try {
            handler.init(app)
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() === handler)
            // Process.killProcess is harmless under Robolectric (ShadowProcess)
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom", RuntimeException("root cause")))
        } finally {
            // Restored in finally so that a failing assertion cannot leave the crash handler
            // installed for later tests.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // The toast and the activity start only appear once the main looper runs their posted
        // work.
        shadowOf(Looper.getMainLooper()).idle()

        val logs = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Logs").listFiles().orEmpty()
        // Exactly one log file, because this crash must write one file.
        assertEquals(1, logs.size)
        val text = logs[0].readText()
        assertTrue(logs[0].name.startsWith("foglamp-") && logs[0].name.endsWith(".log"))
        assertTrue(text.contains("java.lang.IllegalStateException: boom") && text.contains("root cause"))
        // The log holds the stack trace, including frames of this test class.
        assertTrue(text.contains("at aab.ru.foglamp.utils.CrashHandlerTest"))
        assertEquals("Bug Report: ${logs[0].absolutePath}", ShadowToast.getTextOfLatestToast())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
    }

    @Test
    fun aCrashRightAfterTheRestartGoesToTheDefaultHandler() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        var reached: Throwable? = null
        val again = IllegalStateException("crash while starting")
        try {
            // Installed before init, so the handler sees this recorder as the handler it replaces.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> reached = e }
            val handler = CrashHandler().getInstance().apply { init(app) }
            handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            handler.uncaughtException(Thread.currentThread(), again)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // The second crash arrives right after the restart. Instead of restarting again, it has to
        // reach the recorder.
        assertSame(again, reached)
        assertNotNull(shadowOf(app).nextStartedActivity)
        // Exactly one activity start, from the first crash.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
