/*
 * Browses folders in a Compose screen and hands back a chosen file or folder path.
 * FileManagerScreenUI keeps the current directory, a refresh toggle, a loading flag and the loaded
 * entries. A LaunchedEffect keyed on the directory and the toggle calls loadFileList, which fills
 * those states. CreateList draws three parts: a header built from the go-up entry with Home and
 * Refresh buttons, a lazy list of the other entries, and a confirm button. Clicks come back
 * through onItemClick, with an FLFile or an FLFileType, and through onButtonClick, with a copy of
 * FileManagerOptions that carries selectedPath; the screen then pops the stack or, in activity
 * mode, sets an Intent result and finishes.
 */
package aab.ru.foglamp.screens.ui.filemanagerscreen

import aab.ru.foglamp.R
import aab.ru.foglamp.activities.FileManagerActivity
import aab.ru.foglamp.models.filemanager.FLFile
import aab.ru.foglamp.models.filemanager.FLFileType
import aab.ru.foglamp.models.filemanager.FileManagerOptions
import aab.ru.foglamp.models.filemanager.FileManagerType
import aab.ru.foglamp.screens.ui.ExtendedFloatingActionButton
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.utils.LocalAppTheme
import aab.ru.foglamp.utils.getURI
import aab.ru.foglamp.utils.logE
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.github.terrakok.modo.stack.StackNavContainer
import com.github.terrakok.modo.stack.back
import java.io.File
import kotlinx.coroutines.launch

@Composable
fun FileManagerScreenUI(stackNavigation: StackNavContainer, fileManagerOptions: String) {
    // The options are parsed again from the string argument on every recomposition of this
    // function.
    val options = FileManagerOptions.getInstance(fileManagerOptions)
    val context = LocalContext.current
    val act = LocalActivity.current
    val theme = LocalAppTheme.current
    val listState = rememberLazyListState()
    // The start value is initDir when FLFile reports it writable, otherwise an empty string. A
    // null value is written later by the Home button. rememberSaveable keeps the current directory
    // across configuration changes. loadFileList gets whichever of these three kinds of value is
    // held.
    val lastPath = rememberSaveable {
        mutableStateOf<String?>(
            if (FLFile.isDirectoryWritable(options.initDir)) {
                options.initDir
            } else
                ""
        )
    }
    // Only the change of this flag matters, not whether it is true or false. Flipping it re-keys
    // the LaunchedEffect and reloads the same directory.
    val refresh = rememberSaveable { mutableStateOf(false) }
    // isLoad and listFiles use plain remember, so after recreation they start as false and empty
    // until the effect loads again.
    val isLoad = remember { mutableStateOf(false) }
    val listFiles = remember { mutableStateOf<List<FLFile>>(emptyList()) }

    // Compose cancels the running load and starts a new one whenever lastPath or refresh changes.
    // The child launch runs in the effect's scope, so it is cancelled with it. loadFileList writes
    // its results straight into the passed states.
    LaunchedEffect(lastPath.value, refresh.value) {
        launch {
            loadFileList(this, context, options, listState, isLoad, lastPath, listFiles)
        }
    }

    CreateList(
        theme = theme,
        options = options,
        isLoad = isLoad.value,
        listState = listState,
        listFiles = listFiles.value,
        onItemClick = {
            if (it is FLFile) {
                // For an FLFile, a plain file does not change the directory. A go-up entry moves
                // to its parentPath. Any other type is entered through its own path.
                when (it.fileType) {
                    FLFileType.File -> Unit
                    FLFileType.FolderGoUp -> {
                        lastPath.value = it.parentPath
                    }

                    else -> {
                        lastPath.value = it.path
                    }
                }
            } else {
                // Entries of type FLFileType come from the header buttons. Home sets the directory
                // to null. Refresh flips the toggle, for example false to true, so the effect runs
                // again even though the path is unchanged.
                if (it == FLFileType.Home) {
                    lastPath.value = null
                } else if (it == FLFileType.Refresh) {
                    refresh.value = !refresh.value
                }
            }
        },
        onButtonClick = {
            if (it is FileManagerOptions) {
                // selectedPath can be null. In that case File("") is built and its URI is taken
                // from that.
                val path = it.selectedPath
                val uri = File(path ?: "").getURI(context)

                // When the screen is not hosted as an activity, confirming only pops the
                // navigation stack. The path and URI computed above are not passed on in this
                // branch.
                if (!options.isActivity) {
                    stackNavigation.back()
                } else {
                    // If no activity is available, nothing happens on confirm.
                    act?.let {
                        it.setResult(
                            Activity.RESULT_OK,
                            Intent().apply {
                                putExtra(
                                    FileManagerActivity.FILE_MANAGER_PATH_RESULT,
                                    path
                                )
                                putExtra(
                                    FileManagerActivity.FILE_MANAGER_URI_RESULT,
                                    uri
                                )
                            }
                        )
                        // setResult runs before finish, so the caller gets RESULT_OK with both the
                        // path extra and the URI extra.
                        it.finish()
                    }
                }
            }
        }
    )
}

