/*
 * Closed set of singleton kinds that tag file-manager entries: files, folders, a go-up entry,
 * storage and standard-directory shortcuts, refresh, and Unknown.
 */
package aab.ru.foglamp.models.filemanager

sealed class FLFileType {
    data object Unknown : FLFileType()
    data object File : FLFileType()
    data object RootFolder : FLFileType()
    data object Folder : FLFileType()
    data object FolderGoUp : FLFileType()
    data object Photo : FLFileType()
    data object Downloads : FLFileType()
    data object SDCard : FLFileType()
    data object Home : FLFileType()
    data object Refresh : FLFileType()
}
