/*
 * The app's main screen, shown only while location access is held. It re-checks that access on
 * every composition and falls back to RootScreen when it is missing, which lets RootScreen route
 * to the permission request. On API 33 and later it also checks notification permission and, if
 * that is not granted, launches the request from a LaunchedEffect. In every case where location is
 * granted it goes on to draw MainScreenUI with the stack navigation. It is Parcelable and stores
 * only its screen key.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.models.PermissionsState
import aab.ru.foglamp.models.checkLocationPermissions
import aab.ru.foglamp.models.checkNotificationPermissions
import aab.ru.foglamp.models.getNotificationPermissionsState
import aab.ru.foglamp.screens.ui.mainscreen.MainScreenUI
import aab.ru.foglamp.utils.logE

import android.annotation.SuppressLint
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey
import com.github.terrakok.modo.stack.LocalStackNavigation
import com.github.terrakok.modo.stack.replace
import com.google.accompanist.permissions.ExperimentalPermissionsApi

class MainScreen(
    override val screenKey: ScreenKey = generateScreenKey()
) : Screen {
    @SuppressLint("InlinedApi")
    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    override fun Content(modifier: Modifier) {
        logE(this, "Content MainScreen")

        val localContext = LocalContext.current
        val localSN = LocalStackNavigation.current

        // Location access lost: go back to the root screen, which asks for it again
        if (checkLocationPermissions() != PermissionsState.Granted) {
            localSN.replace(RootScreen())
            return
        }

        // On API levels below 33 (TIRAMISU) this whole block is skipped, so no notification state
        // is read or requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notificationPermissionsState = getNotificationPermissionsState()
            val state = checkNotificationPermissions()
            logE(this, "state = $state")

            // A LaunchedEffect keyed on Unit runs once when this screen enters composition. The
            // request is therefore launched at most once per entry, based on the state read during
            // that first composition, and recomposition does not relaunch it.
            LaunchedEffect(Unit) {
                if (state != PermissionsState.Granted) notificationPermissionsState.launchMultiplePermissionRequest()
            }
        }

        // This runs without waiting for the notification request, so the UI appears even while
        // that request is still pending.
        MainScreenUI(localSN)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the key is written, so createFromParcel reads back exactly one parcelable.
        dest.writeParcelable(screenKey, flags)
    }

    companion object CREATOR : Parcelable.Creator<MainScreen> {
        override fun createFromParcel(parcel: Parcel): MainScreen = MainScreen(
            parcel.readParcelable(MainScreen::class.java.classLoader)!!
        )

        override fun newArray(size: Int): Array<MainScreen?> = arrayOfNulls(size)
    }
}
