/*
 * Builds Accompanist multiple-permission states inside composition and reduces each one to a
 * PermissionsState value. Location and notification states go through
 * rememberMultiplePermissionsState and then checkPermissions. On Android R and above, storage
 * skips runtime permissions and asks only whether the app is the external storage manager. These
 * functions call remember-based APIs, so they must run from composable code.
 */
package aab.ru.foglamp.models

import android.Manifest
import android.os.Build
import android.os.Environment
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.rememberMultiplePermissionsState

const val PERMISSIONS_CLICK_DELAY_MS = 200

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun getLocationPermissionsState() : MultiplePermissionsState =
    rememberMultiplePermissionsState(
        permissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION, //  точное местоположение (на основе спутников, работает на открытом воздухе)
            Manifest.permission.ACCESS_COARSE_LOCATION, //  приблизительное местоположение (на основе сетей к примеру)
        )
    )

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun getReadWriteStoragePermissionsState(): com.google.accompanist.permissions.MultiplePermissionsState? {
    // From API 30 the result is null, so callers must check the SDK level before use, as
    // checkReadWriteStoragePermissions does.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // don't need
        null
    } else {
        rememberMultiplePermissionsState(
            permissions = listOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        )
    }
}

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun checkLocationPermissions() = checkPermissions(multiplePermissionsState = getLocationPermissionsState())

@OptIn(ExperimentalPermissionsApi::class)
@Composable
 fun checkReadWriteStoragePermissions(): PermissionsState {
    // On R and above the result can only be Granted or AllDenied, never FirstTimeOrNotAsk or
    // NotAllDenied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return if (Environment.isExternalStorageManager()){
            PermissionsState.Granted
        } else {
            PermissionsState.AllDenied
        }
    } else {
        // The non-null assertion holds because the getter uses the same SDK check and returns a
        // state below R.
        return checkPermissions(multiplePermissionsState = getReadWriteStoragePermissionsState()!!)
    }
}

/**
 * POST_NOTIFICATIONS exists only from API 33, hence the annotation.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun getNotificationPermissionsState(): com.google.accompanist.permissions.MultiplePermissionsState =
    rememberMultiplePermissionsState(permissions = listOf(Manifest.permission.POST_NOTIFICATIONS))

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun checkNotificationPermissions(): PermissionsState {
    return checkPermissions(multiplePermissionsState = getNotificationPermissionsState())
}


/**
 * Checks run in this order: all granted, then whether every permission is revoked, then the
 * rationale flag. For example, with two permissions and one revoked, the sizes are 2 and 1, so the
 * result is NotAllDenied.
 */
@OptIn(ExperimentalPermissionsApi::class)
private fun checkPermissions(multiplePermissionsState: MultiplePermissionsState):PermissionsState {
    return if (multiplePermissionsState.allPermissionsGranted) {
        // All permissions are granted
        PermissionsState.Granted
    } else {
        if (multiplePermissionsState.permissions.size == multiplePermissionsState.revokedPermissions.size) {
            // Every permission is revoked
            if (multiplePermissionsState.shouldShowRationale) {
                // The user has denied the permissions previously
                PermissionsState.AllDenied

            } else {
                // With no rationale shown, a first request and a "don't ask again" refusal look
                // the same here.
                PermissionsState.FirstTimeOrNotAsk
            }
        } else {
            PermissionsState.NotAllDenied
        }
    }
}
