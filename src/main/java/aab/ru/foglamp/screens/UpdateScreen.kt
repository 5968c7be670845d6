package aab.ru.foglamp.screens

import aab.ru.foglamp.R
import aab.ru.foglamp.common.update.model.common.Download
import aab.ru.foglamp.common.update.model.common.TypeUpdates
import aab.ru.foglamp.common.update.viewmodels.UpdateViewModel
import aab.ru.foglamp.screens.ui.BasicDialog
import aab.ru.foglamp.screens.ui.BasicDialogParam
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.utils.checkAllowInstall
import aab.ru.foglamp.utils.installAPK
import aab.ru.foglamp.utils.localAppTheme
import aab.ru.foglamp.utils.permissionAPKInstall

import android.os.Build

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.github.terrakok.modo.Screen
import com.github.terrakok.modo.ScreenKey
import com.github.terrakok.modo.generateScreenKey

import kotlinx.parcelize.Parcelize

@Parcelize
class UpdateScreen(
    override val screenKey: ScreenKey = generateScreenKey()
) : Screen {

    @Composable
    override fun Content(modifier: Modifier) {
        val viewModel: UpdateViewModel = hiltViewModel()
        val theme: IUITheme = localAppTheme.current
        val context = LocalContext.current

        val stateUpdate = viewModel.stateUpdate.collectAsStateWithLifecycle()
        val downloadState: MutableState<Download> = remember {
            mutableStateOf(stateUpdate.value)
        }
        // Copies the collected value on every recomposition, so downloadState always matches
        // stateUpdate.
        downloadState.value = stateUpdate.value
        val showDialog = remember { mutableStateOf(false) }

        // Keyed on viewModel and context so the handler stays the same across recompositions. Only
        // Int codes 0 and 2 act; anything else is ignored.
        val onEvent = remember(viewModel, context) {
            { param: Any ->
                when (param as? Int) {
                    // Restart the update check
                    0 -> {
                        // Stops a running check before starting a new one.
                        viewModel.stopCheckUpdate()
                        viewModel.startCheckUpdate(
                            type = TypeUpdates.APKOnline,
                            url = "https://disk.yandex.ru/d/SHARE_ID_PLACEHOLDER"
                        )
                    }

                    // Install the downloaded APK
                    2 -> {
                        // Below Q the install permission is checked first; when it is missing the
                        // dialog is shown instead of installing. From Q on, installAPK is called
                        // directly.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            if (!context.checkAllowInstall()) {
                                showDialog.value = true
                            }
                            // Also skips the install while an earlier dialog is still open, since
                            // the flag is only cleared by a dialog button.
                            if (!showDialog.value) {
                                context.installAPK(viewModel.storedFileName)
                            }
                        } else {
                            context.installAPK(viewModel.storedFileName)
                        }
                    }

                    else -> {}
                }
            }
        }

        Content(
            theme = theme,
            download = downloadState.value,
            onEvent = onEvent
        )

        if (showDialog.value) {
            val basicDialogData = listOf(
                BasicDialogParam.Title(stringResource(R.string.app_name)),
                BasicDialogParam.Message(stringResource(R.string.warning_install)),
                BasicDialogParam.ConfirmButton(stringResource(R.string.settings)),
                BasicDialogParam.DismissButton(stringResource(R.string.cancel)),
            )
            val onClickBasicDialog = remember(context) {
                { param: Any ->
                    val result = param as? BasicDialogParam
                    // Any BasicDialogParam, confirm or dismiss, closes the dialog; other values
                    // are ignored and leave it open.
                    result?.let {
                        if (it is BasicDialogParam.ConfirmButton) {
                            // Only the confirm button calls permissionAPKInstall. No install
                            // follows, so event 2 must be sent again.
                            context.permissionAPKInstall()
                        }
                        showDialog.value = false
                    }
                }
            }
            BasicDialog(theme, basicDialogData, onClickBasicDialog)
        }
    }
}
