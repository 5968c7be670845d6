/*
 * Serializable version holder; version is -1 when the JSON omits it.
 */
package aab.ru.foglamp.common.update.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Info(
    @SerialName("version")
    val version: Long = -1
)
