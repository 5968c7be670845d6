/*
 * Reloads the directory named by lastPath into listFiles, setting isLoad to true for the duration
 * of the load. The createListFiles callback writes both the file list and the path it reports, so
 * lastPath may come back different from what was passed in. The list is then scrolled to its first
 * item.
 */
package aab.ru.foglamp.screens.ui.filemanagerscreen

import aab.ru.foglamp.models.filemanager.FLFile
import aab.ru.foglamp.models.filemanager.FileManagerFile
import aab.ru.foglamp.models.filemanager.FileManagerOptions
import aab.ru.foglamp.utils.logE
import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun loadFileList(
    scope: CoroutineScope,
    context: Context,
    options: FileManagerOptions,
    listState: LazyListState,
    isLoad: MutableState<Boolean>,
    lastPath: MutableState<String?>,
    listFiles: MutableState<List<FLFile>>
) {
    isLoad.value = true

    val path = lastPath.value
    val fileExtensions = options.fileExtensions
    val pair = FileManagerFile.createListFiles(
        context = context,
        path = path,
        fileExtensions = fileExtensions
    ) { listFileList, mPath ->
        listFiles.value = listFileList
        // The path reported by the callback replaces lastPath.
        lastPath.value = mPath
    }

    isLoad.value = false

    // The scroll suspends, and it runs only after the new list is in place.
    listState.scrollToItem(0)

    // The value returned by createListFiles is only logged.
    scope.logE("$pair")
}
