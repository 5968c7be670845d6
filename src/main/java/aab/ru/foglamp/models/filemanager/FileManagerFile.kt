/*
 * Builds the entries a file manager shows for a path on the IO dispatcher, runs them through
 * update(), and passes them to onResult. A non-empty folder path yields that folder's content,
 * read with the extension list. A null or empty path yields storage roots first, then standard
 * directories. The returned pair is a success flag plus an error message, which is empty on
 * success.
 */
package aab.ru.foglamp.models.filemanager

import android.content.Context
import aab.ru.foglamp.services.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileManagerFile() {
    companion object {
        // An empty path lists the storages and standard directories instead of a folder's content
        suspend fun createListFiles(context: Context, path: String?, fileExtensions: List<String>, onResult: (List<FLFile>, String?)->Unit): Pair<Boolean, String> =
            withContext(Dispatchers.IO) {
                try {
                    val files: MutableList<FLFile> = mutableListOf()

                    if (!path.isNullOrEmpty()) {
                        // A path naming a file ends here as success without calling onResult.
                        if (FLFile.isFile(path)) {
                            return@withContext (true to "")
                        }

                        // Keys are full paths, and each value carries name, parent path and entry
                        // type in that order.
                        getAllFilesByPath(context, path, fileExtensions).onEach { fileInfo ->
                            val fullPath = fileInfo.key
                            val parentPath = fileInfo.value.second
                            val flFileType = fileInfo.value.third
                            files.add(FLFile(context, parentPath, fullPath, fileInfo.value.first, fileType = flFileType))
                        }

                        onResult(files.update(), path)
                        return@withContext (true to "")
                    } else {
                        getAllStorage(context).onEach { fileInfo ->
                            val fullPath = fileInfo.key
                            val description = fileInfo.value
                            // Every storage root is tagged SDCard and uses its description as the
                            // display name.
                            files.add(FLFile(context, name = description, path = fullPath, fileType = FLFileType.SDCard))
                        }

                        // Here the key is the entry type, and the value pairs the path with the
                        // display name.
                        getStandardDirectories(context).onEach { fileInfo ->
                            files.add(FLFile(context, name = fileInfo.value.second, path = fileInfo.value.first,  fileType = fileInfo.key))
                        }

                        onResult(files.update(), path)
                        return@withContext (true to "")
                    }
                } catch (e: Throwable) {
                    val errorString = e.localizedMessage ?: ""
                    // The toast is shown from the main dispatcher for every caught error, access
                    // denial included.
                    withContext(Dispatchers.Main) {
                        showToast(context, errorString)
                    }
                    // Access denial still counts as success, with onResult getting an empty list
                    // and a null path; any other error returns false with its message.
                    if (e is FLFileAccessDeniedException) {
                        onResult(emptyList(), null)
                        return@withContext (true to "")
                    }
                    return@withContext (false to errorString)
                }
            }
    }
}
