/*
 * Holds the user's saved settings as an immutable data class, with defaults for Wi-Fi credentials,
 * theme, speed and steering-angle thresholds, layout offsets and last-used paths. It also has
 * helper checks. Admin mode comes from a build constant, and the driving-control override builds
 * on it. checkSpeedAngle decides from the current speed and steering angle, using either
 * caller-supplied or default threshold bands. The companion object holds the default bands and
 * numeric limits, plus helpers that measure or delete an app-specific external files directory.
 */
package aab.ru.foglamp.models

import aab.ru.foglamp.BuildConfig
import aab.ru.foglamp.R
import aab.ru.foglamp.common.update.model.common.convertBytesToMeasure
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.utils.resString
import android.content.Context
import android.os.Environment
import java.io.File

/**
 * User data
 */
data class UserPreferences(
    val isInitWIFI: Boolean = false,
    val wifiSSID: String = "",
    val wifiPassword: String = "",
    val appTheme: IUITheme = ThemeDefault(),
    val speedLessThan: List<Int> = arrSpeed,
    val angleMoreThan: List<Int> = arrAngle,
    val manualMode: Boolean = false,
    val agreeLicense: Boolean = false,
    val akppRightPadding: Float = 0.0f,
    val akppPosition: Int = 1,
    val controlDayNight: Boolean = true,
    val menuItemRightPadding: Int = 16,
    val autoControlFogLamp: Boolean = true,
    val steeringWheelButtonClick: Int = 0,
    val adminControlEcarxCarDriving: Boolean = true,
    val lastPathSelectFirmware: String = "",
    val lastPathSaveScreenshot: String = "",
    val lastTimeUpdate: Long = 0,
    val lastTimeRefresh: Long = 0
) {

    /**
     * Wi-Fi counts as empty when either the SSID or the password is blank, so a network with only
     * one of them set is still treated as unconfigured.
     */
    fun isEmptyWiFi(): Boolean = wifiSSID.isEmpty() || wifiPassword.isEmpty()

    /**
     * Admin mode depends only on the build, not on any stored field: it is on whenever
     * BuildConfig.testWiFiWizard is non-empty.
     */
    fun isAdminMode(): Boolean = BuildConfig.testWiFiWizard.isNotEmpty()

    /**
     * In admin mode with driving control disabled always returns true,
     * otherwise returns [show] unchanged.
     */
    fun checkEcarxCarDriving(show: Boolean): Boolean {
        var checkShow = show
        // The override applies only when both conditions hold; otherwise the caller's value passes
        // through.
        if (isAdminMode() && !adminControlEcarxCarDriving) {
            checkShow = true
        }

        return checkShow
    }

    /**
     * Uses the same condition as the override in checkEcarxCarDriving, so gear checks are ignored
     * exactly when the driving check is forced to true.
     */
    fun ignoreEcarxCarGear(): Boolean = isAdminMode() && !adminControlEcarxCarDriving

    /**
     * check Pairs
     * SPEED < 20, ANGLE > 90
     * SPEED < 30, ANGLE > 60
     * SPEED < 40, ANGLE > 30
     */
    fun checkSpeedAngle(
        carSpeed: Float,
        carAngleDegree: Int,
        inSpeedLessThan: List<Int>,
        inAngleMoreThan: List<Int>
    ): Boolean {
        try {
            // Caller lists are used only if both have the same size as the defaults, which is
            // three; any mismatch falls back to arrSpeed and arrAngle.
            val (speed, angle) = when (
                inSpeedLessThan.size == speedLessThan.size &&
                        (inAngleMoreThan.size == angleMoreThan.size) &&
                        (inSpeedLessThan.size == inAngleMoreThan.size)
            ) {
                true -> Pair(inSpeedLessThan, inAngleMoreThan)
                false -> Pair(speedLessThan, angleMoreThan)
            }

            // Speed thresholds must be non-decreasing, so 20, 40, 30 fails and the method returns
            // false.
            speed.asSequence().zipWithNext { a, b -> a <= b }.all { pass ->
                pass
            }.also { flag ->
                if (!flag) return false
            }

            // This local shadows the companion constant maxSpeed, so the range is sized from the
            // largest threshold, not from 100.
            val maxSpeed = speed.max()
            val listNatural = generateSequence(0) { it + 1 }.takeWhile {
                it <= maxSpeed
            }.toList()

            var currentMin: Int
            for ((i, currentMax) in speed.withIndex()) {
                // Band i covers speeds from the previous threshold, or 0 for the first band, up to
                // but not including its own threshold.
                currentMin = if ((i - 1) in speed.indices) speed[i - 1] else 0

                listNatural
                    .drop(currentMin)
                    .take(currentMax - currentMin)
                    .also { validStepSpeed ->
                        val currentAngle =
                            if (i in angle.indices) angle[i] else Int.MIN_VALUE

                        // Speed is truncated, so 19.9 falls in the first band. With the defaults,
                        // 25 lands in 20..29, so an angle of 70 returns true because 70 > 60,
                        // while 60 returns false.
                        if (carSpeed.toInt() in validStepSpeed)
                            return carAngleDegree > currentAngle
                    }


            }


        } catch (e: Exception) {
            // Any exception during the check also yields false.
            return false
        }
        // Reached when the speed is at or above the last threshold, or negative, for example 45
        // with the defaults.
        return false
    }


    /**
     * Static values for
     * UserPreferences
     */

    companion object {
        const val maxSpeed = 100
        const val minSpeed = 0
        const val maxAngle = 255
        const val minAngle = 0

        /**
         * Default bands are paired by index: below 20 needs more than 90 degrees, and so on.
         */
        val arrSpeed = listOf(20, 30, 40)
        val arrAngle = listOf(90, 60, 30)

        const val minCountReconnect = 3
        const val maxCountReconnect = 20

        const val minDelayReconnect = 30
        const val maxDelayReconnect = 100

        const val minSetDelayOffRelay = 1
        const val maxSetDelayOffRelay = 200


        /**
         * Размер директории
         * путь: Android/data/aab.ru.foglamp/files/Download
         *
         * @return size String
         */
        fun calcSizeExternalFilesDir(
            context: Context,
            path: String = Environment.DIRECTORY_DOWNLOADS
        ): String {
            try {
                // The size text uses the Russian format when language_const equals RU, ignoring
                // case.
                val isRUConfig = R.string.language_const.resString(context).equals(
                    "RU", ignoreCase = true
                )

                context.getExternalFilesDir(path)?.let { dirExternal ->

                    val size = dirExternal.walkTopDown().filter { it.isFile }.map { it.length() }
                        .sum()


                    // A zero total, a missing directory or a failure returns an empty string
                    // rather than a zero size.
                    if (size > 0) {
                        return size.convertBytesToMeasure(isRUConfig)
                    }
                }

            } catch (e: Exception) {
            }

            return ""
        }

        /**
         * Очищает Externals folder Download
         */
        fun clearExternalFilesDir(context: Context, path: String = Environment.DIRECTORY_DOWNLOADS): Boolean {
            try {

                // deleteRecursively also removes the directory itself and returns true only if
                // every entry was deleted; a null directory or an exception gives false.
                context.getExternalFilesDir(path)?.let { dirExternal ->
                    return dirExternal.deleteRecursively()
                }

            } catch (e: Exception) {
            }

            return false
        }

    }
}
