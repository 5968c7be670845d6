/*
 * Serializable release version and download path, each empty when absent from the input.
 */
package aab.ru.foglamp.common.update.model.common

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    val version:  String = "",
    val path:  String = ""
)
