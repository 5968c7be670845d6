/*
 * Error body decoded from JSON with unknown keys ignored; all three fields are required.
 */
package aab.ru.foglamp.common.update.model.yandex

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class YandexError(
    val message: String,
    val description: String,
    val error: String
)
