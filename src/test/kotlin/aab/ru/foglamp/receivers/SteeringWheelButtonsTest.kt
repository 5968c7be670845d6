/*
 * Checks that EcarxKeyInfo.getMapSteeringWheelButtonClick gives the four steering-wheel buttons
 * the four strings of the resource array, matched in the order NONE, ISRC, RSRC, STAR.
 */
package aab.ru.foglamp.receivers

import aab.ru.foglamp.R
import aab.ru.foglamp.receivers.EcarxKeyInfo.Companion.SteeringWheelButtons
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SteeringWheelButtonsTest {
    @Test
    fun buttonsMapToTheirLabelsInOrder() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val labels = context.resources.getStringArray(R.array.settingscreen_steeringWheelButtonClick).toList()
        val map = EcarxKeyInfo.getMapSteeringWheelButtonClick(context)
        // Checking the length first gives a clear failure if the array gains or loses an entry,
        // before the order check.
        assertEquals(4, labels.size)
        assertEquals(
            labels,
            listOf(SteeringWheelButtons.NONE, SteeringWheelButtons.ISRC, SteeringWheelButtons.RSRC, SteeringWheelButtons.STAR).map { map[it] }
        )
    }
}
