/*
 * An entry screen that draws no UI of its own and only routes. On each composition it reads the
 * location permission state. If access is not granted, it replaces itself in the stack navigation
 * with a PermissionScreen for location; if it is granted, it replaces itself with MainScreen.
 * MainScreen in turn swaps back to a fresh RootScreen if location access is later lost. The screen
 * is Parcelable and keeps only its key.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.models.PermissionType
import aab.ru.foglamp.models.PermissionsState
import aab.ru.foglamp.models.checkLocationPermissions
import aab.ru.foglamp.utils.clnRootScreen
import aab.ru.foglamp.utils.logE

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey
import com.github.terrakok.modo.stack.LocalStackNavigation
import com.github.terrakok.modo.stack.replace

class RootScreen(
    override val screenKey: ScreenKey = generateScreenKey()
) : Screen {
    @Composable
    override fun Content(modifier: Modifier) {
        logE(this, "RootScreen Content")
        val localSN = LocalStackNavigation.current

        // Reading the state once into a local keeps the logged value and the branch decision the
        // same.
        val permissionLocationState = checkLocationPermissions()
        logE(this, "permissionLocationState :: $permissionLocationState")
        // Without location access, ask for it first and come back here afterwards
        if (permissionLocationState != PermissionsState.Granted) {
            localSN.replace(
                PermissionScreen(
                    generateScreenKey(),
                    PermissionType.Location,
                    clnRootScreen
                )
            )
            return
        }

        // Replace swaps this screen out instead of stacking on top of it, so RootScreen does not
        // stay beneath MainScreen.
        localSN.replace(MainScreen())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(screenKey, flags)
    }

    companion object CREATOR : Parcelable.Creator<RootScreen> {
        override fun createFromParcel(parcel: Parcel): RootScreen = RootScreen(
            parcel.readParcelable(RootScreen::class.java.classLoader)!!
        )

        override fun newArray(size: Int): Array<RootScreen?> = arrayOfNulls(size)
    }
}
