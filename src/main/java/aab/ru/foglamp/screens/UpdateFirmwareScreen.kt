/*
 * Shows a firmware update screen and turns its button presses into calls on UpdateViewModel.
 * UpdateFirmwareScreen.Content gathers the view models and collects the update state and the
 * device version, then passes them to the private Content composable. That composable maps each
 * Download state to a title, a button label and an action index. The button hands the index back,
 * and the screen then opens a file picker, starts an online check or installs a stored file. A
 * file picked through either picker goes to runManualUpdate, and the screen parcels only its
 * screen key.
 */
package aab.ru.foglamp.screens

import aab.ru.foglamp.common.update.model.common.Download
import aab.ru.foglamp.common.update.model.common.TypeUpdates
import aab.ru.foglamp.common.update.viewmodels.UpdateViewModel
import aab.ru.foglamp.models.UserPreferences
import aab.ru.foglamp.models.UserPreferencesType
import aab.ru.foglamp.models.filemanager.FLFile
import aab.ru.foglamp.models.filemanager.FileManagerOptions
import aab.ru.foglamp.models.filemanager.FileManagerType
import aab.ru.foglamp.models.filemanager.getInstance
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.services.showToast
import aab.ru.foglamp.utils.LocalAppTheme
import aab.ru.foglamp.utils.logE
import aab.ru.foglamp.utils.openDocument
import aab.ru.foglamp.utils.openFileManager
import aab.ru.foglamp.utils.takeFileManager
import aab.ru.foglamp.viewmodels.ActionViewModel
import aab.ru.foglamp.viewmodels.SettingsScreenViewModel

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey
import aab.ru.foglamp.R
import aab.ru.foglamp.models.fog.FLFileFirmware
import aab.ru.foglamp.screens.ui.ExtendedFloatingActionButton
import aab.ru.foglamp.screens.ui.animateScrollToItemCenter
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.RippleDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * A navigation screen whose only persisted state is its screenKey; everything else is rebuilt from
 * view models on each composition.
 */
