/*
 * Gives each file manager mode a distinct bit so that modes can be combined in an integer mask.
 */
package aab.ru.foglamp.models.filemanager

enum class FileManagerType(val mask: Int){
    SELECT_FOLDER_MODE(1 shl 0),
    SELECT_SINGLE_FILE(1 shl 1);

    companion object{
        fun hasOptions(optionMask: Int, fileManagerType: FileManagerType): Boolean{
            // For example, mask 3 matches both types, while mask 2 matches only
            // SELECT_SINGLE_FILE.
            return fileManagerType.mask and optionMask != 0
        }
    }
}
