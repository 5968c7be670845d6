package aab.ru.foglamp.screens.ui

import app.ru.foglamp.R
import aab.ru.foglamp.screens.ui.themes.IUITheme
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties

// The WarningDialog and LicenseDialog composables and their content helpers.
// Members used here but declared elsewhere in this file:
//   fun createNullOrComposable(retNull: Boolean, composable: @Composable () -> Unit): (@Composable () -> Unit)?
//   @Composable fun BasicDialog(theme: IUITheme, list: List<BasicDialogParam>, onClick: (Any) -> Unit)
//   fun licenseDialogConfirmClick(function: (Any) -> Unit, z: Boolean)
//   @Composable fun licenseDialogDeclineContent(list: List<BasicDialogParam>, theme: IUITheme, function: (Any) -> Unit)

@Composable
fun WarningDialog(themeApp: IUITheme, basicDialogParam: List<BasicDialogParam>, onClick: (Any) -> Unit) {
    // Works on a copy, so the caller's list is never changed.
    val list = ArrayList<BasicDialogParam>()
    list.addAll(basicDialogParam)

    // Any title from the caller is replaced, so this dialog always shows the warning string as its
    // title.
    list.removeIf { it is BasicDialogParam.Title }
    list.add(BasicDialogParam.Title(stringResource(R.string.warning)))

    BasicDialog(themeApp, list, onClick)
}

@Composable
fun LicenseDialog(theme: IUITheme, list: List<BasicDialogParam>, function: (Any) -> Unit) {
    val list0 = ArrayList<BasicDialogParam>()
    list0.addAll(list)

    // A missing Message becomes an empty one, so the text slot is always built and shows an empty
    // page.
    if (list0.none { it is BasicDialogParam.Message }) {
        list0.add(BasicDialogParam.Message(""))
    }

    val confirmB =
        list0.firstOrNull { it is BasicDialogParam.ConfirmButton } as BasicDialogParam.ConfirmButton?

    val useWebView = confirmB?.enable ?: false

    if (!useWebView) {
        // Decline is added only when the caller gave no DismissButton.
        if (list0.none { it is BasicDialogParam.DismissButton }) {
            list0.add(BasicDialogParam.DismissButton(stringResource(R.string.decline)))
        }

        // Without an enabled ConfirmButton the caller's own one is dropped, so the Agree button
        // added below always uses the default label and the theme color.
        list0.removeIf { it is BasicDialogParam.ConfirmButton }
    }

    if (list0.none { it is BasicDialogParam.ConfirmButton }) {
        list0.add(BasicDialogParam.ConfirmButton(stringResource(R.string.agree)))
    }

    // Back press closes the dialog only when the confirm button is enabled; a tap outside never
    // closes it.
    val props = DialogProperties(
        dismissOnBackPress = useWebView,
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false
    )

    val title: (@Composable () -> Unit)? =
        createNullOrComposable(list0.firstOrNull { it is BasicDialogParam.Title } == null) {
             licenseDialogTitleContent(list0, theme)
        }

    val text = createNullOrComposable(list0.none { it is BasicDialogParam.Message }) {
        licenseDialogMessageContent(list0)
    }

    val confirm = createNullOrComposable(list0.none { it is BasicDialogParam.ConfirmButton }) {
       licenseDialogConfirmContent(list0, theme, function, useWebView)
    }

    val dismiss = createNullOrComposable(list0.none { it is BasicDialogParam.DismissButton }) {
        licenseDialogDeclineContent(list0, theme, function)
    }

    // The non-null assertion holds because a ConfirmButton is always added above when none
    // remains.
    AlertDialog(
        onDismissRequest = { function(BasicDialogParam.OnDismissRequest) },
        confirmButton = confirm!!,
        dismissButton = dismiss,
        title = title,
        text = text,
        containerColor = theme.dialogBackground,
        properties = props
    )
}

@Composable
internal fun licenseDialogTitleContent(list: List<BasicDialogParam>, theme: IUITheme){
    val title =
        list.first { it is BasicDialogParam.Title } as BasicDialogParam.Title

    Text(
        text = title.value,
        color = theme.dialogTextBlack,
        style = MaterialTheme.typography.displaySmall,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

@Composable
internal fun licenseDialogMessageContent(list: List<BasicDialogParam>){
    val msg =
        list.first { it is BasicDialogParam.Message } as BasicDialogParam.Message

    val text = msg.value

    val htmlText = text

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Transparent, so the dialog container color shows behind the page.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // The HTML is loaded only when the view is first created; a later change of the
                // message text does not reload the page.
                loadDataWithBaseURL(
                    null,
                    htmlText,
                    "text/html; charset=utf-8",
                    "UTF-8",
                    null
                )
            }
        },
        modifier = Modifier
            .fillMaxSize()
    )
}

@Composable
internal fun licenseDialogConfirmContent(list: List<BasicDialogParam>, theme: IUITheme,
                                         function: (Any) -> Unit, useWebView: Boolean){
    val btn = list.first { it is BasicDialogParam.ConfirmButton } as BasicDialogParam.ConfirmButton

    // A color set on the button wins over the theme color.
    val color = btn.color ?: theme.dialogButton

    // Цвета кнопки
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = theme.dialogBackground,
        contentColor = color, // текст кнопки
    )

    TextButton(
        onClick = { licenseDialogConfirmClick(function, useWebView) },
        colors = buttonColors
    ) {
        Text(
            text = btn.value,
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis
        )
    }
}
