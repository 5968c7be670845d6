/*
 * Describes one Yandex resource entry decoded from JSON with kotlinx.serialization, mapping
 * snake_case keys such as mime_type onto camelCase properties.
 */
package aab.ru.foglamp.common.update.model.yandex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unknown JSON keys are skipped, but no property has a default, so input missing any listed key
 * fails to decode.
 */
@Serializable
@SerialName("aab.ru.foglamp.common.update.model.yandex.YandexResource")
@JsonIgnoreUnknownKeys
data class YandexResource(
    val path: String,
    val type: String,
    val name: String,
    val created: String,
    val modified: String,
    val size: Long,
    @SerialName("mime_type")
    val mimeType: String,
    val md5: String,
    val sha256: String,
    @SerialName("public_key")
    val publicKey: String,
    @SerialName("public_url")
    val publicUrl: String,
    @SerialName("media_type")
    val mediaType: String,
    val file: String,
)
