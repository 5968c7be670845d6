/*
 * Drives an in-app APK update screen from the view model's download state, which is mapped to a
 * status text, a button label and a mode number. A button press sends that mode number back as the
 * event. Mode 0 restarts the online check, mode 2 installs the stored file, and mode 1 shows a
 * progress bar with no button. Below Android Q, installing first checks whether installs are
 * allowed; if they are not, a dialog appears whose confirm button calls permissionAPKInstall.
 */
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
import aab.ru.foglamp.utils.LocalAppTheme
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
import aab.ru.foglamp.screens.ui.ExtendedFloatingActionButton
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import aab.ru.foglamp.utils.logE
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import kotlin.Triple

/**
 * Only the screen key is parcelled; all update state is read again from the view model each time
 * Content runs.
 */
@Parcelize
class UpdateScreen(
    override val screenKey: ScreenKey = generateScreenKey()
) : Screen {

    @Composable
    override fun Content(modifier: Modifier) {
        val viewModel: UpdateViewModel = hiltViewModel()
        val theme: IUITheme = LocalAppTheme.current
        val context = LocalContext.current

        // Collection follows the lifecycle, so state changes that arrive while the screen is
        // stopped are not seen until it starts again.
        val stateUpdate = viewModel.stateUpdate.collectAsStateWithLifecycle()
        val downloadState: MutableState<Download> = remember {
            mutableStateOf(stateUpdate.value)
        }
        // Reassigned on every recomposition, so downloadState always holds the latest collected
        // value and never an older snapshot.
        downloadState.value = stateUpdate.value
        // Shared by the event lambda, which sets it, and the dialog callback, which clears it; the
        // dialog is composed only while it is true.
        val showDialog = remember { mutableStateOf(false) }

        // Remembered per view model and context so the same lambda is passed down across
        // recompositions. A non-Int param or any other number falls to the empty branch.
        val onEvent = remember(viewModel, context) {
            { param: Any ->
                when (param as? Int) {
                    // Restart the update check
                    0 -> {
                        // Stopping first ensures a check already in progress does not keep running
                        // next to the new one.
                        viewModel.stopCheckUpdate()
                        viewModel.startCheckUpdate(
                            typeUpdates = TypeUpdates.APKOnline,
                            pathUpdate = "https://disk.yandex.ru/d/SHARE_ID_PLACEHOLDER"
                        )
                    }

                    // Install the downloaded APK
                    2 -> {
                        // The install-permission check happens only below Q; on Q and later the
                        // install is attempted directly.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            if (!checkAllowInstall(context)) {
                                showDialog.value = true
                            }
                            // If checkAllowInstall returned false, the dialog flag is now true and
                            // this install is skipped. The user must press the button again after
                            // granting. The install is also skipped while a dialog from an earlier
                            // press is still showing.
                            if (!showDialog.value) {
                                installAPK(context, viewModel.storedFileName)
                            }
                        } else {
                            installAPK(context, viewModel.storedFileName)
                        }
                    }

                    else -> {}
                }
            }
        }

        Content(
            themeApp = theme,
            stateUpdate = downloadState.value,
            onButtonClick = onEvent
        )

        if (showDialog.value) {
            val basicDialogData = listOf(
                BasicDialogParam.Title(stringResource(R.string.app_name)),
                BasicDialogParam.Message(stringResource(R.string.warning_install)),
                BasicDialogParam.ConfirmButton(stringResource(R.string.settings)),
                BasicDialogParam.DismissButton(stringResource(R.string.cancel)),
            )
            // Null or non-BasicDialogParam values are ignored and keep the dialog open. Any dialog
            // button closes it, and only the confirm button also calls permissionAPKInstall.
            val onClickBasicDialog: (Any?) -> Unit = remember(context) {
                { param ->
                    val result = param as? BasicDialogParam
                    result?.let {
                        if (it is BasicDialogParam.ConfirmButton) {
                            permissionAPKInstall(context)
                        }
                        showDialog.value = false
                    }
                }
            }
            BasicDialog(theme, basicDialogData, onClickBasicDialog)
        }
    }
}

@Composable
private fun Content(
    themeApp: IUITheme = ThemeDefault(),
    stateUpdate: Download = Download.Unknown,
    onButtonClick: (Any) -> Unit = {}
) {
    // status text, button title, mode (0 = check, 1 = in progress, 2 = install)
    val res = when (stateUpdate) {
        // Unknown and Available both give an empty status and the check button. Done and Error
        // keep their text but also return to mode 0, so pressing the button restarts the check.
        Download.Unknown, Download.Available -> Triple("", stringResource(id = R.string.update_check), 0)
        is Download.Progress -> Triple(stateUpdate.status, "", 1)
        is Download.Finished -> Triple(stateUpdate.status, stringResource(id = R.string.update_install), 2)
        is Download.Done -> Triple(stateUpdate.status, stringResource(id = R.string.update_check), 0)
        is Download.Error -> Triple(stateUpdate.message, stringResource(id = R.string.update_check), 0)
    }

    // Runs on every recomposition of this function, not only when the state changes.
    logE("!Update :: ${res.first}, ${res.second}, ${res.third}")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = res.first,
            fontWeight = FontWeight.Bold,
            color = themeApp.actionBarDefaultTitle,
            style = MaterialTheme.typography.headlineLarge,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
        )

        if (res.third == 1) {
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .height(6.dp))
            // No progress value is passed, so the bar is indeterminate and does not reflect how
            // much has been downloaded.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp)),
                color = themeApp.dialogLineProgressBackground,
                trackColor = themeApp.dialogLineProgress,
            )
        }

        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(16.dp))
        // The button is hidden in mode 1, so mode 1 is never sent as an event. For example, a
        // Finished state gives mode 2, and a press then calls onButtonClick(2), which triggers the
        // install branch.
        if (res.third != 1) {
            ExtendedFloatingActionButton(
                themeApp = themeApp,
                text = res.second,
                onClick = { onButtonClick(res.third) })
        }
    }
}
