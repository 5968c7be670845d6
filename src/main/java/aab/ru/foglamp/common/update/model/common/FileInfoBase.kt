/*
 * Holds a downloadable file's name, size, MD5 and SHA-256 digests, as passed to downloadFile.
 */
package aab.ru.foglamp.common.update.model.common

data class FileInfoBase(
    val name: String,
    val size: Long,
    val md5: String,
    val sha256: String,
    val file: String
)
