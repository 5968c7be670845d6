/*
 * Exception that carries only a message, used for denied file access.
 */
package aab.ru.foglamp.models.filemanager

class FLFileAccessDeniedException(message: String): Exception(message)