/**
 * Every parameter has a default, so the list can be composed without arguments, for example in a
 * preview. With the defaults it shows an empty list built from options parsed out of an empty
 * string.
 */
@Composable
private fun CreateList(
    theme: IUITheme = ThemeDefault(),
    options: FileManagerOptions = FileManagerOptions.getInstance(""),
    isLoad: Boolean = false,
    listState: LazyListState = rememberLazyListState(),
    listFiles: List<FLFile> = emptyList(),
    onItemClick: (Any) -> Unit = {},
    onButtonClick: (Any) -> Unit = {}
) {
    logE("!!!CreateList = ${listFiles.joinToString()}")
    // Saved across recreation; null means nothing is selected. FileItem gets the state itself,
    // not its value.
    val selectedPath = rememberSaveable { mutableStateOf<String?>(null) }
    logE("!!!onButtonClick inner :: ${selectedPath.value}")

    // The go-up entry is split off to be drawn as a fixed header above the scrolling list. Only
    // the first one found is used, and when there is none no header is drawn.
    val currentType = options.fileManagerType
    val listFilesWithoutUp = listFiles.filterNot { it.fileType == FLFileType.FolderGoUp }
    val goUpEntry = listFiles.filter { it.fileType == FLFileType.FolderGoUp }.firstOrNull()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // While loading, only the spinner is shown. The header, the list and the confirm button
        // are all hidden.
        if (isLoad) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(72.dp),
                    color = theme.dialogLineProgressBackground,
                    trackColor = theme.dialogLineProgress
                )
            }
        } else {
            // Drop the selection once the selected file is no longer in the list
            if (listFiles.isNotEmpty()) {
                // The check is skipped for an empty list, so an empty folder keeps the old
                // selection. For example, if "/a/b.txt" is selected and "/c" loads entries that do
                // not include it, the selection becomes null. This state write happens during
                // composition.
                if (listFiles.count { it.path == selectedPath.value } == 0)
                    selectedPath.value = null
            }

            // Inside this block, `it` is the go-up FLFile, which supplies the icon, the name and
            // the parent path.
            goUpEntry?.let {
                // Remembered inside goUpEntry?.let, so this state exists only while a header is shown
                // and is recreated after one reappears.
                val interactionSource = remember { MutableInteractionSource() }
                val shape = RoundedCornerShape(0.dp)
                val modifier = Modifier
                    .height(96.dp)
                    .fillMaxWidth()
                    .clip(shape)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = remember {
                            ripple(
                                bounded = true,
                                color = theme.dialogButton
                            )
                        },
                        enabled = true
                    ) {
                        // Tapping the header passes the go-up entry back, so FileManagerScreenUI
                        // moves to its parentPath.
                        onItemClick(it)
                    }

                Card(
                    modifier,
                    shape = shape,
                    colors = CardDefaults.cardColors(
                        containerColor = Color.Transparent,
                        contentColor = theme.windowBackgroundWhiteBlueHeader,
                        disabledContainerColor = theme.checkboxSquareDisabled,
                        disabledContentColor = theme.checkboxSquareDisabled
                    ),
                    border = BorderStroke(0.dp, Color.Transparent)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = 16.dp,
                                top = 10.dp,
                                end = 16.dp,
                                bottom = 10.dp
                            ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.fillMaxHeight(),
                            contentAlignment = Alignment.Center
                        ) {
                            // getIcon is handled as either a drawable resource id or a Drawable. A
                            // Drawable is turned into a bitmap. Any other result draws no icon in
                            // the box.
                            when (val icon = it.getIcon()) {
                                is Int -> {
                                    Icon(
                                        painter = painterResource(icon),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(72.dp),
                                        tint = theme.actionBarDefaultIcon
                                    )
                                }

                                is Drawable -> {
                                    Icon(
                                        bitmap = icon.toBitmap().asImageBitmap(),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(72.dp),
                                        tint = theme.actionBarDefaultIcon
                                    )
                                }
                            }
                        }
                        Spacer(
                            Modifier
                                .fillMaxHeight()
                                .width(12.dp)
                        )
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                contentAlignment = Alignment.BottomStart
                            ) {
                                // The top half of the text column shows the entry name on one
                                // line, cut with an ellipsis. The bottom half shows parentPath, or
                                // empty text when it is null.
                                Text(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = it.name,
                                    color = theme.windowBackgroundWhiteBlackText,
                                    textAlign = TextAlign.Start,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.headlineMedium
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Text(
                                    modifier = Modifier.fillMaxWidth(),
                                    text = it.parentPath ?: "",
                                    color = theme.actionBarDefaultSubtitle,
                                    textAlign = TextAlign.Start,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelLarge
                                )
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        // mapOf keeps insertion order, so Home is drawn before Refresh. Each
                        // button sends its FLFileType key, not a file, to onItemClick.
                        mapOf(
                            FLFileType.Home to R.drawable.outline_home_24,
                            FLFileType.Refresh to R.drawable.outline_refresh_24
                        ).entries.forEachIndexed { index, (type, drawable) ->
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clickable {
                                        onItemClick(type)
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    painter = painterResource(drawable),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    tint = theme.actionBarDefaultIcon
                                )
                            }

                            // Между Home и Reload
                            if (index == 0)
                                // Only index 0 adds a spacer, so there is one gap between the two
                                // buttons and none after the last.
                                Spacer(Modifier.width(12.dp))
                        }
                    }
                }
                HorizontalDivider(
                    thickness = 1.dp,
                    color = theme.divider.copy(alpha = .5f)
                )
            }

            // weight(1f) gives the list the height left between the header and the confirm row.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = listState
            ) {
                // Items are keyed by FLFile.position. Compose needs these keys to be unique, so
                // two entries must not share a position. FileItem receives the whole list plus an
                // index, along with the selection state itself.
                items(
                    count = listFilesWithoutUp.size,
                    key = { listFilesWithoutUp[it].position }
                ) {
                    FileItem(
                        items = listFilesWithoutUp,
                        theme = theme,
                        shape = RoundedCornerShape(0.dp),
                        selectedFile = selectedPath,
                        onItemClick = onItemClick,
                        index = it
                    )
                }
            }

            // The confirm row appears only when no entry has a null or empty parentPath. For
            // example, one entry with parentPath "" hides it, while a list whose entries all have
            // parent paths shows it.
            val showBottomButton = listFiles.count { it.parentPath.isNullOrEmpty() } == 0

            if (showBottomButton) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(theme.actionBarDefault),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // In folder mode the path comes from the first loaded entry, which may be the
                    // go-up entry, not from the selection. In single-file mode it is the selected
                    // path, which may be null.
                    val path =
                        if (currentType == FileManagerType.SELECT_FOLDER_MODE) {
                            listFiles.firstOrNull()?.path
                        } else {
                            selectedPath.value
                        }
                    // Folder mode enables the button when the path is a writable directory.
                    // Single-file mode enables it when the path is a readable file. Any other type
                    // returns from the outer Column's content, so the row stays empty and no
                    // button is drawn.
                    val (text, enabled) = when (currentType) {
                        FileManagerType.SELECT_FOLDER_MODE ->
                            stringResource(R.string.select_folder) to
                                    FLFile.isDirectoryWritable(path)

                        // The format argument is the path on a new line, or empty text when
                        // nothing is selected. For example, "/sdcard/a.txt" is inserted as
                        // "\n/sdcard/a.txt".
                        FileManagerType.SELECT_SINGLE_FILE ->
                            String
                                .format(
                                    stringResource(R.string.select_file),
                                    if (path.isNullOrEmpty())
                                        ""
                                    else
                                        "\n$path"
                                ) to FLFile.isFileReadable(path)

                        else -> return@Column
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // On click, a copy of the options with selectedPath set to the computed
                        // path goes back to the handler in FileManagerScreenUI. That handler
                        // either pops the stack or returns the path and URI to the calling
                        // activity.
                        ExtendedFloatingActionButton(
                            themeApp = theme,
                            text = text,
                            isEnable = enabled,
                            onClick = {
                                onButtonClick(options.copy(selectedPath = path))
                            }
                        )
                    }
                }
            }
        }
    }
}