class UpdateFirmwareScreen(
    override val screenKey: ScreenKey = generateScreenKey(),
) : Screen {

    @Composable
    override fun Content(modifier: Modifier) {
        val actionViewModel = hiltViewModel<ActionViewModel>()
        val settingsViewModel = hiltViewModel<SettingsScreenViewModel>()
        // The initial value is null, so until preferences are first emitted the file manager opens
        // with an empty initial directory (see the elvis fallback at the -1 branch).
        val userPreferencesState =
            actionViewModel.userPreferences.collectAsStateWithLifecycle<UserPreferences?>(initialValue = null)
        val updateViewModel = hiltViewModel<UpdateViewModel>()
        val theme: IUITheme = LocalAppTheme.current
        val context = LocalContext.current
        val stateDownload = updateViewModel.stateUpdate.collectAsStateWithLifecycle()
        // Keyed on the collected value, so the MutableState is recreated with every new emission
        // and always equals the latest update state; nothing below writes to it.
        val stateDownloadLocal = remember(stateDownload.value) { mutableStateOf(stateDownload.value) }
        val stateVersion = updateViewModel.stateFogLamp.collectAsStateWithLifecycle()
        // Same pattern as above: a fresh state holding the device version is made whenever that
        // version changes, and it is read when a picked file or an online check needs the current
        // version.
        val versionState =
            remember(stateVersion.value.version) { mutableStateOf(stateVersion.value.version) }

        // Результат выбора файла: берётся первый выбранный uri
        val resultLauncher =
            rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) {
                // Any other result code, such as a cancelled picker, is ignored and the state
                // stays at whatever the -1 branch set.
                if (it.resultCode == Activity.RESULT_OK) {
                    // A single pick arrives in data.data and a multi-pick in clipData; both are
                    // gathered, with data.data first, but only the first uri is used.
                    val uris = mutableListOf<Uri>()
                    it.data?.data?.let {
                        uris.add(it)
                    }
                    it.data?.clipData?.let {
                        for (i in 0 until it.itemCount) {
                            uris.add(it.getItemAt(i).uri)
                        }
                    }
                    uris.firstOrNull()
                        ?.let {
                            runManualUpdate(
                                updateViewModel,
                                fileName = it,
                                currentVersion = versionState.value,
                            )
                        }
                }
            }

        // Used only on Android 9 and lower; the callback gives both a file path and a uri, and a
        // null uri means nothing was chosen, so nothing is saved or started.
        val takeFileManager = context.takeFileManager { path, uri ->
            uri?.let {
                // Запоминаем папку выбранного файла в настройках
                settingsViewModel.saveUserPreferences(
                    userPreferencesType = UserPreferencesType.LastPaths(
                        lastPathSelectFirmware = FLFile.extractFileParentDir(path!!),
                    ),
                )
                // Runs after the preference write is requested, with the same version snapshot the
                // system picker path uses.
                runManualUpdate(
                    updateViewModel,
                    fileName = it,
                    currentVersion = versionState.value,
                )
            }
        }

        // The lambda receives the index computed by the private Content: with the default chip
        // (typeUpdate 0) it gets 0, with the second chip (typeUpdate 1) it gets -1, while
        // installable firmware gives 2.
        Content(
            theme,
            stateUpdate = stateDownloadLocal.value,
            currentVersion = versionState.value,
        ) { message ->
            val btn = message as? Int
            logE(this, "!!!OnClick = $message")
            // -1 — обновление из файла, 0 — онлайн-обновление, 2 — установка сохранённого файла
            when (btn) {
                -1 -> {
                    // The update state is reset before the picker opens, so an earlier error or
                    // result is no longer shown while the user chooses a file.
                    updateViewModel.sendUpdate(Download.Unknown)
                    try {
                        // API 28 and lower use the app's own file manager, filtered to the
                        // firmware file extension and starting in the last folder a firmware file
                        // was picked from; newer versions use openDocument with a generic binary
                        // MIME type.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            takeFileManager.launch(
                                openFileManager(
                                    context = context,
                                    FileManagerOptions(
                                        initDir = userPreferencesState.value?.lastPathSelectFirmware ?: "",
                                        fileExtensions = listOf(FLFileFirmware.EXTENSION),
                                        fileManagerType = FileManagerType.SELECT_SINGLE_FILE,
                                    ).getInstance(),
                                ),
                            )
                        } else {
                            resultLauncher.launch(
                                openDocument("application/octet-stream"),
                            )
                        }
                    } catch (error: Exception) {
                        // A failure to launch either picker is shown as a toast; an exception with
                        // no message gives an empty toast text.
                        showToast(context, error.localizedMessage ?: "")
                    }
                }

                0 -> {
                    // Resets the shown state, stops any running check and starts an online check
                    // against the current device version, the same order runManualUpdate uses for
                    // files.
                    updateViewModel.sendUpdate(Download.Unknown)
                    updateViewModel.stopCheckUpdate()
                    updateViewModel.startCheckUpdate(
                        typeUpdates = TypeUpdates.FirmwareOnline(versionState.value),
                        pathUpdate = "https://disk.yandex.ru/d/ExampleFirmwareShare",
                    )
                }

                2 -> {
                    // Index 2 is produced only from a Download.Finished state, so this branch is
                    // reached only after a check has finished.
                    updateViewModel.installFirmware(
                        updateViewModel.storedFileName!!,
                        -1L,
                    )
                }
            }
        }
    }

    /**
     * No file descriptors are written to the parcel, so the flags are 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // Only the screen key is written; createFromParcel must read exactly this one value back
        // in the same order.
        dest.writeParcelable(
            screenKey,
            flags,
        )
    }

    /**
     * Rebuilds the screen from the parcel by reading back the single ScreenKey that writeToParcel
     * stored, using this class's class loader.
     */
    class Creator : Parcelable.Creator<UpdateFirmwareScreen> {
        /**
         * The constructor is reached here when the screen is restored from a parcel.
         */
        override fun createFromParcel(parcel: Parcel): UpdateFirmwareScreen = UpdateFirmwareScreen(
            screenKey = parcel.readParcelable<ScreenKey>(UpdateFirmwareScreen::class.java.classLoader) as ScreenKey,
        )

        /**
         * Creates an array of nulls of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<UpdateFirmwareScreen?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Android looks up a static field named CREATOR on Parcelable classes, so JvmField exposes
         * it as a real static field instead of a companion getter.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UpdateFirmwareScreen> = Creator()
    }
}

/**
 * Stateless apart from the selected chip: it derives title, button text and index from stateUpdate
 * and reports the index through onButtonClick. Defaults let it be called with only a theme.
 */
@Composable
private fun Content(
    themeApp : IUITheme = ThemeDefault(),
    stateUpdate : Download = Download.Unknown,
    currentVersion : String = "",

    onButtonClick: (Any) -> Unit = {},
){
    // 0 selects the first chip and 1 the second; rememberSaveable keeps the choice across
    // configuration changes.
    var typeUpdate by rememberSaveable { mutableIntStateOf(0) }
    // Each pair holds a chip's position and its string id, and the position doubles as both the
    // chip key and the value stored in typeUpdate.
    val listTypeUpdate = listOf(R.string.update_check_global, R.string.update_check_local)
        .mapIndexed { index, stringId -> Pair(index, stringId )}

    // index: 1 while downloading, 2 when the firmware can be installed, otherwise the negated selected source
    val (title, text, index) =
        when(stateUpdate){
            Download.Unknown -> {
                // An empty version is shown as "?", for example while the device has not reported
                // one.
                val text =
                    stringResource(R.string.updating_firmware_current).format(
                        if (currentVersion.isEmpty()) "?" else currentVersion
                    )

                // Example: with the second chip selected, typeUpdate is 1 and the index is -1,
                // which the screen treats as an update from a file.
                Triple(
                    text,
                    stringResource(R.string.updating_update),
                    0 - typeUpdate
                )
            }

            is Download.Progress -> Triple(
                stateUpdate.status,
                "",
                1
            )

            // Same button as Unknown, but with an empty title.
            Download.Available -> {
                Triple(
                    "",
                    stringResource(R.string.updating_update),
                    0 - typeUpdate
                )
            }

            is Download.Error -> Triple(
                stateUpdate.message,
                stringResource(R.string.updating_update),
                0 - typeUpdate
            )

            is Download.Done -> Triple(
                stateUpdate.status,
                stringResource(R.string.updating_update),
                0 - typeUpdate
            )

            is Download.Finished -> {
                // The finished state carries a firmware description as JSON, which decides whether
                // the install button is offered.
                val fileJson = stateUpdate.jsonFirmware
                // string ids are resolved after the try block, composable calls are not allowed inside it
                val result = try {
                    val firmware = with(FLFileFirmware) { fileJson.toFLFileFirmware() }
                    val lastError = firmware.lastError
                    // The install button (index 2) appears unless both the release is not allowed
                    // for the current version and lastError is non-empty; for example, a
                    // disallowed release with an empty lastError still offers install. The `and`
                    // operator evaluates both sides.
                    if (!firmware.allowUpdateRelease(currentVersion) and lastError.isNotEmpty()) {
                        Triple(
                            stateUpdate.status,
                            R.string.updating_update,
                            0 - typeUpdate
                        )
                    }
                    else{
                        Triple(
                            stateUpdate.status,
                            R.string.update_install,
                            2
                        )
                    }

                } catch (e: Exception) {
                    // A parse failure shows the exception text as the title and falls back to the
                    // source-selection button.
                    Triple(
                        e.localizedMessage?:"",
                        R.string.updating_update,
                        0 - typeUpdate
                    )
                }

                // Turns the chosen string id into text here, outside the try block.
                Triple(
                    result.first,
                    stringResource(result.second),
                    result.third
                )
            }
        }

    // Logs the derived triple on every recomposition.
    logE("!Update :: $title, $text, $index")

    // Provided to every chip below, so presses ripple in the theme's dialog button colour.
    val configuration =
        RippleConfiguration(
            color = themeApp.dialogButtonSelector,
            rippleAlpha = RippleDefaults.RippleAlpha
        )
    val listState = rememberLazyListState(
    )

    // Runs again whenever the selection changes, scrolling the selected chip to the middle of the
    // row.
    LaunchedEffect(
        key1 = typeUpdate
    ) {
        launch {
            listState.animateScrollToItemCenter(typeUpdate)
        }
    }

    val padding = 12.dp
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Holds one chip per update source, built from listTypeUpdate.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(padding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items(
                listTypeUpdate,
                key = { it.first }
            ) {
                val sourceIndex = it.first
                val label = stringResource(it.second)
                // The selected chip gets a larger bold title style and the progress colour, while
                // the others get faint tints of the action background colour and the subtitle
                // colour.
                val (containerColor, selectedContainerColor, textStyle) = if (typeUpdate == sourceIndex) {
                    Triple(
                        Color.Transparent,
                        themeApp.dialogLineProgressBackground,
                        MaterialTheme.typography.headlineLarge.copy(
                            color = themeApp.actionBarDefaultTitle,
                            fontWeight = FontWeight.Bold
                        )
                    )
                } else {
                    Triple(
                        themeApp.chats_actionBackground.copy(alpha = 0.05f),
                        themeApp.chats_actionBackground.copy(alpha = 0.1f),
                        MaterialTheme.typography.headlineMedium.copy(
                            color = themeApp.actionBarDefaultSubtitle
                            )
                    )
                }
                CompositionLocalProvider(LocalRippleConfiguration provides configuration) {
                    FilterChip(
                        selected = sourceIndex == typeUpdate,
                        onClick = {
                            if (index != 1) {
                                // Ignored while a download is in progress (index 1), so the source
                                // cannot change mid-download.
                                typeUpdate = sourceIndex
                            }
                        },
                        label = {
                            Text(
                                text = label,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = textStyle
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = containerColor,
                            selectedContainerColor = selectedContainerColor
                        ),
                        border = BorderStroke(
                            1.dp,
                            themeApp.chats_actionBackground.copy(alpha = 0.4f)
                        )
                    )
                }

                // A spacer follows every chip except the last. sourceIndex equals the list
                // position, so comparing it with lastIndex is enough.
                if (sourceIndex != listTypeUpdate.lastIndex) {
                    Spacer(modifier = Modifier
                        .fillMaxHeight()
                        .width(padding))
                }
            }
        }

        // Centres the status title, the progress bar and the action button in the rest of the
        // column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = title,
                color = themeApp.actionBarDefaultTitle,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineLarge
            )
            // The progress bar takes no progress value, so it runs as an indeterminate animation
            // while the state is Download.Progress.
            if (index == 1) {
                Spacer(modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp))
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp)),
                    color = themeApp.dialogLineProgressBackground,
                    trackColor = themeApp.dialogLineProgress
                )
            }
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .height(16.dp))
            // Hidden while downloading and while the device version is unknown, so no action can
            // start without a version to compare against.
            if (index != 1 && currentVersion.isNotEmpty()) {
                ExtendedFloatingActionButton(
                    themeApp = themeApp,
                    text = text,
                ) {
                    // Sends 0, -1 or 2; index 1 never reaches here because of the condition above.
                    onButtonClick(index)
                }
            }
        }
    }
}

/**
 * Starts an offline firmware check for a picked file: the shown state is reset first, any running
 * check is stopped, then a new check starts with the device version and the file uri.
 */
private fun runManualUpdate(
    updateViewModel: UpdateViewModel,
    fileName: Uri,
    currentVersion: String
) {
    updateViewModel.sendUpdate(Download.Unknown)
    updateViewModel.stopCheckUpdate()
    updateViewModel.startCheckUpdate(
        TypeUpdates.FirmwareOffline(
            currentVersion
        ), fileName
    )
}
