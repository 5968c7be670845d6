/*
 * Shows a Compose screen that asks for location or storage permissions and, once they are granted,
 * swaps itself on the navigation stack for the screen named by resultScreenName. Each composition
 * re-reads the permission state. A granted state triggers the replace; otherwise a message and a
 * request button are drawn. The button stores its click time, and a resume within
 * PERMISSIONS_CLICK_DELAY_MS of it sets a flag that a LaunchedEffect turns into opening the app
 * settings. The screen is Parcelable, writing and reading its three fields in the same order.
 */
package aab.ru.foglamp.screens

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import aab.ru.foglamp.R
import aab.ru.foglamp.models.PERMISSIONS_CLICK_DELAY_MS
import aab.ru.foglamp.models.PermissionType
import aab.ru.foglamp.models.PermissionsState
import aab.ru.foglamp.models.checkLocationPermissions
import aab.ru.foglamp.models.checkReadWriteStoragePermissions
import aab.ru.foglamp.models.getLocationPermissionsState
import aab.ru.foglamp.models.getReadWriteStoragePermissionsState
import aab.ru.foglamp.screens.ui.ExtendedFloatingActionButton
import aab.ru.foglamp.utils.LocalAppTheme
import aab.ru.foglamp.utils.clnFileManagerScreen
import aab.ru.foglamp.utils.clnRootScreen
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.openAppSettings
import aab.ru.foglamp.utils.permissionFileAccess
import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey
import com.github.terrakok.modo.stack.LocalStackNavigation
import com.github.terrakok.modo.stack.replace
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Holds which permission group to request and the name of the screen to open afterwards; both,
 * plus the key, survive parcelling through writeToParcel and CREATOR.
 */
class PermissionScreen(
    override val screenKey: ScreenKey = generateScreenKey(),
    internal val permissionType: PermissionType,
    private val resultScreenName: String
) : Screen {

    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    override fun Content(modifier: Modifier) {

        logE(this, "Content PermissionScreen")

        val context = LocalContext.current
        val theme = LocalAppTheme.current
        val container = LocalStackNavigation.current

        // Pairs the current PermissionsState with the request state object for the chosen type;
        // for any other PermissionType the screen returns before drawing anything.
        val (permissionsState, currentPermissionsState) = when (permissionType) {
            PermissionType.Location ->
                Pair(checkLocationPermissions(), getLocationPermissionsState())
            PermissionType.ReadWriteStorage ->
                Pair(checkReadWriteStoragePermissions(), getReadWriteStoragePermissionsState())
            else -> return
        }

        logE(this, "checkPermissions :: $permissionsState")

        if (permissionsState == PermissionsState.Granted) {

            // Replacing the current stack entry removes this screen; a resultScreenName matching
            // neither constant still returns below with nothing drawn.
            when (resultScreenName) {
                clnRootScreen -> {
                    container.replace(RootScreen())
                }
                clnFileManagerScreen -> {
                    container.replace(FileManagerScreen())
                }
            }
            return
        }

        // Set by the resume effect and consumed by the LaunchedEffect below, which resets it after
        // acting.
        val runAppSettings = remember {mutableStateOf(false)}

        // Zero until the first click, so the first resume yields a gap as large as the current
        // epoch time and never counts as a quick return.
        val lastClickTime = remember { mutableLongStateOf(0L) }

        // Current activity (for app settings)
        val activity = LocalActivity.current

        LifecycleResumeEffect(Unit) {
            val currentTime = System.currentTimeMillis()
            // Example: a click stored at time T and a resume at T plus anything below
            // PERMISSIONS_CLICK_DELAY_MS passes the check below; abs keeps the gap positive if the
            // clock moved backwards.
            val sinceClick = abs(currentTime - lastClickTime.longValue)
            logE(this, "!!!OnRESUME :: ${lastClickTime.longValue} :: $currentTime :: $sinceClick")

            // Resumed right after the request click: open the app settings instead
            if (sinceClick < PERMISSIONS_CLICK_DELAY_MS) {
                logE(this, "!!!On ACTIVITY!!!!")
                runAppSettings.value = true
            }

            // LifecycleResumeEffect requires this cleanup block; here it only logs.
            onPauseOrDispose {
                logE(this, "!!!OnPauseOrDispose :: $currentTime")
            }
        }

        // Start AppSettings (onResume)
        LaunchedEffect(runAppSettings.value) {
            logE(this, "runAppSettings :: ${runAppSettings.value}")
            if (runAppSettings.value) {
                openAppSettings(activity as Activity)
            }
            // Resetting changes the key back to false, so a later true from another resume
            // restarts this effect and opens settings again; without it the key would stay true
            // and not relaunch.
            runAppSettings.value = false
        }

        val permissionStringIds = mapOf(
            PermissionType.Location to listOf(
                R.string.permission_location,
                R.string.permission_location,
                R.string.permission_location
            ),
            PermissionType.ReadWriteStorage to listOf(
                R.string.permission_read_write,
                R.string.permission_read_write,
                R.string.permission_read_write
            )
        )

        val permissionStrings = permissionStringIds.mapValues { entry ->
            entry.value.map { stringResource(it) }
        }

        // Picks the message by state: index 0 for FirstTimeOrNotAsk, 1 for AllDenied, 2 for
        // NotAllDenied; any other state, or a missing entry, ends as empty text.
        val permissionTxt = when {
            permissionsState == PermissionsState.FirstTimeOrNotAsk -> permissionStrings[permissionType]?.getOrNull(0)
            permissionsState == PermissionsState.AllDenied -> permissionStrings[permissionType]?.getOrNull(1)
            permissionsState == PermissionsState.NotAllDenied -> permissionStrings[permissionType]?.getOrNull(2)
            else -> ""
        }

        val permissionRequest = stringResource(R.string.permission_request)

        val scope = rememberCoroutineScope()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(theme.windowBackgroundWhite)
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = permissionTxt ?: "",
                style = MaterialTheme.typography.titleLarge.copy(color = theme.actionBarDefaultTitle)
            )

            Spacer(modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp))

            ExtendedFloatingActionButton(
                theme,
                permissionRequest,
                onClick = {
                    scope.launch {
                        // Stored before the request starts, so the resume that follows the request
                        // can be measured against it.
                        lastClickTime.longValue = System.currentTimeMillis()
                        // Without a request state object only the storage type has a fallback; for
                        // location a null state makes the click just record the time.
                        if (currentPermissionsState != null) {
                            currentPermissionsState.launchMultiplePermissionRequest()
                        } else if (permissionType == PermissionType.ReadWriteStorage) {
                            permissionFileAccess(context)
                        }
                    }
                }
            )
        }
    }

    override fun describeContents() = 0

    /**
     * CREATOR reads the key, the enum name and the result name back in exactly this sequence, so
     * the order must match.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(screenKey, flags)
        dest.writeString(permissionType.name)
        dest.writeString(resultScreenName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PermissionScreen> = object : Parcelable.Creator<PermissionScreen> {
            // The !! and valueOf throw if the parcel lacks a field or holds a name that is not a
            // PermissionType constant.
            override fun createFromParcel(parcel: Parcel): PermissionScreen =
                PermissionScreen(
                    parcel.readParcelable<ScreenKey>(PermissionScreen::class.java.classLoader)!!,
                    permissionType = PermissionType.valueOf(parcel.readString()!!),
                    resultScreenName = parcel.readString()!!
                )
            override fun newArray(size: Int): Array<PermissionScreen?> = arrayOfNulls(size)
        }
    }
}
