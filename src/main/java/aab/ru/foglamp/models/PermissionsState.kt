package aab.ru.foglamp.models

sealed class PermissionsState {
    /**
     * None of the check functions in Permissions.kt return Unknown.
     */
    data object Unknown : PermissionsState()
    // allPermissionsGranted
    data object Granted : PermissionsState()
    // Only some of the permissions are revoked
    data object NotAllDenied : PermissionsState()
    // All permissions are revoked and shouldShowRationale is set
    data object AllDenied : PermissionsState()
    // All permissions are revoked and shouldShowRationale is not set (first run or "don't ask again")
    data object FirstTimeOrNotAsk : PermissionsState()
}
