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
import aab.ru.foglamp.utils.localAppTheme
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

class UpdateFirmwareScreen private constructor(
    override val screenKey: ScreenKey = generateScreenKey(),
) : Screen {

    @Composable
    override fun Content(modifier: Modifier) {
        val actionViewModel = hiltViewModel<ActionViewModel>()
        val settingsViewModel = hiltViewModel<SettingsScreenViewModel>()
        val userPreferencesState =
            actionViewModel.userPreferences.collectAsStateWithLifecycle<UserPreferences?>(initialValue = null)
        val updateViewModel = hiltViewModel<UpdateViewModel>()
        val theme: IUITheme = localAppTheme.current
        val context = LocalContext.current
        val stateDownload = updateViewModel.stateUpdate.collectAsStateWithLifecycle()
        // Keyed on the emitted value, so each new download state replaces the local copy instead
        // of keeping a stale one.
        val stateDownloadLocal = remember(stateDownload.value) { mutableStateOf(stateDownload.value) }
        val stateVersion = updateViewModel.stateFogLamp.collectAsStateWithLifecycle()
        // Rebuilt whenever the device version changes, so the update calls below always get the
        // current version.
        val versionState =
            remember(stateVersion.value.version) { mutableStateOf(stateVersion.value.version) }

        // Результат выбора файла: берётся первый выбранный uri
        val resultLauncher =
            rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) {
                // A cancelled or failed pick is ignored and no update starts.
                if (it.resultCode == Activity.RESULT_OK) {
                    val uris = mutableListOf<Uri>()
                    it.data?.data?.let {
                        uris.add(it)
                    }
                    it.data?.clipData?.let {
                        for (i in 0 until it.itemCount) {
                            uris.add(it.getItemAt(i).uri)
                        }
                    }
                    // The single data uri is added before any clipData items, so it wins when both
                    // are present. An empty list starts no update.
                    uris.firstOrNull()
                        ?.let {
                            runManualUpdate(
                                updateViewModel,
                                uri = it,
                                version = versionState.value,
                            )
                        }
                }
            }

        // Only a non-null uri saves the parent folder and starts the update. That folder is
        // offered again on the next pick.
        val takeFileManager = context.takeFileManager { path, uri ->
            uri?.let {
                // Запоминаем папку выбранного файла в настройках
                settingsViewModel.saveUserPreferences(
                    userPreferencesType = UserPreferencesType.LastPaths(
                        lastPathSelectFirmware = FLFile.extractFileParentDir(path!!),
                    ),
                )
                runManualUpdate(
                    updateViewModel,
                    uri = it,
                    version = versionState.value,
                )
            }
        }

        Content(
            theme,
            downloadState = stateDownloadLocal.value,
            version = versionState.value,
        ) { message ->
            val btn = message as? Int
            logE(this, "!!!OnClick = $message")
            // -1 — обновление из файла, 0 — онлайн-обновление, 2 — установка сохранённого файла
            when (btn) {
                -1 -> {
                    // The previous download state is cleared before the picker opens, so an old
                    // result is not shown while choosing.
                    updateViewModel.sendUpdate(Download.Unknown)
                    try {
                        // API 28 and below use the in-app file manager filtered to "aflf" files.
                        // Newer versions use the system document picker instead.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            resultLauncher.launch(
                                openFileManager(
                                    context = context,
                                    getInstance(
                                        FileManagerOptions(
                                            path = userPreferencesState.value?.lastPathSelectFirmware ?: "",
                                            extensions = listOf("aflf"),
                                            type = FileManagerType.SELECT_SINGLE_FILE,
                                        ),
                                    ),
                                ),
                            )
                        } else {
                            takeFileManager.launch(
                                openDocument("application/octet-stream"),
                            )
                        }
                    } catch (error: Exception) {
                        // Failures to launch either picker end in a toast instead of a crash. The
                        // text is empty if the error has no message.
                        context.showToast(error.localizedMessage ?: "")
                    }
                }

                0 -> {
                    // The state is reset and any running check is stopped before a new online
                    // check starts.
                    updateViewModel.sendUpdate(Download.Unknown)
                    updateViewModel.stopCheckUpdate()
                    updateViewModel.startCheckUpdate(
                        type = TypeUpdates.FirmwareOnline(versionState.value),
                        link = "https://disk.yandex.ru/d/ExampleFirmwareShare",
                    )
                }

                2 -> {
                    updateViewModel.installFirmware(
                        updateViewModel.storedFileName,
                        -1L,
                    )
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // Only the screen key is saved. Creator must read the same Parcelable back in the same
        // order.
        dest.writeParcelable(
            screenKey,
            flags,
        )
    }

    class Creator : Parcelable.Creator<UpdateFirmwareScreen> {
        /**
         * The private constructor is reached here when the screen is restored from a parcel.
         */
        override fun createFromParcel(parcel: Parcel): UpdateFirmwareScreen = UpdateFirmwareScreen(
            screenKey = parcel.readParcelable<ScreenKey>(UpdateFirmwareScreen::class.java.classLoader) as ScreenKey,
        )

        override fun newArray(size: Int): Array<UpdateFirmwareScreen?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpdateFirmwareScreen> = Creator()
    }
}
