package aab.ru.foglamp.models

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UserPreferencesTest {
    @Test
    fun speedPicksTheBandWhoseAngleThresholdApplies() {
        val p = UserPreferences() // speed < 20/30/40 -> angle > 90/60/30
        // band by speed, strict comparison with that band's angle
        assertTrue(p.checkSpeedAngle(10f, 91, p.speedLessThan, p.angleMoreThan))
        assertFalse(p.checkSpeedAngle(10f, 90, p.speedLessThan, p.angleMoreThan))
        assertTrue(p.checkSpeedAngle(25f, 61, p.speedLessThan, p.angleMoreThan))
        assertFalse(p.checkSpeedAngle(25f, 60, p.speedLessThan, p.angleMoreThan))
        assertTrue(p.checkSpeedAngle(39.9f, 31, p.speedLessThan, p.angleMoreThan))
        // at or above the last threshold, or below 0: no band
        assertFalse(p.checkSpeedAngle(40f, 180, p.speedLessThan, p.angleMoreThan))
        assertFalse(p.checkSpeedAngle(-1f, 180, p.speedLessThan, p.angleMoreThan))
        // the caller's lists apply when their sizes match, otherwise the stored ones
        assertTrue(p.checkSpeedAngle(25f, 50, listOf(20, 30, 40), listOf(90, 40, 30)))
        assertFalse(p.checkSpeedAngle(25f, 50, listOf(20, 30), listOf(90, 40)))
        // speeds that are not ascending never match
        assertFalse(p.checkSpeedAngle(25f, 180, listOf(30, 20, 40), listOf(90, 60, 30)))
    }
}
