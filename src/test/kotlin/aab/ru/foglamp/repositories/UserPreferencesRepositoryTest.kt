/*
 * Exercises UserPreferencesRepository against a real DataStore file in Robolectric's files folder.
 * One test writes several preference types and reads them back from the flow; the other plants a
 * broken file and expects defaults. Each write is awaited in turn inside a timeout, so a stuck
 * write fails the test instead of hanging it.
 */
package aab.ru.foglamp.repositories

import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.UserPreferencesType
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserPreferencesRepositoryTest {
    @Test
    fun writtenPreferencesComeBackInTheFlow() = runBlocking {
        val repo = UserPreferencesRepository(ApplicationProvider.getApplicationContext<Application>())
        // Taken before the writes, so the time stamped by LastTimeRefresh must fall between this
        // and the moment of the check.
        val before = System.currentTimeMillis()
        withTimeout(10_000) {
            repo.setPreferences(UserPreferencesType.WiFi("FogLamp", "secret123", updateLastTimeUpdate = false))
            repo.setPreferences(UserPreferencesType.ManualMode(true))
            // Each index is a separate write, yet the list must come back whole, so every slot is
            // stored without overwriting the others.
            listOf(15, 25, 35).forEachIndexed { i, v -> repo.setPreferences(UserPreferencesType.SpeedLessThan(i, v)) }
            listOf(80, 50, 20).forEachIndexed { i, v -> repo.setPreferences(UserPreferencesType.AngleMoreThan(i, v)) }
            repo.setPreferences(UserPreferencesType.LastTimeRefresh)
        }
        val prefs = withTimeout(10_000) { repo.userPreferencesFlow.first() }
        assertTrue(prefs.isInitWIFI)
        assertEquals("FogLamp" to "secret123", prefs.wifiSSID to prefs.wifiPassword)
        assertTrue(prefs.manualMode)
        assertEquals(listOf(15, 25, 35), prefs.speedLessThan)
        assertEquals(listOf(80, 50, 20), prefs.angleMoreThan)
        assertTrue(prefs.lastTimeRefresh in before..System.currentTimeMillis())
    }

    @Test
    fun aCorruptPreferencesFileGivesTheDefaults() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        File(app.filesDir, "datastore/option_data.preferences_pb").apply { parentFile!!.mkdirs() }
            .writeBytes(byteArrayOf(10, 127)) // a field cut short
        val prefs = withTimeout(10_000) { UserPreferencesRepository(app).userPreferencesFlow.first() }
        // appTheme is copied from the result and so not compared; every other field must equal the
        // model's defaults.
        assertEquals(UserPreferences().copy(appTheme = prefs.appTheme), prefs)
    }
}
