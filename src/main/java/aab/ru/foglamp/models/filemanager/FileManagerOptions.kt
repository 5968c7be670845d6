/*
 * Carries file manager settings and converts them to and from JSON strings. Decoding ignores
 * unknown keys and falls back to defaults on failure, while encoding uses either the defaults or a
 * given instance.
 */
package aab.ru.foglamp.models.filemanager

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class FileManagerOptions(
    val isActivity: Boolean = true,
    val initDir: String = "",
    val fileExtensions: List<String> = listOf(),
    val fileManagerType: FileManagerType = FileManagerType.SELECT_FOLDER_MODE,
    val selectedPath: String? = ""
){
    companion object{
        fun getInstance(): String {
            return Json.encodeToString(FileManagerOptions())
        }

        fun getInstance(json: String): FileManagerOptions {
            try {
                return Json.decodeFromString<FileManagerOptions>(json)
            }catch (e: Exception){
                // Malformed JSON or values of the wrong type return the defaults instead of
                // throwing.
                return FileManagerOptions()
            }
        }
    }
}

fun FileManagerOptions.getInstance(): String {
    return Json.encodeToString(this)
}
