package aab.ru.foglamp.receivers

import aab.ru.foglamp.services.FogLampService
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun deliver(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootCompletedStartsTheServiceAndOtherActionsDoNot() {
        // The receiver the manifest registers gets the boot broadcast and starts the service.
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(FogLampService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // Sent to the receiver itself, an action it does not list starts nothing.
        deliver(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, BootReceiver::class.java))
        assertNull(shadowOf(app).nextStartedService)
    }
}
