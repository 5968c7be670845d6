/*
 * Serializable update descriptor whose Android release entry decides whether an update applies and
 * gives its download path.
 */
package aab.ru.foglamp.common.update.model.common

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFileInfoResponse(
    val info:  Info,
    val android:  Android,
){
    fun allowUpdateRelease(currentVersion: String): Boolean {
        val version  = android.release.version
        // This is a plain string comparison, so any non-blank version that differs counts, even an
        // older one.
        return  version.isNotBlank() && version != currentVersion
    }

    fun downloadReleaseURL() : String {
        return android.release.path
    }
}
