/*
 * Serializable wrapper that maps the JSON key "release" to a Release value.
 */
package aab.ru.foglamp.common.update.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Android(
    @SerialName("release")
    val release: Release
)
