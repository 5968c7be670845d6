package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.BuildConfig
import aab.ru.foglamp.R
import aab.ru.foglamp.screens.ui.themes.IUITheme
import aab.ru.foglamp.screens.ui.themes.ThemeDefault
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun FormEditorWiFi(
    theme: IUITheme = ThemeDefault(),
    ssid: String? = null,
    password: String? = null,
    onButtonClick: (Any) -> Unit,
    ) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.settings_wizard_title_wifi),
            modifier = Modifier.fillMaxWidth(),
            color = theme.actionBarDefaultTitle,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.headlineLarge
        )
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(16.dp))
        // rejects characters outside printable ASCII
        val isInvalidChar = { c: Char -> c !in ' ' until '\u0080' }
        val fields = listOf(
            GUITextFieldData(0, value = ssid.orEmpty(),
                isReadOnly = ssid == null,
                label = stringResource(R.string.settings_ssid),
                validate = isInvalidChar
            ),
            GUITextFieldData(1, value = password.orEmpty(),
                isReadOnly = password == null,
                label = stringResource(R.string.settings_password),
                hint = stringResource(R.string.settings_protect_hint),
                isPassword = true,
                validate = isInvalidChar
            )
        )
        // Keyed by ssid and password, so a change in either input discards edits and starts again
        // from the initial fields.
        val state = rememberSaveable(ssid, password,
            init = {
                mutableStateOf(fields)
            }
        )
        // buttons with predefined Wi-Fi networks
        if (BuildConfig.testWiFiWizard.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                BuildConfig.testWiFiWizard.forEach { addSSIDs ->
                    val (newSSID, newPSK) = addSSIDs.split("\n", limit = 2)
                    Button(
                        onClick = {
                            val newFields = List(state.value.size) { index ->
                                if (index == 0)
                                    // Index 0 is the SSID field and every other index the password
                                    // field; both are rebuilt from the initial fields, so earlier
                                    // edits are replaced.
                                    fields.first().copy(value = newSSID)
                                else
                                    fields.last().copy(value = newPSK)
                            }.toList()
                            state.value = newFields.toList()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .padding(4.dp)
                    ) {
                        Text(newSSID)
                    }

                }
            }
        } // if (BuildConfig.testWiFiWizard.isNotEmpty())
        state.value.forEach { data ->
            EditText(
                theme = theme,
                modifier = Modifier.fillMaxWidth(),
                data,
                onChange = { newData ->
                    val newFields = state.value.map {
                        // Editing one field clears the focus flag on all others.
                        return@map if (it.id == newData.id) newData else it.copy(isFocused = false)
                    }.toList()
                    state.value = newFields.toList() // new List for recompose trigger
                }
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        // Saving is possible only when both values were passed in, both fields are non-empty and
        // the password (index 1) has at least 8 characters.
        val isCorrect = if ((password != null) and (ssid != null)) {
            state.value.count { it.value.isNotEmpty() } > 1
                    && (state.value.getOrNull(1)?.value?.length ?: 0) >= 8
        } else {
            false
        }
        ExtendedFloatingActionButton(
            theme = theme,
            text = stringResource(R.string.settings_wizard_save),
            enabled = isCorrect,
            onClick = {
                val attributes = JSONObject().also { json ->
                    state.value.forEach {
                        // Keys are the displayed label strings from the string resources, so they
                        // follow the current locale; two fields with the same label would keep
                        // only the last value.
                        json.put(it.label, it.value)
                    }
                }.toString()
                onButtonClick(attributes)
            }
        )
    }
}
