/*
 * Link decoded from JSON with unknown keys ignored: an href, its method and a templated flag.
 */
package aab.ru.foglamp.common.update.model.yandex

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class YandexLink(
    val href: String,
    val method: String,
    val templated: Boolean
)
